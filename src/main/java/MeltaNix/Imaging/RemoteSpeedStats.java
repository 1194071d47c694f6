package MeltaNix.Imaging;

// operations of a device and their time, for the client
public class RemoteSpeedStats
{
	private final String __Device;
	private final long __Operations;
	private final long __Time;

	RemoteSpeedStats(String device, long operations, long time)
	{
		__Device = device;
		__Operations = operations;
		__Time = time;
	}

	@Override
	public String toString()
	{
		return __Device + ": " + __Operations + " operations, " + __Time + " us";
	}
}
