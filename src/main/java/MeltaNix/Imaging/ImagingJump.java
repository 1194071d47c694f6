package MeltaNix.Imaging;

// a move of the read cursor to LBA, asked for by the user (manual) or by the imager after an error
class ImagingJump
{
	private final long __LBA;
	private final boolean __IsManualJump;

	ImagingJump(long lba)
	{
		this(lba, false);
	}

	ImagingJump(long lba, boolean isManualJump)
	{
		__LBA = lba;
		__IsManualJump = isManualJump;
	}

	long LBA()
	{
		return __LBA;
	}

	boolean IsManualJump()
	{
		return __IsManualJump;
	}
}
