package MeltaNix.Imaging;

import ATADevices.ATAController;
import ATADevices.ATADeviceException;
import ATADevices.Enums.IntermediateType;
import ATADevices.Enums.PortCommutation;
import ATADevices.GPIO.GPIOMediator;
import ATADevices.IntermediateResult;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Helper;
import Common.Pair;

import Communication.CommunicationException;

import DataMining.SignatureFinder;

import MeltaNix.StopCheckable;
import MeltaNix.TimeoutRecoverySystem;
import MeltaNix.UnitCore;

import Hashing.DigestState;
import Hashing.HashEngine;
import Hashing.HashType;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class Imager implements IDiskWorker
{
	private static final int WRITE_TIMEOUT = 10000;	
	private static final int HEX_VIEWER_REFRESH_RATE_MS = 245;

	// flag, that indicates if unit was stopped
	// as we can't be restarted, its false value will be unreachable from outside
	private volatile boolean __IsStopped;
	
	private volatile boolean __IsPrepared;
	
	private final RemoteImager __Remote; 

	// required settings
	private Settings __Settings;
	private final AtomicReference<Settings> __ModifiedSettings = new AtomicReference<>(null);
	
	// all required devices
	private final ReadWriteable __Source;
	private final ReadWriteable[] __AllTargets;
	private final ReadWriteable[] __LocalTargets;
	private final ReadWriteable[] __RemoteTargets;
	
	// inner fields for imaging
	private ImagerState __State;
	// class for calculating imaging stats
	private ImagerStats __Stats;

	private HashEngine __HashEngine;
	private SignatureFinder __SignatureFinder;

	private BlockWithData __HexViewerSector;
	private Stopwatch __HexViewerSectorStopwatch = Stopwatch.createUnstarted();

	private boolean __PauseImaging = false;
	private CyclicBarrier __PauseBarrier = new CyclicBarrier(2);
	private final Object __PauseMonitor = new Object();

	private ATAStatus __LastErrorStatus = ATAStatus.ReadyStatus();

	// pending jump of the read cursor
	private AtomicReference<ImagingJump> __Jump = new AtomicReference<>(null);

	private GPIOMediator __Gpio;

	public Imager(RemoteImager remoteImager, Settings settings, ATAController[] controllers) throws ImagerException, IOException, ATADeviceException
	{
		Preconditions.checkNotNull(remoteImager);
		Preconditions.checkNotNull(settings);
		Preconditions.checkNotNull(controllers);

		__Gpio = GPIOMediator.Instance();
		
		__Remote = remoteImager;

		__Settings = settings;

		__Stats = new ImagerStats();

		__Source = ImagingHelper.GetSource(controllers, settings);
		__AllTargets = ImagingHelper.GetTargets(controllers, settings, __Remote);

		// fast split of all targets to local/remote ones
		__LocalTargets = Iterables.toArray(Iterables.filter(Arrays.asList(__AllTargets), new Predicate<ReadWriteable>()
		{
			@Override
			public boolean apply(ReadWriteable t)
			{
				return !(t instanceof RemoteTarget);
			}
		}), ReadWriteable.class);

		__RemoteTargets = Iterables.toArray(Iterables.filter(Arrays.asList(__AllTargets), new Predicate<ReadWriteable>()
		{
			@Override
			public boolean apply(ReadWriteable t)
			{
				return t instanceof RemoteTarget;
			}
		}), ReadWriteable.class);
		 
		__IsPrepared = false;
	}
	
	private boolean HasRemoteTargets()
	{
		return __RemoteTargets.length > 0;
	}

	////////////////////////////////////

	private void Finalize()
	{
		if(__HashEngine != null)
			__HashEngine.Stop();

		__IsPrepared = false;

		__Remote.ImagingFinished();

		// set this flag to true, so that our consumers can understand that we terminated
		__IsStopped = true;

		__PauseImaging = false;
		// Releases any caller still blocked in Pause(true) after imaging ends.
		__PauseBarrier.reset();
	}

	private boolean NoMoreNeedToReRead(CopyBuffer buffer, int reReadCount)
	{
		// Re-reading is finished when the read succeeded, when the window was one sector, or when
		// a non-last pass used a window smaller than MaxBlockSize. When this returns false,
		// neither reReadLba nor processedSectorsInBlock advances, so the same window is read
		// again.
		return buffer.DiskResult() == DiskResult.Ok || reReadCount == 1 || (!IsLastPass() && reReadCount < __State.MaxBlockSize());
	}

	private Block ProceedToNextPass()
	{
		try
		{
			Block retval = null;
			for(boolean isAnythingToRead = true; isAnythingToRead;)
			{
				// if next pass index exceeds array size, return null - end of imaging
	
				if(__State.PassNumber() + 1 >= __Settings.Passes().length)
					return null;
				
				// otherwise, reset counters and proceed to next pass
				__State.ProceedToNextPass(__Settings);
	
				Block cursor = __State.Cursor();
				// Assigning false here ends the for loop through its condition, so "nothing left
				// to read" returns null. The caller then stops imaging; no later pass is tried.
				if(!(isAnythingToRead = __Remote.CheckIfAnythingToRead(cursor, __State.IsReverseDirection())))
					continue;

				__Remote.OnProceedToNextPass(__State);
				
				retval = __Remote.FindNextBlockInternal(cursor, __State.IsReverseDirection());
				if(retval != null)
					break;
	
				if(__IsStopped)
					break;
	
				// The pass had readable ranges but no next block was found. Mark it completed and
				// try the next pass.
				__State.OnPassCompleted(__State.PassNumber());
			}
	
			return retval;
		}
		catch(Throwable ex)
		{
			AtolaLogger.WriteError(ex);
		}
		
		return null;
	}

	private void RefreshHexViewerSector(CopyBuffer result, Block block)
	{
		if(result.Result().DiskResult() == DiskResult.Ok)
		{
			// The hex viewer snapshot is taken at most once per 245 ms. The first successful read
			// always captures, because the stopwatch has not yet been started. A failed read
			// clears it.
			if(!__HexViewerSectorStopwatch.isRunning() || (__HexViewerSectorStopwatch.elapsed(TimeUnit.MILLISECONDS) >= HEX_VIEWER_REFRESH_RATE_MS))
			{
				byte[] bytes = Helper.GetBytesFromByteBuffer(result.Buffer(), 512);
				__HexViewerSector =  new BlockWithData(block.LBA(), 1, bytes);

				__HexViewerSectorStopwatch.reset();
				__HexViewerSectorStopwatch.start();
			}
		}
		else
			__HexViewerSector = null;
	}

	private void WaitTargetsAndStopIfNeeded(Future<Boolean> task) throws InterruptedException, ExecutionException
	{
		if (task == null)
		{
			AtolaLogger.WriteWarning("WaitTask: task is null");
			return;
		}

		if (task.get())
			Stop();
	}

	private long CalculateReReadLba(Block block, DiskResult readResult)
	{
		// In reverse direction re-reading starts at the block's last sector. On a failure it is
		// pulled back so the first window ends at LastLBA. Example: block 100..107 on a non-last
		// pass with JumpSectors 4 gives 107 - (4 - 1) = 104, so the window is 104..107.
		long reReadLba = __State.IsReverseDirection() ? block.LastLBA() : block.LBA();
		if(readResult != DiskResult.Ok && __State.IsReverseDirection())
			reReadLba -= CalculateReReadCount(block, 0) - 1;

		return reReadLba;
	}
	
	private void WaitTargetsAndBlockProcessed(Future<Boolean> task) throws InterruptedException, ExecutionException
	{
		WaitTargetsAndStopIfNeeded(task);

		if(!__IsStopped)
			__Remote.WaitLastBlockProcessed();
	}
	

	private void StopImagingDueToConnectionLoss()
	{
		__State.AddLogLine(new IntermediateResult(IntermediateType.ConnectionLost));

		Helper.ThreadSleep(1000);
		Stop();
	}

	private DiskResult[] WriteBlock(final Block block, final CopyBuffer buffer) throws InterruptedException, BrokenBarrierException, ExecutionException
	{
		ArrayList<Future<DiskResult>> writingTasks = new ArrayList<>(__LocalTargets.length);
		Future<DiskResult[]> remoteWritingTask = null;

		// in every case we'll have local targets
		for (final ReadWriteable device : __LocalTargets)
		{
			Future<DiskResult> task = UnitCore.Instance().RunAsync(new Callable<DiskResult>()
			{
				@Override
				public DiskResult call() throws Exception
				{
					DiskResultWithData result = device.Write(buffer, block.LBA(), block.LBCountAsInt(), WRITE_TIMEOUT);
					__Stats.UpdateSpeedStats(device, result.OperationTime());
					return result.DiskResult();
				}
			});

			writingTasks.add(task);
		}

		if(HasRemoteTargets())
		{
			remoteWritingTask = UnitCore.Instance().RunAsync(new Callable<DiskResult[]>()
			{
				@Override
				public DiskResult[] call() throws Exception
				{
					DiskResult[] results;
					try
					{
						results = __Remote.WriteRemoteTargets(block);
						// A missing or mis-sized reply is replaced by an array of nulls.
						// CheckDiskResults counts null as a failure.
						if(results == null || results.length != __RemoteTargets.length)
							results = new DiskResult[__RemoteTargets.length];
					}
					catch (CommunicationException ex)
					{
						StopImagingDueToConnectionLoss();

						// Every remote target is reported Aborted. CheckForAnyAborted then makes
						// ImageBlock stop without asking the user to continue.
						results = new DiskResult[__RemoteTargets.length];
						for (int i = 0; i < results.length; i++)
							results[i] = DiskResult.Aborted;
					}

					return results;
				}
			});
		}

		// signature analyze
		if (__Settings.AnalyseSignatures())
			__SignatureFinder.BeginCalculateSignatures(buffer, block.LBA());

		// A block that reaches past HashEndLba is not hashed at all, even partly. The length is in
		// bytes: an 8-sector block hashes 4096.
		boolean updateHash = __Settings.IsHashingEnabled() && (block.LastLBA() <= __Settings.HashEndLba());
		if (updateHash)
			__HashEngine.Update(buffer, block.LBCountAsInt() * 512, block.LastLBA());

		DiskResult[] results;
		
		try
		{
			results = GetAllTasksResult(writingTasks, remoteWritingTask);
		}
		catch(Throwable ex)
		{
			AtolaLogger.WriteError(ex);
			results = GetAllErrorsResults(__AllTargets.length);
		}
		
		DiskResult resultsSummary = CheckDiskResults(results);

		// wait for signatures to complete
		if (__Settings.AnalyseSignatures())
			__SignatureFinder.WaitApplySignatures();

		if (updateHash)
		{
			__HashEngine.WaitForCalculation();

			// A failed write on any target discards this block's hash update. The digest then only
			// covers blocks that all targets accepted.
			if (resultsSummary != DiskResult.Ok)
				__HashEngine.RollbackState();
		}

		return results;
	}

	private boolean IsHashingUsedAnyhow()
	{
		return __Settings.IsHashingEnabled() || HasE01Target();
	}

	private boolean HasE01Target()
	{
		for(ReadWriteable target : __RemoteTargets)
			if(target != null && target instanceof RemoteTarget && ((RemoteTarget) target).IsE01File())
				return true;
		
		return false;
	}
	
	// true if block must be written onto remote targets
	private boolean MustBlockBeWritten(DiskResult readResult, int sectorCount, boolean isBlockBeingReRead)
	{
		if(readResult == DiskResult.Ok)
			return true;

		// while imaging, this might result in bad data in storage target
		// but this action will be logged, so user will know it
		if(IsLastPass())
		{
			boolean mustFillOrHash = __Settings.FillWithUnreadablePattern() || IsHashingUsedAnyhow();
			// On the last pass, a failed re-read window is written when filling or hashing needs
			// it. A failed whole block is written in that case only if it is a single sector;
			// larger failed blocks are broken down by re-reads first.
			return isBlockBeingReRead ? mustFillOrHash : sectorCount == 1 && mustFillOrHash;
		}
		
		// On earlier passes, failed data is written only as fill pattern, and only when no re-read
		// is planned for this pass.
		return __Settings.FillWithUnreadablePattern() && !__State.IsRereadOnNonLastPass();
	}

	private boolean IsLastPass()
	{
		return (__State.PassNumber() + 1) >= __Settings.Passes().length;
	}

	private DiskResult[] CombineResults(DiskResult[] localResults, DiskResult[] remoteResults) throws ImagerException
	{
		DiskResult[] allResults = new DiskResult[__AllTargets.length];

		// Walks all targets in order and pulls the next local or remote result. This works only
		// because both filtered arrays keep the relative order of __AllTargets. Matching is by
		// identity. A target that fits neither cursor throws.
		for (int localIndex = 0, remoteIndex = 0, i = 0; i < __AllTargets.length; i++)
		{
			if (localIndex < __LocalTargets.length && __AllTargets[i] == __LocalTargets[localIndex])
			{
				allResults[i] = localResults[localIndex];
				localIndex++;
				continue;
			}

			if (remoteIndex < __RemoteTargets.length && __AllTargets[i] == __RemoteTargets[remoteIndex])
			{
				allResults[i] = remoteResults[remoteIndex];
				remoteIndex++;
				continue;
			}

			throw new ImagerException("Error: target not in __AllTargets array");
		}

		return allResults;
	}

	private DiskResult GetLocalTaskResult(Future<DiskResult> future)
	{
		try 
		{
			return future.get();
		} 
		catch (InterruptedException | ExecutionException ex) 
		{
			return DiskResult.Error;
		}
	}

	private DiskResult[] GetRemoteTaskResult(DiskResult[] localResults, Future<DiskResult[]> future) throws ImagerException
	{
		try 
		{
			return future.get();
		} 
		catch (InterruptedException | ExecutionException ex) 
		{
			// the caller combines these with the local results
			return GetAllErrorsResults(__RemoteTargets.length);
		}
	}

	private DiskResult[] GetAllErrorsResults(int resultsCount)
	{
		DiskResult[] errorResults = new DiskResult[resultsCount];
		Arrays.fill(errorResults, DiskResult.Error);

		return errorResults;
	}

	private boolean CheckForAnyAborted(DiskResult[] results)
	{
		for(int i = 0; i < results.length; i++)
			if(results[i] == DiskResult.Aborted)
				return true;
		
		return false;
	}
	
	/**
	 * Returns the first failure other than Aborted. Aborted is returned only if no other failure
	 * follows it. Example: [Ok, Aborted, Error] gives Error, and [Aborted, Ok] gives Aborted.
	 */
	private DiskResult CheckDiskResults(DiskResult[] results)
	{
		DiskResult resultSummary = DiskResult.Ok;
		for (DiskResult result : results)
		{
			if (result != DiskResult.Ok)
			{
				resultSummary = result;
				if (resultSummary != DiskResult.Aborted) 
					break;
			}
		}

		return resultSummary;
	}

	private DiskResult[] GetAllTasksResult(ArrayList<Future<DiskResult>> tasks, Future<DiskResult[]> remoteTask) throws ImagerException
	{
		DiskResult[] results = new DiskResult[tasks.size()];
		for(int i = 0; i < tasks.size(); i++)
			results[i] = GetLocalTaskResult(tasks.get(i));
		
		if(remoteTask != null)
		{
			DiskResult[] remoteResults = GetRemoteTaskResult(results, remoteTask);
			results = CombineResults(results, remoteResults);
		}
		
		return results;
	}

	// main function to read a block of data from source target
	// this function is the very first step, so no assumptions about disk state can be applied
	private CopyBuffer ReadBlock(Block block, int processedSectorsInBlock, boolean performReread) throws ATADeviceException
	{
		Preconditions.checkArgument(block.LBCount() > 0);

		boolean blockMustBeWritten = false;

		// first, read normal
		// read data via src interface, using copybuffer
		CopyBuffer result = ReadSectors(block, false);

		try
		{
			// after interruption here, we will 1) do nothing here, 2) then exit the loop, 3) in next iteration will check stop flag and exit
			// this way here we will exit as NORMALLY as possible
			{
				if(__IsStopped)
					return result;

				// if normal read was successful, return result
				if(result.DiskResult() == DiskResult.Ok)
				{
					blockMustBeWritten = true;
					return result;
				}
	
				if(CanUseReadLong(block))
				{
					// release the buffer of the failed normal read
					FreeBufferOnceOrTwice(result);
	
					// second, try read long to get good data (or at least, the most accurate data possible)
					// after interruption here, same thing as after normal read
					result = ReadSectors(block, true);
					if(__IsStopped)
						return result;
					
					// if readlong was successful, return result
					if (result.DiskResult() == DiskResult.Ok)
					{
						blockMustBeWritten = true;
						// on success, return result immediately !
						__State.AddLogLine(IntermediateResult.CreateReadLongResult(block, __State.IsReverseDirection()));
						return result;
					}
				}
	
				// anyway, here we didn't succeeded to do anything with our device - so now we at least should log this
				// TODO: verify the correctness of the first do case :)))))
				boolean logError = CalculateReReadCount(block, processedSectorsInBlock) == 0 || performReread;
				if(logError)
					__State.AddLogLine(IntermediateResult.CreateError(block, result.DiskResult(), __LastErrorStatus, __State.IsReverseDirection() ? (byte) 1 : (byte) 0));

				blockMustBeWritten = FillBufferIfNecessary(block, result, performReread);
				
				return result;
			}
		}
		finally
		{
			// Runs on every return path, including the early returns on stop. With remote targets,
			// a buffer not meant for writing is released here, because it will never reach
			// SendBlockRemote.
			if(HasRemoteTargets())
				if(blockMustBeWritten)
					__Remote.SendBlockRemote(block, result);
				else
					CopyBufferManager.Instance().Free(result);
		}
	}
	
	private boolean CanUseReadLong(Block block) 
	{
		PortCommutation port = __Source.Channel().Port();
		
		// here we strictly check source port, to ensure ReadLong will be used with correct number of byte of BB (bad block ID)
		// first check settings, then check if pass is last (otherwise we don't do anything special)
		return __Settings.UseReadLong() && IsLastPass() && (block.LBCount() == 1) && (port == PortCommutation.SATA || port == PortCommutation.IDE);
	}

	private void FreeBufferOnceOrTwice(CopyBuffer result)
	{
		// Reads are issued with HasRemoteTargets() as their last argument. The number of releases
		// must follow that same flag, or buffers are leaked or released too often.
		CopyBufferManager.Instance().Free(result);		
		
		// with remote targets the buffer is released once more
		if(HasRemoteTargets())
			CopyBufferManager.Instance().Free(result);
	}
	
	private CopyBuffer ReadSectors(Block block, boolean useReadLong) throws ATADeviceException	// TODO: handle exception
	{
		CopyBuffer result = __Source.Read(block, Pass().IOMode(), Pass().Timeout(), useReadLong, HasRemoteTargets());
		__Stats.UpdateSpeedStats(__Source, result.OperationTimeInMicroseconds());

		DiskResult res = result.DiskResult();
				
		RefreshHexViewerSector(result, block);

		if (res == DiskResult.Ok)
		{
			// clear consecutive errors counter and power cycles one too
			__State.ClearAllConsecutiveCounters();
			return result;
		}

		// if we get DiskResult.Aborted, it means that Stop was called
		// in this case, imager will stop loop on the next new block
		// and the best result will be achieved by just leaving this function, not changing anything
		if(__IsStopped)
			return result;

		// if ATA device is detached from power, disk power on GPIO pin will return 0 (power off)
		// in this case, we stop imaging immediately
		if(!HasSourcePower() && !__IsStopped) 
		{
			__State.AddLogLine(IntermediateType.DiskPoweredOff, 0);
			Stop();
			return result;
		}

		// get ATA status register value here
		// this is done immediately after ATA command completed
		// value is stored in a member to have access to this information
		// by logging error in upper function
		__LastErrorStatus = ReadStatus();
		
		if(!CheckTimeout(res, block))
			return result;

		// TODO: should in case of timeout or bus error a more specific DiskResult be returned?
		
		return result;
	}

	private boolean HasSourcePower()
	{
		PortCommutation port = __Source.Channel().Port();
		
		// USB and PCI ports cannot operate without power
		if(port ==  PortCommutation.USB || port == PortCommutation.PCI) 
			return true;
		
		// TODO: check of source device persistence
		return __Gpio.SourceDevicePower();
	}
	
	private boolean CheckTimeout(DiskResult readResult, Block block)
	{
		if (readResult != DiskResult.Timeout)
			return true;

		TimeoutRecoverySystem system = CreateTimeoutRecoverySystem();

		if(!system.CheckTimeout(block))
		{
			// if imaging was not aborted, dispatch intermediate result
			// reason for timeout is poweroff or termination of imaging process
			if(!__IsStopped)
			{
				IntermediateType type = HasSourcePower() ? IntermediateType.StopProcess : IntermediateType.DiskPoweredOff;
				__State.AddLogLine(new IntermediateResult(type));
			}
			
			Stop();
			return false;
		}

		return true;
	}

	private TimeoutRecoverySystem CreateTimeoutRecoverySystem()
	{
		TimeoutRecoverySystem result = new TimeoutRecoverySystem(__Source, __State.ConsecutivePowerCycles(), __Settings.MaxConsecutivePowerCycles(), 
				__Settings.GlobalWaitReadyTimeout(), __Settings.GlobalWaitReadyTimeout(), __State, __Gpio);

		// to provide imager termination in timeout system logic
		result.SetStopChecker(new StopCheckable()
		{
			@Override
			public boolean IsStopped() 
			{
				return __IsStopped;
			}
		});

		return result;
	}

	private ATAStatus ReadStatus()
	{
		return __Source.Channel().ReadStatusImmediate(__Source.Location());
	}

	private HashEngine CreateHashEngine()
	{
		EnumSet<HashType> hashSet = __Settings.GetHashTypeEnumSet();
		HashEngine engine = new HashEngine(hashSet);

		// initialization of engine from previous imaging operation saved in settings 
		if (__Settings.IsImagingResumed())
		{
			byte[] hashState = __Settings.FirstChecksumState();
			for (HashType type : hashSet)
			{
				// The first hash type in EnumSet order gets FirstChecksumState. Every following
				// type gets SecondChecksumState.
				engine.SetState(type, new DigestState(type, hashState, hashState.length));
				hashState = __Settings.SecondChecksumState();
			}
		}

		return (engine);
	}

	private Pass Pass()
	{
		// The pass number must stay within the Passes array.
		if (__State.PassNumber() >= __Settings.Passes().length)
			throw new IllegalStateException("Incorrect pass number: " + __State.PassNumber());

		return __Settings.Passes()[__State.PassNumber()];
	}

	private boolean FillBufferIfNecessary(Block block, CopyBuffer buffer, boolean isBlockBeingReRead)
	{
		if(MustBlockBeWritten(buffer.DiskResult(), block.LBCountAsInt(), isBlockBeingReRead))
		{
			Helper.FillCopyBufferWithPattern(buffer, new Block(0, block.LBCountAsInt()), 512, FillType.Pattern, __Settings.UnreadablePattern());
			// Example: an 8-sector block is filled from offset 0 and sized to 4096 bytes.
			buffer.SetSize(512 * (int) block.LBCount());
			return true;
		}
		return false;
	}
	
	private Future<Boolean> ImageBlock(final Block block, final CopyBuffer buffer, final DiskResult readResult, final long readTime, final boolean isBlockReRead, final boolean isIndentedBlock)
	{
		Future<Boolean> targetTask = UnitCore.Instance().RunAsync(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws InterruptedException, BrokenBarrierException, ExecutionException 	// throws lots of exc
			{
				try
				{
					// Returns true when the caller must stop. The buffer is released here on every
					// path.
					if(MustBlockBeWritten(readResult, block.LBCountAsInt(), isBlockReRead))
					{
						final DiskResult[] result = WriteBlock(block, buffer);

						if(CheckDiskResults(result) != DiskResult.Ok
								&& (__IsStopped || CheckForAnyAborted(result) || !__Remote.WriteErrorAskForContinuation(block, result)))
						{
							Stop();
							return true;
						}
					}
				}
				finally
				{
					CopyBufferManager.Instance().Free(buffer);
				}

				// block has been successfully read out and written (if there are targets for writing) 
				try
				{
					__Remote.BlockProcessed(readResult, block, isIndentedBlock, readTime);
				}
				catch (CommunicationException ex)
				{
					// simple write with minimum information
					// this exception is possible in two cases: 1) communications are lost, 2) remote imaging is in spoofed mode
					// in both cases user will understand what's wrong so nothing can be done here
					AtolaLogger.Write(block + " - " + ex.getMessage());
				}
				
				return false;
			}
		});

		return targetTask;
	}

	// returns 'true' if imaging direction was changed by an error action
	private boolean PerformErrorActions(DiskResult readResult, Block block)
	{
		// if imaging is in correct state or actions not set in settings - do nothing
		if (readResult == DiskResult.Ok)
			return false;
		
		if(__Settings.ErrorActions() == null)
			return false;

		int currentErrors = __State.ConsecutiveErrors();
		if(currentErrors == 0)
			return false;

		boolean wasDirectionChanged = false;
		for (ConsecutiveErrorAction errorAction : __Settings.ErrorActions())
		{
			// An action fires at every multiple of its ErrorCount. ErrorCount 5 fires at 5, 10, 15
			// consecutive errors. ErrorCount must be nonzero or the modulo throws.
			if (currentErrors % errorAction.ErrorCount() != 0)
				continue;

			// TODO !!!: execute clicking here, in parallel from normal ImageBlock functionality in UnitCore's task pool
			switch (errorAction.Action())
			{
				case ChangeImagingDirection:
					__State.ReverseDirection(block);
					// A pending jump was computed for the old direction, so it is dropped.
					__Jump.set(null);

					__State.AddLogLine(new IntermediateResult(IntermediateType.ActionOnErrorsChangeImagingDirection, (__State.IsReverseDirection() ? 1L : 0L), errorAction.ErrorCount()));

					__Remote.OnDirectionChanged(__State.IsReverseDirection(), __State.GetLastBlockBeforeDirectionChange());
					wasDirectionChanged = true;
					break;

				case PowerCycle:
					
					// no power cycle on USB and PCI ports
					PortCommutation port = __Source.Channel().Port(); 
					// Power cycling is skipped on USB and PCI ports.
					if(port == PortCommutation.USB || port == PortCommutation.PCI)
						break;
					
					TimeoutRecoverySystem system = CreateTimeoutRecoverySystem();
					system.MakePowerCycle(errorAction.ErrorCount(), false);
					
					if (__Settings.MaxConsecutivePowerCycles() > 0) 
						__State.OnPowerCycle();
					break;

				case ResetDevice:
					__Source.Reset();
					__State.AddLogLine(IntermediateType.ActionOnErrorsResetDevice, errorAction.ErrorCount());

					// wait for device to become ready after reset
					__Source.WaitRDY(__Settings.GlobalWaitReadyTimeout());

					// as we stopped + resetted our device, reset subcounter too
					__State.OnReset();
					break;

				case TerminateImaging:
					__State.AddLogLine(IntermediateType.ActionOnErrorsTerminateImaging, errorAction.ErrorCount());
					Stop();
					// Stops after this action; any later actions in the list are skipped.
					return false;
						
			    default:
					throw new UnsupportedOperationException(errorAction.toString());
			}
		}

		return wasDirectionChanged;
	}

	private void StopHashingOnFirstBadIfNeeded(DiskResult result, Block block)
	{
		if (result == DiskResult.Ok)
			return;

		// react only when hashing is enabled and must be stopped on first error
		if (block == null || !__Settings.IsHashingEnabled() || !__Settings.StopHashingOnFirstError())
			return;

		// do not react on block that are larger than one sector
		if (block.LBCount() != 1)
			return;

		if (block.LBA() <= __Settings.HashEndLba())
		{
			// The hash then ends just before the first bad sector. Example: a bad sector at 1000
			// sets HashEndLba to 999. Only single-sector failures move it, so a bad multi-sector
			// block waits until re-reads pin the sector down.
			__Settings.SetHashEndLba(block.LBA() - 1);
			__State.AddLogLine(new IntermediateResult(IntermediateType.HashingStoppedOnFirstBad));
		}
	}

	// returns number of sectors to reread (can be from 0 to block size)
	// if its 0, no need to reread anything (block size 1/no reread algorithms enabled)
	private int CalculateReReadCount(Block block, int processedSectorsInBlock)
	{
		// for single-LB blocks reads do not need retries
		if(block.LBCount() == 1)
			return 0;

		else if(IsLastPass())
			return 1;

		long sectorsLeft = block.LBCount() - processedSectorsInBlock; 

		// we here check it anyway, as in last pass reread is anyway on (when IsLastPass() = true)
		if(__State.IsRereadOnNonLastPass())
			return (int) Math.min(__State.JumpSectors(), sectorsLeft);
		
		else return 0;
	}
	
	private boolean IsBlockProcessed(int processedSectorsInBlock, Block block)
	{
		return processedSectorsInBlock >= block.LBCount();
	}
	
	private Block FindNextBlock(Block currentBlock, Future<Boolean> targetTask) throws InterruptedException, ExecutionException, CommunicationException
	{
		// get next global block (pass, reversed etc)
		Block nextBlock = __Remote.FindNextBlock(currentBlock, __State.IsReverseDirection());

		// if there are no more blocks in this pass, proceed to next one
		if(nextBlock == null)
		{
			// wait for all pending writes before switching passes
			WaitTargetsAndBlockProcessed(targetTask);
			
			if(__IsStopped)
				return null;

			__State.OnPassCompleted(__State.PassNumber());
			nextBlock = ProceedToNextPass();
			if(nextBlock == null)
				Stop();
		}
		
		return nextBlock;
	}

	private void GetReadyToJump(ImagingJump jump)
	{
		// A manual jump always replaces a pending one. An automatic jump is kept only if nothing
		// is pending, so it never overwrites a manual jump.
		if(jump.IsManualJump())
			__Jump.set(jump);
		
		// set if null
		else __Jump.compareAndSet(null, jump);
	}
	
	private boolean MoveReadCursor(Block currentBlock)
	{
		// The pending jump is taken and cleared atomically, so each jump is applied exactly once.
		ImagingJump jump = __Jump.getAndSet(null);
		__State.AdvanceCursor(currentBlock, jump);
		
		return jump != null;
	}

	
	private boolean CheckNewSettings()
	{
		return (__ModifiedSettings.get() != null);
	}
	
	private void CheckPause() throws InterruptedException, BrokenBarrierException
	{
		if(__PauseImaging)
		{
			// Pairs with the await in Pause(true), so the pausing caller returns only once this
			// thread has reached a block boundary.
			__PauseBarrier.await();
			
			synchronized (__PauseMonitor)
			{
				// Released by Pause(false) or by Stop; when either came first, there is nothing to wait for.
				if(__PauseImaging && !__IsStopped)
					__PauseMonitor.wait();
			}
		}
	}
	
	private boolean CheckPauseAndSettings() throws InterruptedException, BrokenBarrierException
	{
		// support of pausing imaging
		CheckPause();
		if(__IsStopped)
			return false;

		// check if new settings are set by remote interface
		Settings newSettings = __ModifiedSettings.getAndSet(null);
		if(newSettings != null)
		{
			__Settings = newSettings;

			boolean wasReverse = __State.IsReverseDirection();
			__State.ApplyNewSettings(__Settings);
			
			if(wasReverse != __State.IsReverseDirection())
				__Remote.OnDirectionChanged(__State.IsReverseDirection(), __State.GetLastBlockBeforeDirectionChange());
		}

		return !__IsStopped;
	}
	
	private long GetNextReReadLba(Block fullBlock, long reReadLba, int reReadLbCount)
	{
		// Reverse windows step down but are clamped to the block start. Example: 104 - 4 = 100,
		// and 102 - 4 is clamped to 100. Forward windows simply step up by the window size.
		return (__State.IsReverseDirection()) ? Math.max(reReadLba - reReadLbCount, fullBlock.LBA()) : reReadLba + reReadLbCount; 
	}
	
	int FacedErrors()
	{
		return __Remote.FacedErrors();
	}
	
	//////////////////////////////////////////// INTERFACE METHODS ////////////////////////////////////////////////
	
	public void Prepare()
	{
		if(__IsPrepared)
			return;

		// The state must exist before Start or Resume in run().
		__State = (__Remote instanceof RemoteImagerMock) ? new ImagerStateMock() : new ImagerState(); 
		__Remote.SetImagerState(__State);
		
		if (__Settings.IsHashingEnabled())
		{
			__HashEngine = CreateHashEngine();
			__HashEngine.Start();
		}

		if (__Settings.AnalyseSignatures())
			__SignatureFinder = new SignatureFinder(__Settings.SignatureTree(), UnitCore.Instance().ShortTaskPool());
		
		__Remote.SetHasRemoteTargets(HasRemoteTargets());
		__IsPrepared = true;
	}

	@Override
	public void Stop()
	{
		// Set first so reads that return Aborted see the flag and leave without recovery.
		__IsStopped = true;

		for (ReadWriteable target : __LocalTargets)
			if(target instanceof ExFatImageFileTarget)
				((ExFatImageFileTarget) target).TerminateWrite();
		
		// try to cancel reading operation
		if(!__Source.Channel().ReadStatusImmediate(__Source.Location()).IsReady())
			__Source.Channel().AbortCurrentOperation();

		// if imaging was paused, drop all waiting locks
		synchronized (__PauseMonitor)
		{
			// Wakes a thread paused in CheckPause.
			__PauseMonitor.notify();
		}
	}

	@Override
	public boolean IsStopped()
	{
		return __IsStopped;
	}

	@Override
	public ReadWriteable Device()
	{
		return __Source;
	}

	// Main function which performs imaging
	@Override
	public void run()
	{
		ImagingBufferContainer bufferContainer = new ImagingBufferContainer(); 
		try 
		{
			if(!__IsPrepared)
				Prepare();

			// initialize new pass state, starting from local variable
			if(__Settings.IsImagingResumed())
				__State.Resume(__Settings);
			else __State.Start(__Settings);

			Future<Boolean> targetsTask = null;
	
			// MAIN IMAGING LOOP
			while (!__IsStopped && CheckPauseAndSettings())
			{	
				// prepare current main block
				Block fullBlock = FindNextBlock(__State.Cursor(), targetsTask);
				if(__IsStopped)
					break;
				
				// first read results
				boolean isBlockReRead = false;
				bufferContainer.SetAllocatedBuffer(ReadBlock(fullBlock, 0, isBlockReRead));
				if(__IsStopped)
					break;
				
				DiskResult fullBlockResult = bufferContainer.Buffer().DiskResult();
				
				long reReadLba = CalculateReReadLba(fullBlock, fullBlockResult);
				int processedSectorsInBlock = 0;

				// main block loop
				while(!IsBlockProcessed(processedSectorsInBlock, fullBlock))
				{
					// Only one block write is in flight at a time. The previous one must finish
					// before the next read result is handed over.
					if(targetsTask != null)
						WaitTargetsAndStopIfNeeded(targetsTask);
							
					if(__IsStopped)
						break;

					// prepare blockToImage variable
					Block blockToImage;
					
					// first ensure, is there more sectors to read in this block; this will determine if blockToImage is the whole block
					// or single sector, for bad reads from multi-sector blocks
					// note that here we compare with fullBlock, as we compare data from this block, not from currently imaged block
					if(fullBlockResult == DiskResult.Ok)
					{
						blockToImage = fullBlock;
					}
					else
					{
						// when starting in reverse direction, after first block we'll have reReadLba equal to (fullBlock.LBA() + fullBlock.LBCount() - 1)
						// TODO: adjust this for reread window (particularly multiply by ReReadWindowSize() and use max func)
						int reReadLbCount = CalculateReReadCount(fullBlock, processedSectorsInBlock);

						if(reReadLbCount > 0)
						{
							bufferContainer.FreeIfNeeded();
							
							blockToImage = new Block(reReadLba, reReadLbCount);
							isBlockReRead = true;
							bufferContainer.SetAllocatedBuffer(ReadBlock(blockToImage, processedSectorsInBlock, isBlockReRead));
							if(__IsStopped)
								break;
							
							if(!NoMoreNeedToReRead(bufferContainer.Buffer(), reReadLbCount))
								continue;
							
							reReadLba = GetNextReReadLba(fullBlock, reReadLba, reReadLbCount);
							
							// here we may have several errors, if in each pass there is less then 1 jump 
							if(bufferContainer.Buffer().IsErrorDiskResult())
								__State.IncrementConsecutiveErrors();
						}
						
						// fullBlockResult != DiskResult.Ok, but no reread is needed
						else
						{
							// increment error counter here, only here, to avoid possible data changes by successive calls to CalculateReReadCount
							// which would affect our error counter
							__State.IncrementConsecutiveErrors();
							
							// image current block as whole
							blockToImage = fullBlock;
							
							if(!IsLastPass())
							{
								// Example: LBA 1000 with JumpSectors 256 jumps to 1256 forward or
								// 744 in reverse.
								long jumpLba = fullBlock.LBA() + __State.JumpSectors() * (__State.IsReverseDirection() ? -1 : 1);
								GetReadyToJump(new ImagingJump(jumpLba));
							}
						}
					}

					DiskResult lastReadResult = bufferContainer.Buffer().DiskResult();
					long lastReadTime = bufferContainer.Buffer().OperationTimeInMicroseconds();
					if (lastReadResult != DiskResult.Ok) 
						StopHashingOnFirstBadIfNeeded(lastReadResult, blockToImage);

					if(__IsStopped)
						break;

					// at this point we start async writing process, including hash calc and remote imaging
					// the buffer is taken out of the container so that the writer owns it
					targetsTask = ImageBlock(blockToImage, bufferContainer.Remove(), lastReadResult, lastReadTime, isBlockReRead, __State.IsIndentedCursor());
	
					// update counter here so we'll come to the stop point of longer block for case of partially read block
					processedSectorsInBlock += blockToImage.LBCountAsInt();

					long moveCursorLba = fullBlock.LBA();

					if (lastReadResult != DiskResult.Ok)
					{
						// A direction change invalidates the rest of this block, so its processing
						// ends here.
						if (PerformErrorActions(lastReadResult, blockToImage))
							break;

						// In reverse, the cursor is anchored at the failed window so the next
						// blocks continue below it.
						moveCursorLba = __State.IsReverseDirection() ? blockToImage.LBA() : fullBlock.LBA();
					}

					// an absolutely reliable way to check if some jump was suggested by error action or by code above
					boolean wasJump = MoveReadCursor(new Block(moveCursorLba, processedSectorsInBlock));
						
					// on jump, wait for pending writes and processing before continuing from the new cursor
					if(wasJump)
					{
						// After a jump the cursor is elsewhere. The rest of this block is
						// abandoned once pending writes finish.
						WaitTargetsAndBlockProcessed(targetsTask);
						break;
					}

					CheckPause();
					// Breaking here lets the outer loop apply the new settings before the next
					// block.
					if(CheckNewSettings())
						break;
				}

				bufferContainer.FreeIfNeeded();
			}
			
			// Waits for the last block's write after the loop ends.
			WaitTargetsAndStopIfNeeded(targetsTask);
		}
		catch(Throwable ex)
		{
			AtolaLogger.WriteCritical(ex);
			__State.ImagingWasExceptional(ex);
		}
		finally
		{
			bufferContainer.FreeIfNeeded();
			Finalize();
		}
	}

	public ImagerState State()
	{
		return __State;
	}

	//////////////////////////////////////////////////////////////////////////////////

	public IntermediateResult[] FlushLog()
	{
		return __State.FlushLog();
	}

	public void ManualJump(long lba)
	{
		GetReadyToJump(new ImagingJump(lba, true));
	}

	public void Pause(boolean pause) throws BrokenBarrierException, InterruptedException
	{
		if(pause)
		{
			__PauseImaging = true;
			try
			{
				__PauseBarrier.await();
			}
			catch(BrokenBarrierException ex)
			{
				// reset() in Pause(false) or Finalize breaks the barrier. That is only an error if
				// the pause is still requested.
				if(__PauseImaging)	
					throw ex;
			}
		}
		else
		{
			__PauseImaging = false;
			synchronized (__PauseMonitor)
			{
				__PauseBarrier.reset();
				__PauseMonitor.notify();
			}
		}
	}
	
	public BlockWithData GetHexViewerSector()
	{
		return __HexViewerSector;
	}

	public void ApplySettingsOnServer(Settings newSettings)
	{
		__ModifiedSettings.set(newSettings);
	}

	public Map<Long, Integer> FlushSignatures()
	{
		if(__SignatureFinder != null)
			return __SignatureFinder.FlushResults();

		return null;
	}

	public Pair<DigestState[], Long> GetHashEngineState()
	{
		// Needs hashing to be enabled and Prepare to have run. Otherwise no engine exists.
		DigestState[] states = __HashEngine.GetStates();
		return new Pair<>(states, __HashEngine.GetLastCalculatedSector());
	}

	public RemoteSpeedStats[] GetSpeedStats()
	{
		return __Stats.GetRemoteSpeedStats();
	}
}
