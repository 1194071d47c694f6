/*
 * A Block carrying its data array, held as passed without copying.
 */
package Common;

public class BlockWithData extends Block
{
	private final byte[] __Data;

	public BlockWithData(long lba, long lbCount, byte[] data)
	{
		super(lba, lbCount);
		__Data = data;
	}

	public byte[] Data()
	{
		return __Data;
	}
}
