package ATADevices;

import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.IOMode;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;

// a device that blocks are read from or written to
public interface ReadWriteable
{
	// the buffer is handed out for two users when the data also goes to remote targets
	CopyBuffer Read(Block block, IOMode mode, int timeout, boolean useReadLong, boolean hasRemoteTargets) throws ATADeviceException;

	DiskResultWithData Write(CopyBuffer buffer, long lba, int count, int timeout) throws ATADeviceException;

	ATAChannel Channel();

	ATADeviceLocation Location();

	void Reset();

	// true once the device is ready, false when it is not within timeout ms
	boolean WaitRDY(int timeout);
}
