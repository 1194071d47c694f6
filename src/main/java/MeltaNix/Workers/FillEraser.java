package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.ATADeviceLocation;
import ATADevices.GPIO.GPIOMediator;
import ATADevices.PatternBuffer;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Helper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Worker thread that writes a pattern or LBA numbers over startLBA..endLBA inclusive, in blocks of
 * up to BLOCK_SIZE sectors, and caches one result per block, keyed by the block's first LBA, for a
 * consumer to take out.
 */
public class FillEraser extends Thread implements IDiskWorker
{
	// constants

	private static final int BLOCK_SIZE = 4096;
	private static final long SKIP_SECTORS_DIVIDER = 2000;
	private static final int WRITE_TIMEOUT = 20 * 1000; // 20 seconds
	private static final int FILL_OR_ERASE_BUFFER_SIZE = 2 * 1024 * 1024; // 2 MB
	private static final int ERASE_TAKEOUT_TIMEOUT = 40 * 1000; // 40 seconds
	private static final int ERASE_TAKEOUT_MAX_RESULT_COUNT = 1000; // the maximal number of results to take out at a time

	// data members

	private final long __StartLBA;
	private final long __EndLBA;
	private final FillType __Type;
	private final String __Pattern;
	private final ATADisk __Disk;

	/**
	 * Volatile because Stop() is called from other threads while Execute polls the flag.
	 */
	private volatile boolean __Stopped;
	private final HashMap<Long, DiskResultWithData> __LBAToResultMap;

	// take-out timer (for Erase command)
	private volatile long __LastTakeOutTime;

	private PatternBuffer __FillOrEraseBuffer;

	// constructor

	/**
	 * 
	 * @fn		FillEraser
	 * @brief	Ctor.
	 * @param	disk Disk object
	 * @param	startLBA First LBA of the filled area
	 * @param	endLBA Last LBA of the filled area
	 * @param	type Type of the operation
	 * @param	pattern Hex or ASCII pattern (not required if @a type is {@link FillType#LBANumber})
	 */
	public FillEraser(ATADisk disk, long startLBA, long endLBA, FillType type, String pattern)
			throws CopyBufferAllocationException
	{
		super("FillEraser");

		// endLBA equal to startLBA is allowed and writes a single sector.
		if (endLBA < startLBA)
			throw new IllegalArgumentException("FillEraser: endLBA < startLBA");
		if (type == null)
			throw new IllegalArgumentException("type");
		if (disk == null)
			throw new IllegalArgumentException("disk");

		__Disk = disk;
		__StartLBA = startLBA;
		__EndLBA = endLBA;
		__Type = type;
		__Pattern = pattern;

		__Stopped = false;
		__LBAToResultMap = new HashMap<Long, DiskResultWithData>();

		// Being a daemon, this thread does not keep the JVM alive.
		setDaemon(true);
		setPriority(Thread.MAX_PRIORITY - 1);
	}

	// private methods

	private void PutResultToCache(long currentLBA, DiskResultWithData res)
	{
		// wait until the size of the cache starts to shrink
		while (__LBAToResultMap.size() >= ERASE_TAKEOUT_MAX_RESULT_COUNT)
		{
			if (__Stopped)
				return;
			Helper.ThreadSleep(1);
		}

		// put the result to the cache
		synchronized (__LBAToResultMap)
		{
			__LBAToResultMap.put(currentLBA, res);
		}
	}

	private boolean IsEndReached(long currentLBA)
	{
		return (currentLBA > __EndLBA);
	}

	private	int	CalculateBlockSize(long currentLBA)
	{
		long lbaDifference = __EndLBA - currentLBA + 1;				// '+ 1' - because end LBA is included into processing
		// Example: start 0, end 9999 gives blocks of 4096, 4096 and 1808 sectors.
		return (int)(lbaDifference < BLOCK_SIZE ? lbaDifference : BLOCK_SIZE);
	}

	private void FillByteBufferWithLBANumber(CopyBuffer copyBuffer, long LBA, int LBCount, int bytesPerLB)
	{
		ByteBuffer byteBuffer = copyBuffer.Buffer();
		byte[] byteData = new byte[512];
		
		for (int i = 0; i < LBCount ; i++) {
			String stringLBA = Long.toString(LBA + i);
			stringLBA.getBytes(0, stringLBA.length(), byteData, 0);
			// Each sector is 512 bytes, so sector i starts at offset i*512.
			byteBuffer.position(i*512);
			byteBuffer.put(byteData);
		}
	}

	private void FillByteBufferWithLBANumberOnly(CopyBuffer copyBuffer, long LBA, int LBCount)
	{
		ByteBuffer byteBuffer = copyBuffer.Buffer();
		int maxBytesCount = Helper.CalculateNumberCount(LBA + LBCount);
		byte[] byteData = new byte[maxBytesCount];

		for (int i = 0; i < LBCount; i++)
		{
			// The digit string is rebuilt only for the first sector or when the last digit wraps
			// to 0. Otherwise the last ASCII digit is bumped, e.g. "123" becomes "124", while 129
			// to 130 triggers a rebuild.
			long lastDigit = LBA % 10;
			if (i == 0 || lastDigit == 0)
			{
				Helper.ConvertLongToStringBytes(LBA, byteData);
			}
			else
			{
				int bytesCount = Helper.CalculateNumberCount(LBA);
				byteData[bytesCount - 1]++;
			}

			// TODO: get rid of copying!

			byteBuffer.position(i*512);

			// copy to the end of byte buffer
			byteBuffer.put(byteData, 0, byteData.length);

			LBA++;
		}
	}

	// run the fill job
	private void Execute(ATADeviceLocation location) throws CopyBufferAllocationException, ATADeviceException
	{
		// prepare the first block
		long currentLBA = __StartLBA;
		int blockSize = CalculateBlockSize(currentLBA);
		Block block = new Block(currentLBA, blockSize);
		
		// clear the LBA to result map
		__LBAToResultMap.clear();

		// init the timer
		__LastTakeOutTime = System.nanoTime();

		CopyBuffer buffer = CopyBufferManager.Instance().Allocate(__Disk);

		try
		{

			if (__Type == FillType.Pattern)
			{
				// fill the buffer with pattern
				Helper.FillCopyBufferWithPattern(buffer, block,
					512, FillType.Pattern, __Pattern);
			}
			else
			{
				// fill the buffer with LBA numbers (will be changed before each copy operation)
				FillByteBufferWithLBANumber(buffer, block.LBA(), (int)block.LBCount(), 512);
			}

			while (!IsEndReached(currentLBA))
			{
				// check the stop flag
				if (__Stopped)
					return;

				// check if the first device is write-protected (we need to stop erasing)
				if (GPIOMediator.Instance().IsWriteProtectedSource() && !__Disk.Channel().IsTarget())
				{
					Stop();
					continue;
				}

				if (__Type == FillType.LBANumber)
				{
					// In LBA mode the buffer is rewritten for every block. The earlier prefill
					// only covers the first block.
					FillByteBufferWithLBANumberOnly(buffer, currentLBA, blockSize);
				}

				// check the stop flag
				if (__Stopped)
					return;

				// execute write sectors request
				__Disk.Channel().EmulateBusy();
				long startTime = System.nanoTime();
				DiskResultWithData res = __Disk.WriteSectors(buffer, currentLBA, blockSize, 10000);
				// Elapsed nanoseconds converted to milliseconds.
				int operationTime = (int)Math.round((System.nanoTime() - startTime) / (1000.0 * 1000.0));

				// mark the LBAToResult map with the operation outcome
				res.SetOperationTime(operationTime);
				PutResultToCache(currentLBA, res);

				// check the stop flag
				if (__Stopped)
					return;

				// move to the next block
				currentLBA += blockSize;
				blockSize = CalculateBlockSize(currentLBA);

				// check the time elapsed since the last TakeOut call
				long currentTakeOutTime = System.nanoTime();
				// If the consumer makes no TakeOut call for 40 s, the job stops itself. This is
				// checked only after each block.
				int time = (int)((currentTakeOutTime - __LastTakeOutTime) / (1000 * 1000));
				if (time >= ERASE_TAKEOUT_TIMEOUT)
				{
					Stop();
					return;
				}

			}
		}
		finally
		{
			// This runs on every exit path, so the copy buffer is always returned and writing mode
			// is cleared.
			CopyBufferManager.Instance().Free(buffer);
			__Disk.SetWritingMode(false);
			// A final Ok result keyed endLBA + 1, the value currentLBA reaches after the last
			// block, is added however Execute ends.
			PutResultToCache(__EndLBA + 1, DiskResultWithData.Create(DiskResult.Ok, 0));
		}
	}

	// interface methods implementation

	/**
	 * 
	 * @fn		run
	 * @brief	Thread main function.
	 */
	public void run()
	{
		try {
			Execute(__Disk.Location());
		}
		catch (Throwable e) {
			// write to log and exit
			AtolaLogger.WriteError(e);
			return;
		}
		finally
		{
			// Any pending abort on the disk is cancelled whether Execute succeeds or throws.
			__Disk.CancelAbortCurrentOperation();
		}
	}

	public void Stop()
	{
		__Stopped = true;
	}

	public boolean IsStopped()
	{
		return __Stopped;
	}

	public ReadWriteable Device()
	{
		return __Disk;
	}

	/**
	 * 
	 * @fn			TakeOutResult
	 * @brief		Extracts result for the specified LBA.
	 * @param		LBA LBA of the block
	 * @return		null - if no entry for the specified LBA
	 * @return		DiskResultWithData object - if entry for the specified LBA exists
	 */
	public DiskResultWithData TakeOutResult(long LBA)
	{
		// Each take-out refreshes the timer that keeps Execute running.
		__LastTakeOutTime = System.nanoTime();

		DiskResultWithData result;
		synchronized (__LBAToResultMap)
		{
			result = __LBAToResultMap.get(LBA);
			if (result != null)
				__LBAToResultMap.remove(LBA);
		}
		return result;
	}

	/**
	 * 
	 * @fn			TakeOutAllResults
	 * @brief		Extracts all results.
	 * @return		Array of all results
	 */
	public DiskResultWithData[] TakeOutAllResults()
	{
		__LastTakeOutTime = System.nanoTime();

		int currentResultCount = 0;
		ArrayList<DiskResultWithData> result;
		synchronized (__LBAToResultMap)
		{
			// get keys
			Object[] LBAs = __LBAToResultMap.keySet().toArray();

			// allocate the result
			result = new ArrayList<DiskResultWithData>(LBAs.length);
	
			// prepare the result
			for (int i = 0; i < LBAs.length; i++)
			{
				Long LBA = (Long)LBAs[i];
				DiskResultWithData ataRes = __LBAToResultMap.get(LBA);
				// set LBA info
				ataRes.SetLongResult(LBA);
				result.add(ataRes);

				currentResultCount++;

				// remove the object from map
				__LBAToResultMap.remove(LBA);
	
				// take out no more than ERASE_TAKEOUT_MAX_RESULT_COUNT results at a time
				if (currentResultCount >= ERASE_TAKEOUT_MAX_RESULT_COUNT)
					break;
			}
		}

		return Helper.ConvertToArray(result, DiskResultWithData.class);
	}
}
