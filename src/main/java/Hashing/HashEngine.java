/*
 * Keeps one running digest per chosen type and feeds them blocks on a single-thread executor, so
 * blocks are hashed in the order they are submitted. Start must be called before Update. Each
 * update saves the earlier states and last sector, so RollbackState can undo exactly one update,
 * and GetStates snapshots the current states.
 */
package Hashing;

import Common.Buffers.CopyBuffer;
import Common.Helper;

import org.bouncycastle.crypto.Digest;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Hashes blocks, in the order given, on a thread of its own. The state before the last block is
 * kept, so that block can be taken back.
 */
public class HashEngine
{
	private final EnumMap<HashType, Digest> __Digests = new EnumMap<>(HashType.class);
	private final EnumMap<HashType, DigestState> __PreviousStates = new EnumMap<>(HashType.class);
	/**
	 * Stays -1 until the first update has run.
	 */
	private long __LastCalculatedSector = -1;
	/**
	 * Last sector before the most recent update, which RollbackState restores.
	 */
	private long __PreviousLastSector = -1;

	private ExecutorService __Executor;
	/**
	 * Only the most recent update is held; because the executor runs one task at a time, waiting
	 * on it means every earlier update is also done.
	 */
	private Future<?> __Calculation;

	public HashEngine(EnumSet<HashType> types)
	{
		for (HashType type : types)
			__Digests.put(type, type.Create(null));
	}

	public void Start()
	{
		__Executor = Executors.newSingleThreadExecutor();
	}

	public void Stop()
	{
		__Executor.shutdown();
	}

	// hashes the first length bytes of buffer; lastLba is the block's last sector
	public void Update(final CopyBuffer buffer, final int length, final long lastLba)
	{
		__Calculation = __Executor.submit(() ->
		{
			// The bytes are copied only when the task runs, so the buffer must not be freed or
			// reused before then.
			byte[] data = Helper.GetBytesFromByteBuffer(buffer.Buffer(), length);
			synchronized (this)
			{
				for (Map.Entry<HashType, Digest> entry : __Digests.entrySet())
				{
					// The snapshot is taken before the block is hashed, so a rollback returns each
					// digest to its state before this block.
					__PreviousStates.put(entry.getKey(), DigestState.Of(entry.getKey(), entry.getValue()));
					entry.getValue().update(data, 0, length);
				}
				__PreviousLastSector = __LastCalculatedSector;
				__LastCalculatedSector = lastLba;
			}
		});
	}

	public void WaitForCalculation() throws InterruptedException, ExecutionException
	{
		if (__Calculation != null)
			__Calculation.get();
	}

	// undoes the last Update
	public synchronized void RollbackState()
	{
		// Only one step back is possible: with updates ending at 99 and then 199, a rollback gives
		// 99, and a second rollback gives 99 again.
		for (Map.Entry<HashType, DigestState> entry : __PreviousStates.entrySet())
			SetState(entry.getKey(), entry.getValue());
		__LastCalculatedSector = __PreviousLastSector;
	}

	public synchronized void SetState(HashType type, DigestState state)
	{
		// Replaces the digest with one rebuilt from the saved state; a type that was not chosen at
		// construction is added.
		__Digests.put(type, type.Create(state.State()));
	}

	public synchronized DigestState[] GetStates()
	{
		DigestState[] states = new DigestState[__Digests.size()];
		int i = 0;
		for (Map.Entry<HashType, Digest> entry : __Digests.entrySet())
			states[i++] = DigestState.Of(entry.getKey(), entry.getValue());
		return states;
	}

	public synchronized long GetLastCalculatedSector()
	{
		return __LastCalculatedSector;
	}
}
