package Common;

import Common.Enums.DiskResult;

/**
 * The result of a disk operation, its time and a value that goes with it (such as the LBA).
 */
public class DiskResultWithData
{
	private final DiskResult __DiskResult;
	private int __OperationTime;
	private long __LongResult;

	private DiskResultWithData(DiskResult result, int time)
	{
		__DiskResult = result;
		__OperationTime = time;
	}

	public static DiskResultWithData Create(DiskResult result, int time)
	{
		return new DiskResultWithData(result, time);
	}

	public DiskResult DiskResult()
	{
		return __DiskResult;
	}

	public int OperationTime()
	{
		return __OperationTime;
	}

	public void SetOperationTime(int time)
	{
		__OperationTime = time;
	}

	public long LongResult()
	{
		return __LongResult;
	}

	public void SetLongResult(long value)
	{
		__LongResult = value;
	}
}
