// Stands in for the hardware: a disk on the unit's ATA controller, held in a file of 512-byte
// sectors. A read or write that covers a bad LBA fails as a whole; a timeout leaves the disk busy
// until it is reset or power-cycled through GPIOMediator. A read long, which does not correct the
// data, returns an error sector's bytes from the file.
package ATADevices;

import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.PortCommutation;
import ATADevices.GPIO.GPIOMediator;

import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;

public class ATADisk implements ReadWriteable
{
	private final String __Id;
	private final File __File;
	private final TreeMap<Long, Boolean> __BadLbas;
	private final ATAChannel __Channel;

	// GPIO power cycle count when the disk went busy, -1 when it is not busy
	private long __BusyAtPowerCycle = -1;
	private ATAStatus __Status = ATAStatus.ReadyStatus();

	ATADisk(String id, File file, TreeMap<Long, Boolean> badLbas)
	{
		__Id = id;
		__File = file;
		__BadLbas = badLbas;

		PortCommutation port = PortCommutation.SATA;
		for (PortCommutation p : PortCommutation.values())
			if (id.startsWith(p.name()))
				port = p;
		__Channel = new ATAChannel(this, port, !id.contains("SRC"));
	}

	public synchronized CopyBuffer ReadSectors(int users, long lba, int count, IOMode mode, int timeout, boolean useReadLong) throws ATADeviceException
	{
		long start = System.nanoTime();
		CopyBuffer buffer = CopyBufferManager.Instance().Allocate(this, users);
		DiskResult result = Access(lba, count);
		if (result == DiskResult.Error && useReadLong)
			result = DiskResult.Ok;
		if (result == DiskResult.Ok)
			Transfer(lba, count, buffer, false);

		buffer.SetSize(count * 512);
		buffer.SetResult(DiskResultWithData.Create(result, (int) ((System.nanoTime() - start) / 1000)));
		return buffer;
	}

	public synchronized DiskResultWithData WriteSectors(CopyBuffer buffer, long lba, int count, int timeout) throws ATADeviceException
	{
		long start = System.nanoTime();
		DiskResult result = Access(lba, count);
		if (result == DiskResult.Ok)
			Transfer(lba, count, buffer, true);

		return DiskResultWithData.Create(result, (int) ((System.nanoTime() - start) / 1000));
	}

	// reads or writes count sectors of the file from lba
	private void Transfer(long lba, int count, CopyBuffer buffer, boolean write) throws ATADeviceException
	{
		try (RandomAccessFile file = new RandomAccessFile(__File, write ? "rw" : "r"))
		{
			file.seek(lba * 512);
			if (write)
				file.write(buffer.Buffer().array(), 0, count * 512);
			else
				file.readFully(buffer.Buffer().array(), 0, count * 512);
		}
		catch (IOException ex)
		{
			throw new ATADeviceException(__Id + ": " + ex.getMessage());
		}
	}

	// the outcome of an operation over lba..lba+count-1
	private DiskResult Access(long lba, int count) throws ATADeviceException
	{
		if (lba < 0 || (lba + count) * 512 > __File.length())
			throw new ATADeviceException(__Id + ": LBA " + lba + " count " + count + " is beyond the disk");

		if (IsBusy())
			return DiskResult.Timeout;

		Map.Entry<Long, Boolean> bad = __BadLbas.ceilingEntry(lba);
		if (bad == null || bad.getKey() >= lba + count)
		{
			__Status = ATAStatus.ReadyStatus();
			return DiskResult.Ok;
		}

		if (bad.getValue())
		{
			__BusyAtPowerCycle = GPIOMediator.Instance().PowerCycleCount();
			return DiskResult.Timeout;
		}

		// ERR with UNC: the data cannot be read
		__Status = ATAStatus.Create((byte) 0x51, (byte) 0x40);
		return DiskResult.Error;
	}

	private boolean IsBusy()
	{
		return __BusyAtPowerCycle == GPIOMediator.Instance().PowerCycleCount();
	}

	@Override
	public CopyBuffer Read(Block block, IOMode mode, int timeout, boolean useReadLong, boolean hasRemoteTargets) throws ATADeviceException
	{
		return ReadSectors(hasRemoteTargets ? 2 : 1, block.LBA(), block.LBCountAsInt(), mode, timeout, useReadLong);
	}

	@Override
	public DiskResultWithData Write(CopyBuffer buffer, long lba, int count, int timeout) throws ATADeviceException
	{
		return WriteSectors(buffer, lba, count, timeout);
	}

	public boolean GetPowerOnChannel()
	{
		return GPIOMediator.Instance().SourceDevicePower();
	}

	public synchronized ATAStatus ReadStatusImmediate()
	{
		return IsBusy() ? ATAStatus.Create((byte) 0x80, (byte) 0) : __Status;
	}

	// the stand-in's operations end at once, so there is never one to abort
	public void AbortCurrentOperation()
	{
	}

	public void CancelAbortCurrentOperation()
	{
	}

	public void FreeAllCopyBuffers()
	{
		CopyBufferManager.Instance().FreeAll(this);
	}

	// the stand-in writes the same in every mode
	public void SetWritingMode(boolean writing)
	{
	}

	@Override
	public synchronized void Reset()
	{
		__BusyAtPowerCycle = -1;
		__Status = ATAStatus.ReadyStatus();
	}

	// nothing but a reset or a power cycle ends the stand-in's busy state, so it does not wait
	@Override
	public synchronized boolean WaitRDY(int timeout)
	{
		return !IsBusy();
	}

	@Override
	public ATADeviceLocation Location()
	{
		return ATADeviceLocation.Master;
	}

	@Override
	public ATAChannel Channel()
	{
		return __Channel;
	}

	@Override
	public String toString()
	{
		return __Id;
	}
}
