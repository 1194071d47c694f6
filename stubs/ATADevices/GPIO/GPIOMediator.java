// Stands in for the hardware: the unit's GPIO pins, which power the source disk and read its
// write-protect switch. The switch is the Java system property WriteProtectSource.
package ATADevices.GPIO;

import java.util.concurrent.atomic.AtomicLong;

public final class GPIOMediator
{
	private static final GPIOMediator __Instance = new GPIOMediator();

	private final AtomicLong __PowerCycles = new AtomicLong();

	private GPIOMediator()
	{
	}

	public static GPIOMediator Instance()
	{
		return __Instance;
	}

	// the stand-in's power comes back at once after a cycle, so it is always on
	public boolean SourceDevicePower()
	{
		return true;
	}

	public boolean IsWriteProtectedSource()
	{
		return Boolean.getBoolean("WriteProtectSource");
	}

	// powers the source off and on; a busy stand-in disk comes back ready
	public void SourceDevicePowerCycle()
	{
		__PowerCycles.incrementAndGet();
	}

	public long PowerCycleCount()
	{
		return __PowerCycles.get();
	}
}
