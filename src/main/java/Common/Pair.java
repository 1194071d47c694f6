/*
 * Immutable two-value holder; ChecksumCalculator queues a buffer together with its byte size in
 * one.
 */
package Common;

public final class Pair<A, B>
{
	private final A __First;
	private final B __Second;

	public Pair(A first, B second)
	{
		__First = first;
		__Second = second;
	}

	public A First()
	{
		return __First;
	}

	public B Second()
	{
		return __Second;
	}
}
