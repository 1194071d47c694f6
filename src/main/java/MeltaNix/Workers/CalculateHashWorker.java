/*
 * Hashes a sector range on a worker thread: run starts the checksum calculators, StartProcess
 * reads the range in chunks through PerformNextReading and feeds each buffer to every calculator,
 * and Finish publishes the checksums. A failed chunk is re-read as smaller chunks down to single
 * sectors, and a failed single sector is hashed as the fill pattern unless the worker stops on the
 * first error. Progress entries pass through a bounded cache guarded by __ResultsMonitor, which a
 * client thread drains. The __Stopped flag, set by StopProcess from either thread, ends reading
 * and releases a producer that is waiting.
 */
package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.IntermediateType;
import ATADevices.GPIO.GPIOMediator;
import ATADevices.IntermediateResult;
import ATADevices.ReadWriteable;
import ATADevices.Threading.IDiskWorker;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.AtolaLogType;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Helper;

import MeltaNix.Loggable;
import MeltaNix.StopCheckable;
import MeltaNix.TimeoutRecoverySystem;

import Hashing.ChecksumCalculator;
import Hashing.ChecksumCollection;
import Hashing.HashType;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * <pre>
 * Thread that reads a sector range from the disk and feeds the data to checksum calculators.
 *
 * Results are stored in a cache (field __Results). To get them, the client calls
 * TakeOutCalculatedSectorsNumber(). When the cache reaches MAX_RESULTS_COUNT records,
 * the thread waits until the client takes them out.
 *
 * Unreadable sectors are hashed as the fill pattern.
 * </pre>
 */
public class CalculateHashWorker extends Thread implements IDiskWorker, Loggable {

    /**
     * Chunk sizes in sectors: reads start at STANDART_BLOCK_SIZE, a failed chunk larger than
     * SMALL_BLOCK_SIZE is re-read in SMALL_BLOCK_SIZE pieces, and any smaller failed chunk is
     * re-read sector by sector.
     */
    private final int STANDART_BLOCK_SIZE = 4096;
    private final int SMALL_BLOCK_SIZE = 256;
    /**
     * Used when the caller passes an empty pattern.
     */
    private final String DEFAULT_PATTERN = "00";
    private final int RECOVERY_TIMEOUT = 60 * 1000;
    /**
     * Number of cached entries at which PutResultToCache starts to block.
     */
    private final int MAX_RESULTS_COUNT = 1000;
    private ArrayList<ChecksumCalculator> __ChecksumCalculators;


    private final ATADisk __Disk;
    private final long __StartSector;
    private final long __EndSector;
    private final Object __ResultsMonitor;
    /**
     * Volatile so that a stop requested on another thread through Stop is seen by the reading
     * loop.
     */
    private volatile boolean __Stopped = false;
    private String __Pattern;
    private ChecksumCollection __Checksums;
    /**
     * Sectors reported since the last TakeOutCalculatedSectorsNumber call; guarded by
     * __ResultsMonitor.
     */
    private long __CalculatedSectorsNumber = 0;
    private final ArrayList<Object> __Results;
    /**
     * One 512-byte sector filled with the pattern; it stands in for the data of an unreadable
     * single sector.
     */
    private final CopyBuffer __PatternStandartCopyBuffer;
    private final boolean __StopOnFirstError;

    // Consecutive power cycle and consecutive error counters
    private int __ConsecutivePowerCycles = 0;
    /**
     * Incremented only for failed single-sector reads and reset by DataWasRead after any good
     * read.
     */
    private int __ConsecutiveErrorsCount = 0;

    /**
     * These defaults are replaced by constructor arguments.
     */
    private short __MaxPowerCycles = 2;
    private long __MaxConsecutiveErrorsCount = 1500;
    private final int __ReadyTimeoutAfterPowerCycle;
    /**
     * Lets Finish run its body once even when both Stop and run reach it.
     */
    private volatile boolean __IsFinished = false;

    /**
     * Constructor
     *
     * @param disk disk
     * @param startSector first sector to hash
     * @param endSector last sector to hash
     * @param hashTypes checksum types
     * @param hashCalculatorIndexes checksum indexes
     * @param pattern pattern
     * @param maxConsecutivePowerCycles maximum consecutive power cycles on timeout
     * @param maxConsecutiveErrorsCount maximum consecutive errors
     * @param maxReadyTimeoutAfterPowerCycleS ready timeout after power cycle
     * @param stopOnFirstError boolean
     */
    public CalculateHashWorker(ATADisk disk, long startSector, long endSector,
                               EnumSet<HashType> hashTypes, int[] hashCalculatorIndexes,
                               String pattern, short maxConsecutivePowerCycles,
                               long maxConsecutiveErrorsCount,
                               int maxReadyTimeoutAfterPowerCycleS,
                               boolean stopOnFirstError) {
        // Requires a non-empty index array, because the first index names the thread.
        setName("CalculateHashWorker - " + hashCalculatorIndexes[0]);
        __Disk = disk;
        __StartSector = startSector;
        __EndSector = endSector;
        __ResultsMonitor = new Object();
        __StopOnFirstError = stopOnFirstError;
        InitCalculators(hashCalculatorIndexes, hashTypes);
        LogHashStart(disk, hashCalculatorIndexes);
        __Pattern = pattern;
        // A null pattern throws NullPointerException here; an empty one falls back to
        // DEFAULT_PATTERN.
        if (__Pattern.isEmpty()) {
            __Pattern = DEFAULT_PATTERN;
        }

        __PatternStandartCopyBuffer = new CopyBuffer(512);
        Helper.FillCopyBufferWithPattern(__PatternStandartCopyBuffer, new Block(0, 1), 512, FillType.Pattern, __Pattern);
        __Results = new ArrayList<Object>();
        __MaxPowerCycles = maxConsecutivePowerCycles;
        __MaxConsecutiveErrorsCount = maxConsecutiveErrorsCount;
        __ReadyTimeoutAfterPowerCycle = maxReadyTimeoutAfterPowerCycleS;
    }

    /**
     * Log hash start
     */
    private void LogHashStart(ATADisk disk, int[] hashCalculatorIndexes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hashCalculatorIndexes.length; i++) {
            sb.append(hashCalculatorIndexes[i]);
            sb.append(" ");
        }
        AtolaLogger.Write(AtolaLogType.Hashes, "[INI] %s    Indexes: %s", disk, sb);
    }

    /**
     * Инициализация хэш-расчётчика
     */
    private void InitCalculators(int[] hashCalculatorIndexes, EnumSet<HashType> checkSumTypes) {
        __Checksums = new ChecksumCollection();
        __ChecksumCalculators = new ArrayList<ChecksumCalculator>();
        int i = 0;
        // Indexes are paired with types in EnumSet iteration order, which is ordinal order, so
        // hashCalculatorIndexes needs at least as many entries as checkSumTypes.
        for (HashType type : checkSumTypes) {
            __ChecksumCalculators.add(new ChecksumCalculator(hashCalculatorIndexes[i], type));
            // A null placeholder per type, which Finish later replaces with the calculator's
            // checksum.
            __Checksums.Add(type, null, null);
            i++;
        }
    }

    /**
     * Reads the next block of sectors and handles timeouts, power loss and consecutive errors.
     * @return buffer of data
     */
    private CopyBuffer PerformNextReading(long lba, int lbCount) throws ATADeviceException {
        final CopyBuffer buffer = __Disk.ReadSectors(__ChecksumCalculators.size(), lba, lbCount, IOMode.DMA, 20000, false);

        DiskResult readingResult;
        // A missing buffer counts as Error, the same mapping StartProcess repeats.
        if (buffer == null) {
            readingResult = DiskResult.Error;
        } else {
            readingResult = buffer.DiskResult();
        }

        // Power loss is checked after every read, whatever its result.
        if (!__Disk.GetPowerOnChannel()) {
            AddInfoForClient(IntermediateType.DiskPoweredOff);
            StopProcess();
        }

        // Timeouts go to TimeoutRecoverySystem, seeded with the current power-cycle count; the
        // stop checker lets it give up once the worker is stopped, and a false result from
        // CheckTimeout ends the run.
        if (readingResult.equals(DiskResult.Timeout) && !__Stopped) {
            TimeoutRecoverySystem trs = new TimeoutRecoverySystem(__Disk, __ConsecutivePowerCycles,
                    __MaxPowerCycles, RECOVERY_TIMEOUT, __ReadyTimeoutAfterPowerCycle, this, GPIOMediator.Instance());
            trs.SetStopChecker(new StopCheckable() {

                @Override
                public boolean IsStopped() {
                    return __Stopped;
                }
            });

            if (!trs.CheckTimeout(new Block(lba, lbCount))) {
                StopProcessAndInformClient();
            }
            // Synchronize local counter with TRS
            __ConsecutivePowerCycles = trs.ConsecutivePowerCycles();
        } else {
            // The count covers only earlier failed single-sector reads and is incremented after
            // this check, so with a limit of 1500 the read that follows 1500 counted failures
            // stops the run if it also fails.
            if (readingResult.equals(DiskResult.Error) && (__ConsecutiveErrorsCount >= __MaxConsecutiveErrorsCount)) {
                AddInfoForClient(IntermediateType.TooManyConsecutiveErrors);
                StopProcessAndInformClient();
            }
        }

        // The buffer is returned even after a stop; the caller checks __Stopped itself.
        return buffer;
    }

    /**
     * Any successful read clears both consecutive counters.
     */
    private void DataWasRead() {
        __ConsecutiveErrorsCount = 0;
        __ConsecutivePowerCycles = 0;
    }

    /**
     * Client notices carry zero sectors, so they leave the calculated sector count unchanged.
     */
    private void AddInfoForClient(IntermediateType type) {
        AddLogLine(type, 0);
    }

    /**
     * Stops process and informs the client
     */
    private void StopProcessAndInformClient() {
        StopProcess();
        AddInfoForClient(IntermediateType.StopProcess);
    }

    /**
     * Run Calculation of checksums block.
     * @param startSector start of processing block LBA
     * @param lbCount count of processing block sectors
     * @param blockSize block size
     */
    private void StartProcess(long startSector, long lbCount, long blockSize) {
        // The lbCount parameter is reused as the current chunk size, while sectorsLeft holds the
        // work that remains.
        long currentStartSector = startSector;
        long sectorsLeft = lbCount;
        lbCount = blockSize;
        CopyBuffer diskBuffer = null;
        try {

            while (sectorsLeft > 0 && !__Stopped) {
                diskBuffer = PerformNextReading(currentStartSector, (int) lbCount);

                // A stop during the read, whether by power loss, failed recovery or Stop, ends
                // this level without hashing.
                if (__Stopped) {
                    return;
                }

                // Assumes 512 bytes per sector, which also matches the pattern buffer used for a
                // failed single sector.
                int bufferSize = (int) lbCount * 512;
                DiskResult readingResult;
                if (diskBuffer == null) {
                    readingResult = DiskResult.Error;
                } else {
                    readingResult = diskBuffer.DiskResult();
                }
                final boolean isReadingOk = readingResult.equals(DiskResult.Ok);
                final ATAStatus status = __Disk.ReadStatusImmediate();
                if (!isReadingOk) {
                    if (diskBuffer != null) {
                        for (ChecksumCalculator calc : __ChecksumCalculators) {
                            CopyBufferManager.Instance().Free(diskBuffer);
                        }
                    }
                    diskBuffer = null;
                    // Power loss ends the run at once instead of splitting the chunk.
                    if (!__Disk.GetPowerOnChannel()) {
                        AddInfoForClient(IntermediateType.DiskPoweredOff);
                        StopProcess();
                        return;
                    } else if (lbCount == 1) {
                        // In stop-on-first-error mode the failed sector's result is cached ahead
                        // of the stop notice.
                        if (__StopOnFirstError) {
                            PutResultToCache(new IntermediateResult(IntermediateType.None, readingResult, (int) lbCount, status), lbCount);
                            StopProcess();
                            PutResultToCache(new IntermediateResult(IntermediateType.HashingStoppedOnFirstBad), lbCount);
                            return;
                        } else {
                            // Unreadable sector is hashed as the fill pattern
                            diskBuffer = __PatternStandartCopyBuffer;
                            __ConsecutiveErrorsCount++;
                        }
                    } else {
                        // Re-reads the failed chunk in smaller pieces: a failed 4096-sector chunk
                        // becomes 16 chunks of 256, and a failed chunk of 256 or fewer is read
                        // sector by sector. The nested call hashes and reports those sectors
                        // itself, so diskBuffer stays null here and this level only advances past
                        // the chunk.
                        StartProcess(currentStartSector, lbCount, (lbCount > SMALL_BLOCK_SIZE) ? SMALL_BLOCK_SIZE : 1);
                    }
                } else {
                    DataWasRead();
                }

                if (diskBuffer != null) {
                    if (__Stopped) {
                        return;
                    }
                    // Цикл по всем хэш-расчётчикам, созданным для задачи
                    for (ChecksumCalculator calc : __ChecksumCalculators) {
                        // Each calculator is updated with the same buffer, byte length and start
                        // sector.
                        calc.Update(diskBuffer, bufferSize, currentStartSector);
                        if (__Stopped) {
                            break;
                        }
                    }
                    if (__Stopped) {
                        return;
                    }
                }

                sectorsLeft -= lbCount;
                currentStartSector += lbCount;
                // Only chunks hashed at this level are reported; a split chunk was already
                // reported by the nested call.
                if (diskBuffer != null) {
                    PutResultToCache(new IntermediateResult(IntermediateType.None, readingResult, (int) lbCount, status), lbCount);
                }
                // Shrinks the final chunk to the remainder. Example: 5000 sectors with chunk size
                // 4096 leave 904, so the second read is 904 sectors and sectorsLeft then reaches
                // 0.
                if (sectorsLeft < lbCount) {
                    lbCount = sectorsLeft;
                }
            }
        } catch (Exception ex) {
            // Any exception frees the current buffer, logs the error and stops with a client
            // notice.
            if (diskBuffer != null) {
                CopyBufferManager.Instance().Free(diskBuffer);
            }
            AtolaLogger.WriteError(ex);
            StopProcessAndInformClient();
        }



    }

    /**
     * Returns calculated checksums
     * @return ChecksumCollection
     */
    public ChecksumCollection GetChecksum() {
        // Entries hold null checksums until Finish copies in the calculators' results.
        return __Checksums;
    }

    /**
     * Imp. of interface IDiskWorker.Stop()
     */
    @Override
    public void Stop() {
        // если процес данной задачи в стопе, то отменим текущую операцию.
        __Disk.AbortCurrentOperation();

        // Runs after the disk abort so that a read in progress returns; StopProcess also wakes a
        // producer blocked on the full cache before Finish publishes the checksums.
        StopProcess();
        Finish();
    }

    @Override
    public boolean IsStopped() {
        return __Stopped;
    }

    @Override
    public ReadWriteable Device() {
        return __Disk;
    }

    /**
     * Synchronized and guarded by __IsFinished, so Stop and run can both call it while checksums
     * are published and calculators stopped only once. The abort is cancelled on every call,
     * before the guard, so the disk accepts later operations.
     */
    private synchronized void Finish() {
        __Disk.CancelAbortCurrentOperation();
        if (__IsFinished) {
            return;
        }
        __IsFinished = true;

        for (ChecksumCalculator calc : __ChecksumCalculators) {
            __Checksums.Set(calc.GetHashtype(), calc.GetChecksum());
            calc.Stop();
        }

        // Releases the disk's copy buffers after the calculators are stopped.
        __Disk.FreeAllCopyBuffers();
    }

    /**
     * Puts a result into the cache and adds lbCount to the calculated sectors number.
     * Waits while the cache is full, unless the process is stopped.
     * @param intermediateResult information object
     * @param lbCount number of processed sectors
     */
    public void PutResultToCache(IntermediateResult intermediateResult, long lbCount) {
        // Blocks while the cache holds MAX_RESULTS_COUNT entries, until
        // TakeOutCalculatedSectorsNumber drains it or StopProcess sets __Stopped; in the stopped
        // case the entry and its count are dropped.
        synchronized (__ResultsMonitor) {
            while (__Results.size() >= MAX_RESULTS_COUNT) {
                if (__Stopped) {
                    return;
                }
                try {
                    __ResultsMonitor.wait();
                } catch (InterruptedException ex) {
                    AtolaLogger.WriteError(ex);
                }
            }
            __Results.add(intermediateResult);
            // The count grows together with the entry, so a client sees both in the same take-out.
            __CalculatedSectorsNumber += lbCount;
        }
    }

    /**
     * Returns the cached entries followed by one Long, the sectors reported since the previous
     * call, so the array always has at least one element; afterwards both are reset and a waiting
     * producer is woken.
     */
    public Object[] TakeOutCalculatedSectorsNumber() {
        Object[] results;
        synchronized (__ResultsMonitor) {
            __Results.add(__CalculatedSectorsNumber);
            results = new Object[__Results.size()];
            __Results.toArray(results);
            __Results.clear();
            __CalculatedSectorsNumber = 0;

            __ResultsMonitor.notify();
        }
        return results;
    }

    /**
     * Puts a log entry into the results cache
     * @param logLine result entry
     */
    @Override
    public void AddLogLine(IntermediateResult logLine) {
        PutResultToCache(logLine, 0);
    }

    @Override
    public void AddLogLine(IntermediateType type, int sectorCount) {
        // Notices carry DiskResult.Timeout and a ready status; sectorCount goes into the entry but
        // adds nothing to the calculated count.
        PutResultToCache(new IntermediateResult(type, DiskResult.Timeout, sectorCount, ATAStatus.ReadyStatus()), 0);
    }

    @Override
    public void run() {
        for (ChecksumCalculator calc : __ChecksumCalculators) {
            calc.start();
        }
        // The range is inclusive: sectors 0 to 9999 give 10000 to hash, read in 4096-sector
        // chunks, while a range of 100 sectors gives a single 100-sector chunk.
        long sectorsLeft = __EndSector - __StartSector + 1;
        long blockSize = sectorsLeft > STANDART_BLOCK_SIZE ? STANDART_BLOCK_SIZE : sectorsLeft;
        StartProcess(__StartSector, sectorsLeft, blockSize);
        // Runs after both completion and stop, publishing whatever was hashed.
        Finish();
    }

    /**
     * Stop process of calculating checksum 
     */
    private void StopProcess() {
        // Set under the monitor and followed by notify, so a producer waiting in PutResultToCache
        // wakes, sees the flag and returns.
        synchronized (__ResultsMonitor) {
            __Stopped = true;
            __ResultsMonitor.notify();
        }
    }
}
