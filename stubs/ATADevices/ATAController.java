// Stands in for the hardware: the unit's ATA controller. Every ID.img file of its folder is a disk
// named ID; an ID.bad file beside it lists the LBAs that fail, one a line: "LBA" fails with an
// error, "LBA timeout" times out and leaves the disk busy. An ID with SRC in it sits on the source
// channel, any other on a target channel.
package ATADevices;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TreeMap;

public class ATAController
{
	private final TreeMap<String, ATADisk> __Disks = new TreeMap<>();

	public ATAController(File folder) throws IOException
	{
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".img"));
		if (files == null)
			throw new IOException("No folder of disks: " + folder);

		for (File file : files)
		{
			String id = file.getName().substring(0, file.getName().length() - 4);
			// LBA -> true when it times out
			TreeMap<Long, Boolean> badLbas = new TreeMap<>();
			File bad = new File(folder, id + ".bad");
			if (bad.exists())
				for (String line : Files.readAllLines(bad.toPath()))
				{
					String[] parts = line.trim().split("\\s+");
					if (!parts[0].isEmpty())
						badLbas.put(Long.parseLong(parts[0]), parts.length > 1 && parts[1].equals("timeout"));
				}

			__Disks.put(id, new ATADisk(id, file, badLbas));
		}
	}

	// null when the folder holds no such disk
	public ATADisk Disk(String id)
	{
		return __Disks.get(id);
	}
}
