package Hashing;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Helper;
import Common.Pair;

import org.bouncycastle.crypto.Digest;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread that hashes the data queued by Update, in order, and frees each buffer once it is
 * hashed.
 */
public class ChecksumCalculator extends Thread
{
	private final HashType __Type;
	private final Digest __Digest;
	private final LinkedBlockingQueue<Pair<CopyBuffer, Integer>> __Queue = new LinkedBlockingQueue<>();
	// queued and not yet hashed
	private int __Pending;
	private volatile boolean __Stopped;

	public ChecksumCalculator(int index, HashType type)
	{
		super("ChecksumCalculator - " + index);
		setDaemon(true);
		__Type = type;
		__Digest = type.Create(null);
	}

	// size is in bytes; data comes in LBA order, so lba is not needed to place it
	public synchronized void Update(CopyBuffer buffer, int size, long lba)
	{
		if (__Stopped)
		{
			CopyBufferManager.Instance().Free(buffer);
			return;
		}
		__Pending++;
		__Queue.add(new Pair<>(buffer, size));
	}

	@Override
	public void run()
	{
		try
		{
			while (!__Stopped)
			{
				Pair<CopyBuffer, Integer> data = __Queue.take();
				__Digest.update(Helper.GetBytesFromByteBuffer(data.First().Buffer(), data.Second()), 0, data.Second());
				CopyBufferManager.Instance().Free(data.First());
				synchronized (this)
				{
					__Pending--;
					notifyAll();
				}
			}
		}
		catch (InterruptedException ex)
		{
			// stopped
		}
	}

	public HashType GetHashtype()
	{
		return __Type;
	}

	// waits until all queued data is hashed
	public synchronized byte[] GetChecksum()
	{
		while (__Pending > 0 && isAlive())
			try
			{
				wait(100);
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
				break;
			}

		byte[] checksum = new byte[__Digest.getDigestSize()];
		__Digest.doFinal(checksum, 0);
		return checksum;
	}

	public void Stop()
	{
		__Stopped = true;
		interrupt();
	}
}
