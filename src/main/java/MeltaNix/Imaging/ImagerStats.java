/*
 * Per-device count of operations and their summed time, kept in first-seen order and reported as
 * RemoteSpeedStats named by each device's toString.
 */
package MeltaNix.Imaging;

import ATADevices.ReadWriteable;

import java.util.LinkedHashMap;
import java.util.Map;

// operations and their time (microseconds) per device
class ImagerStats
{
	private final LinkedHashMap<ReadWriteable, long[]> __Stats = new LinkedHashMap<>();

	synchronized void UpdateSpeedStats(ReadWriteable device, long time)
	{
		// Index 0 counts the operations and index 1 sums their times; two calls with 300 and 500
		// give {2, 800}.
		long[] stats = __Stats.computeIfAbsent(device, d -> new long[2]);
		stats[0]++;
		stats[1] += time;
	}

	synchronized RemoteSpeedStats[] GetRemoteSpeedStats()
	{
		RemoteSpeedStats[] result = new RemoteSpeedStats[__Stats.size()];
		int i = 0;
		for (Map.Entry<ReadWriteable, long[]> entry : __Stats.entrySet())
			result[i++] = new RemoteSpeedStats(entry.getKey().toString(), entry.getValue()[0], entry.getValue()[1]);
		return result;
	}
}
