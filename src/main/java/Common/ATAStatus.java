package Common;

/**
 * The ATA status and error registers of a device.
 */
public final class ATAStatus
{
	private static final int BSY = 0x80;
	private static final int DRDY = 0x40;

	private final byte __Status;
	private final byte __Error;

	private ATAStatus(byte status, byte error)
	{
		__Status = status;
		__Error = error;
	}

	public static ATAStatus Create(byte status, byte error)
	{
		return new ATAStatus(status, error);
	}

	public static ATAStatus ReadyStatus()
	{
		return Create((byte) (DRDY | 0x10), (byte) 0);
	}

	// ready: not busy and DRDY set
	public boolean IsReady()
	{
		return (__Status & BSY) == 0 && (__Status & DRDY) != 0;
	}

	@Override
	public String toString()
	{
		return String.format("status %02X error %02X", __Status, __Error);
	}
}
