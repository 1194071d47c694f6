package MeltaNix.Imaging;

import ATADevices.ATAChannel;
import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.IOMode;
import ATADevices.ReadWriteable;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An image file on the target's exFAT volume; this machine's file system stands in for the
 * volume. Sector LBA lies at byte LBA * 512. It is written to only.
 */
class ExFatImageFileTarget implements ReadWriteable
{
	private final File __File;
	private volatile boolean __IsTerminated;

	ExFatImageFileTarget(String path)
	{
		__File = new File(path);
	}

	@Override
	public DiskResultWithData Write(CopyBuffer buffer, long lba, int count, int timeout)
	{
		long start = System.nanoTime();
		if (__IsTerminated)
			return DiskResultWithData.Create(DiskResult.Aborted, 0);

		try (RandomAccessFile file = new RandomAccessFile(__File, "rw"))
		{
			file.seek(lba * 512);
			file.write(buffer.Buffer().array(), 0, count * 512);
			return DiskResultWithData.Create(DiskResult.Ok, (int) ((System.nanoTime() - start) / 1000));
		}
		catch (IOException ex)
		{
			return DiskResultWithData.Create(DiskResult.Error, 0);
		}
	}

	// ends the writing: later writes are aborted
	void TerminateWrite()
	{
		__IsTerminated = true;
	}

	@Override
	public CopyBuffer Read(Block block, IOMode mode, int timeout, boolean useReadLong, boolean hasRemoteTargets)
	{
		throw new UnsupportedOperationException("an image file target is written only");
	}

	// a file has no channel
	@Override
	public ATAChannel Channel()
	{
		return null;
	}

	@Override
	public ATADeviceLocation Location()
	{
		return null;
	}

	@Override
	public void Reset()
	{
	}

	@Override
	public boolean WaitRDY(int timeout)
	{
		return true;
	}

	@Override
	public String toString()
	{
		return __File.getPath();
	}
}
