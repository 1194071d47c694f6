package MeltaNix.Imaging;

import ATADevices.Enums.IntermediateType;
import ATADevices.IntermediateResult;

import Common.Block;
import Common.Helper;

import MeltaNix.Loggable;

import java.util.ArrayList;

/**
 * Where an imaging stands: its pass, direction, cursors, consecutive error counters and log.
 * There is a cursor a direction, each moving only onward or where a jump puts it: the forward one
 * is the next LBA to read, the backward one the last LBA of the next block. A pass starts them at
 * the two ends of the range.
 */
public class ImagerState implements Loggable
{
	private Pass __Pass;
	private int __PassNumber;
	private boolean __IsReverse;
	private long __ForwardLba;
	private long __BackwardLba;
	private boolean __IsIndentedCursor;
	private Block __LastBlockBeforeDirectionChange;
	private int __ConsecutiveErrors;
	private int __ConsecutivePowerCycles;
	private final ArrayList<IntermediateResult> __Log = new ArrayList<>();

	void Start(Settings settings)
	{
		StartPass(settings, 0);
	}

	// goes on with the saved pass after the saved last block
	void Resume(Settings settings)
	{
		StartPass(settings, settings.CurrentPass());
		AdvanceCursor(settings.LastBlock(), null);
	}

	void ProceedToNextPass(Settings settings)
	{
		StartPass(settings, __PassNumber + 1);
	}

	private void StartPass(Settings settings, int passNumber)
	{
		__PassNumber = passNumber;
		__Pass = settings.Passes()[passNumber];
		__IsReverse = __Pass.IsReverse();
		__ForwardLba = settings.StartLba();
		__BackwardLba = settings.EndLba();
		__IsIndentedCursor = false;
		__LastBlockBeforeDirectionChange = null;
	}

	// ProceedToNextPass sets the next pass up
	void OnPassCompleted(int passNumber)
	{
	}

	// takes the new settings' current pass; a changed direction goes on from the other cursor
	void ApplyNewSettings(Settings settings)
	{
		__Pass = settings.Passes()[__PassNumber];
		__IsReverse = __Pass.IsReverse();
	}

	int PassNumber()
	{
		return __PassNumber;
	}

	boolean IsReverseDirection()
	{
		return __IsReverse;
	}

	int MaxBlockSize()
	{
		return __Pass.BlockSize();
	}

	int JumpSectors()
	{
		return __Pass.JumpSectors();
	}

	boolean IsRereadOnNonLastPass()
	{
		return __Pass.ReReadOnNonLastPass();
	}

	// the block to look for the next read from; backward its LBA is the block's last
	Block Cursor()
	{
		return new Block(__IsReverse ? __BackwardLba : __ForwardLba, __Pass.BlockSize());
	}

	boolean IsIndentedCursor()
	{
		return __IsIndentedCursor;
	}

	// moves the cursor past block, or where the jump puts it
	void AdvanceCursor(Block block, ImagingJump jump)
	{
		__IsIndentedCursor = jump != null;
		if (__IsReverse)
			__BackwardLba = (jump != null) ? jump.LBA() : Math.min(__BackwardLba, block.LBA() - 1);
		else
			__ForwardLba = (jump != null) ? jump.LBA() : Math.max(__ForwardLba, block.NextAfterLastLBA());
	}

	// leaves the cursor past block and goes on from the other one
	void ReverseDirection(Block block)
	{
		AdvanceCursor(block, null);
		__LastBlockBeforeDirectionChange = block;
		__IsReverse = !__IsReverse;
	}

	Block GetLastBlockBeforeDirectionChange()
	{
		return __LastBlockBeforeDirectionChange;
	}

	int ConsecutiveErrors()
	{
		return __ConsecutiveErrors;
	}

	void IncrementConsecutiveErrors()
	{
		__ConsecutiveErrors++;
	}

	int ConsecutivePowerCycles()
	{
		return __ConsecutivePowerCycles;
	}

	void OnPowerCycle()
	{
		__ConsecutivePowerCycles++;
	}

	// a reset device starts its power cycles afresh
	void OnReset()
	{
		__ConsecutivePowerCycles = 0;
	}

	void ClearAllConsecutiveCounters()
	{
		__ConsecutiveErrors = 0;
		__ConsecutivePowerCycles = 0;
	}

	void ImagingWasExceptional(Throwable ex)
	{
		AddLogLine(new IntermediateResult(IntermediateType.StopProcess));
	}

	@Override
	public synchronized void AddLogLine(IntermediateResult logLine)
	{
		__Log.add(logLine);
	}

	@Override
	public void AddLogLine(IntermediateType type, int sectorCount)
	{
		AddLogLine(new IntermediateResult(type, 0, sectorCount));
	}

	// the lines logged since the last call
	synchronized IntermediateResult[] FlushLog()
	{
		IntermediateResult[] lines = Helper.ConvertToArray(__Log, IntermediateResult.class);
		__Log.clear();
		return lines;
	}
}
