package MeltaNix.Imaging;

import ATADevices.Enums.IOMode;

/**
 * One pass over the range: blocks of BlockSize read in its direction. After an error a non-last
 * pass re-reads windows of JumpSectors when ReReadOnNonLastPass is set, else it jumps JumpSectors on.
 */
class Pass
{
	private IOMode __IOMode = IOMode.DMA;
	private int __Timeout = 10000;
	private int __BlockSize = 256;
	private boolean __IsReverse;
	private boolean __ReReadOnNonLastPass;
	private int __JumpSectors = 256;

	IOMode IOMode()
	{
		return __IOMode;
	}

	int Timeout()
	{
		return __Timeout;
	}

	int BlockSize()
	{
		return __BlockSize;
	}

	boolean IsReverse()
	{
		return __IsReverse;
	}

	boolean ReReadOnNonLastPass()
	{
		return __ReReadOnNonLastPass;
	}

	int JumpSectors()
	{
		return __JumpSectors;
	}
}
