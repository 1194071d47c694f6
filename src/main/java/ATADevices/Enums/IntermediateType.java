package ATADevices.Enums;

// kinds of result lines a job hands to its client
public enum IntermediateType
{
	None,
	ReadError,
	ReadLong,
	ConnectionLost,
	DiskPoweredOff,
	StopProcess,
	TooManyConsecutiveErrors,
	HashingStoppedOnFirstBad,
	PowerCycleOnTimeout,
	ActionOnErrorsChangeImagingDirection,
	ActionOnErrorsPowerCycle,
	ActionOnErrorsResetDevice,
	ActionOnErrorsTerminateImaging
}
