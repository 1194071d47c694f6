package ATADevices.Threading;

import ATADevices.ReadWriteable;

// a job that works on one device
public interface IDiskWorker extends Runnable
{
	void Stop();

	boolean IsStopped();

	ReadWriteable Device();
}
