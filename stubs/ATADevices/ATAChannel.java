// Stands in for the hardware: the ATA channel a disk of the unit sits on.
package ATADevices;

import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.PortCommutation;

import Common.ATAStatus;

public class ATAChannel
{
	private final ATADisk __Disk;
	private final PortCommutation __Port;
	private final boolean __IsTarget;

	ATAChannel(ATADisk disk, PortCommutation port, boolean isTarget)
	{
		__Disk = disk;
		__Port = port;
		__IsTarget = isTarget;
	}

	public PortCommutation Port()
	{
		return __Port;
	}

	public boolean IsTarget()
	{
		return __IsTarget;
	}

	public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
	{
		return __Disk.ReadStatusImmediate();
	}

	public void AbortCurrentOperation()
	{
		__Disk.AbortCurrentOperation();
	}

	// the stand-in has no host port to show busy on
	public void EmulateBusy()
	{
	}
}
