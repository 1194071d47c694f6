package MeltaNix.Imaging;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The client in spoofed mode, when no PC is linked: it keeps the imaging map itself and writes the
 * remote targets as files on this machine.
 */
public class RemoteImagerMock implements RemoteImager
{
	private static final int WRITE_TIMEOUT = 10000;

	private final RemoteImagingMapMock __Map;
	private final ArrayList<RemoteTarget> __Targets = new ArrayList<>();
	// data sent for the remote targets, by the block's LBA
	private final HashMap<Long, CopyBuffer> __SentBlocks = new HashMap<>();
	private int __FacedErrors;

	public RemoteImagerMock(Settings settings)
	{
		__Map = new RemoteImagingMapMock(new Block(settings.StartLba(), settings.EndLba() - settings.StartLba() + 1));
	}

	// the state holds the passes and cursors the mock needs none of
	@Override
	public void SetImagerState(ImagerState state)
	{
	}

	// the mock learns its targets from AddRemoteTarget
	@Override
	public void SetHasRemoteTargets(boolean hasRemoteTargets)
	{
	}

	@Override
	public void AddRemoteTarget(RemoteTarget target)
	{
		__Targets.add(target);
	}

	@Override
	public Block FindNextBlock(Block cursor, boolean isReverse)
	{
		return FindNextBlockInternal(cursor, isReverse);
	}

	// a block the map holds as not read, onward from the cursor
	@Override
	public synchronized Block FindNextBlockInternal(Block cursor, boolean isReverse)
	{
		return isReverse ? __Map.FindBackwardBlock(cursor) : __Map.FindForwardBlock(cursor);
	}

	@Override
	public boolean CheckIfAnythingToRead(Block cursor, boolean isReverse)
	{
		return FindNextBlockInternal(cursor, isReverse) != null;
	}

	@Override
	public void OnProceedToNextPass(ImagerState state)
	{
	}

	@Override
	public void OnDirectionChanged(boolean isReverse, Block lastBlockBeforeDirectionChange)
	{
	}

	@Override
	public synchronized void SendBlockRemote(Block block, CopyBuffer buffer)
	{
		CopyBufferManager.Instance().Free(__SentBlocks.put(block.LBA(), buffer));
	}

	@Override
	public DiskResult[] WriteRemoteTargets(Block block)
	{
		CopyBuffer buffer;
		synchronized (this)
		{
			buffer = __SentBlocks.remove(block.LBA());
		}
		DiskResult[] results = new DiskResult[__Targets.size()];
		for (int i = 0; buffer != null && i < results.length; i++)
			results[i] = __Targets.get(i).Write(buffer, block.LBA(), block.LBCountAsInt(), WRITE_TIMEOUT).DiskResult();

		CopyBufferManager.Instance().Free(buffer);
		return results;
	}

	// there is nobody to ask
	@Override
	public boolean WriteErrorAskForContinuation(Block block, DiskResult[] results)
	{
		return false;
	}

	@Override
	public synchronized void BlockProcessed(DiskResult readResult, Block block, boolean isIndentedBlock, long readTime)
	{
		if (readResult == DiskResult.Ok)
			__Map.BlockProcessed(block);
		else
			__FacedErrors++;
	}

	// BlockProcessed marks the map at once
	@Override
	public void WaitLastBlockProcessed()
	{
	}

	// frees the data of blocks that were never written
	@Override
	public synchronized void ImagingFinished()
	{
		for (CopyBuffer buffer : __SentBlocks.values())
			CopyBufferManager.Instance().Free(buffer);
		__SentBlocks.clear();
	}

	@Override
	public synchronized int FacedErrors()
	{
		return __FacedErrors;
	}
}
