package MeltaNix;

import ATADevices.Enums.IntermediateType;
import ATADevices.GPIO.GPIOMediator;
import ATADevices.ReadWriteable;

import Common.Block;

/**
 * Brings a device back after a timeout: a device that is not ready is power-cycled until it is,
 * as long as the consecutive power cycles stay below their maximum.
 */
public class TimeoutRecoverySystem
{
	private final ReadWriteable __Device;
	private int __ConsecutivePowerCycles;
	private final short __MaxPowerCycles;
	private final int __Timeout;
	private final int __ReadyTimeout;
	private final Loggable __Log;
	private final GPIOMediator __Gpio;
	private StopCheckable __StopChecker;

	public TimeoutRecoverySystem(ReadWriteable device, int consecutivePowerCycles, short maxPowerCycles, int timeout, int readyTimeout, Loggable log, GPIOMediator gpio)
	{
		__Device = device;
		__ConsecutivePowerCycles = consecutivePowerCycles;
		__MaxPowerCycles = maxPowerCycles;
		__Timeout = timeout;
		__ReadyTimeout = readyTimeout;
		__Log = log;
		__Gpio = gpio;
	}

	public void SetStopChecker(StopCheckable stopChecker)
	{
		__StopChecker = stopChecker;
	}

	// true when the device is ready or comes back after a power cycle
	public boolean CheckTimeout(Block block)
	{
		if (__Device.WaitRDY(__Timeout))
			return true;

		while (__ConsecutivePowerCycles < __MaxPowerCycles && !(__StopChecker != null && __StopChecker.IsStopped()))
		{
			MakePowerCycle(++__ConsecutivePowerCycles, true);
			if (__Device.WaitRDY(__ReadyTimeout))
				return true;
		}

		return false;
	}

	// errorCount goes into the log line: the errors that led to an action, or the cycle's number on a timeout
	public void MakePowerCycle(int errorCount, boolean onTimeout)
	{
		__Gpio.SourceDevicePowerCycle();
		__Log.AddLogLine(onTimeout ? IntermediateType.PowerCycleOnTimeout : IntermediateType.ActionOnErrorsPowerCycle, errorCount);
	}

	public int ConsecutivePowerCycles()
	{
		return __ConsecutivePowerCycles;
	}
}
