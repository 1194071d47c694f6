package MeltaNix;

import ATADevices.Enums.IntermediateType;
import ATADevices.IntermediateResult;

// takes the result lines of a job
public interface Loggable
{
	void AddLogLine(IntermediateResult logLine);

	void AddLogLine(IntermediateType type, int sectorCount);
}
