/*
 * Checked exception that only carries a message.
 */
package Common;

public class CopyBufferAllocationException extends Exception
{
	public CopyBufferAllocationException(String message)
	{
		super(message);
	}
}
