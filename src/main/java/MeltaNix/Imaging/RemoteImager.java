package MeltaNix.Imaging;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

import Communication.CommunicationException;

/**
 * The imager's link to its client, which holds the imaging map and the remote targets.
 */
public interface RemoteImager
{
	void SetImagerState(ImagerState state);

	void SetHasRemoteTargets(boolean hasRemoteTargets);

	void AddRemoteTarget(RemoteTarget target);

	// the next block to read from cursor in the given direction, null when the pass has none left
	Block FindNextBlock(Block cursor, boolean isReverse) throws CommunicationException;

	Block FindNextBlockInternal(Block cursor, boolean isReverse);

	boolean CheckIfAnythingToRead(Block cursor, boolean isReverse);

	void OnProceedToNextPass(ImagerState state);

	void OnDirectionChanged(boolean isReverse, Block lastBlockBeforeDirectionChange);

	// takes the data of block for the remote targets; the client frees the buffer once
	void SendBlockRemote(Block block, CopyBuffer buffer);

	// writes the data sent for block to every remote target, a result each
	DiskResult[] WriteRemoteTargets(Block block) throws CommunicationException;

	// true when the user wants to go on after a failed write
	boolean WriteErrorAskForContinuation(Block block, DiskResult[] results);

	void BlockProcessed(DiskResult readResult, Block block, boolean isIndentedBlock, long readTime) throws CommunicationException;

	void WaitLastBlockProcessed();

	void ImagingFinished();

	int FacedErrors();
}
