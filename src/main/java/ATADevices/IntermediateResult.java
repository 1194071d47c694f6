/*
 * Immutable result line that jobs log, as ImagerState does, and turn into text with toString. The
 * private constructor sets all six fields, while the public ones leave the disk result and status
 * null and the direction forward. The two factories take the LBA and sector count from a Block.
 */
package ATADevices;

import ATADevices.Enums.IntermediateType;

import Common.ATAStatus;
import Common.Block;
import Common.Enums.DiskResult;

/**
 * A result line for the client: its type, a value (an LBA for read results), a sector count and,
 * for disk operations, the result and the device status.
 */
public class IntermediateResult
{
	private final IntermediateType __Type;
	private final long __Value;
	private final int __Count;
	private final DiskResult __DiskResult;
	private final ATAStatus __Status;
	private final boolean __IsReverse;

	private IntermediateResult(IntermediateType type, long value, int count, DiskResult result, ATAStatus status, boolean isReverse)
	{
		__Type = type;
		__Value = value;
		__Count = count;
		__DiskResult = result;
		__Status = status;
		__IsReverse = isReverse;
	}

	public IntermediateResult(IntermediateType type)
	{
		// Value and count are zero, as for a StopProcess line.
		this(type, 0, 0);
	}

	public IntermediateResult(IntermediateType type, long value, int count)
	{
		this(type, value, count, null, null, false);
	}

	public IntermediateResult(IntermediateType type, DiskResult result, int count, ATAStatus status)
	{
		this(type, 0, count, result, status, false);
	}

	// direction 1 is reverse
	public static IntermediateResult CreateError(Block block, DiskResult result, ATAStatus status, byte direction)
	{
		// Any direction value other than 1 counts as forward.
		return new IntermediateResult(IntermediateType.ReadError, block.LBA(), block.LBCountAsInt(), result, status, direction == 1);
	}

	public static IntermediateResult CreateReadLongResult(Block block, boolean reverse)
	{
		// Read-long results are always logged as Ok and without a status.
		return new IntermediateResult(IntermediateType.ReadLong, block.LBA(), block.LBCountAsInt(), DiskResult.Ok, null, reverse);
	}

	@Override
	public String toString()
	{
		// A null result, a null status and the forward direction add nothing, so a StopProcess
		// line reads "StopProcess 0 0".
		return __Type + " " + __Value + " " + __Count + (__DiskResult != null ? " " + __DiskResult : "")
				+ (__Status != null ? " " + __Status : "") + (__IsReverse ? " reverse" : "");
	}
}
