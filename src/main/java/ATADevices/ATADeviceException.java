/*
 * Checked exception carrying a message, declared by ReadWriteable's Read and Write.
 */
package ATADevices;

public class ATADeviceException extends Exception
{
	public ATADeviceException(String message)
	{
		super(message);
	}
}
