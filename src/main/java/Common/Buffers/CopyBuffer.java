package Common.Buffers;

import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Data of a disk operation with its result. The buffer's limit is the size of the data.
 */
public class CopyBuffer
{
	private final ByteBuffer __Buffer;
	private DiskResultWithData __Result = DiskResultWithData.Create(DiskResult.Ok, 0);

	public CopyBuffer(int size)
	{
		__Buffer = ByteBuffer.allocate(size);
	}

	public ByteBuffer Buffer()
	{
		return __Buffer;
	}

	public DiskResultWithData Result()
	{
		return __Result;
	}

	public void SetResult(DiskResultWithData result)
	{
		__Result = result;
	}

	public DiskResult DiskResult()
	{
		return __Result.DiskResult();
	}

	public boolean IsErrorDiskResult()
	{
		return DiskResult() != DiskResult.Ok;
	}

	public long OperationTimeInMicroseconds()
	{
		return __Result.OperationTime();
	}

	public void SetSize(int size)
	{
		__Buffer.limit(size);
	}
}
