/*
 * Builds and reads the files the tests use as disks: ID.img images in a folder, opened by ID
 * through ATAController, with ID.bad lines naming bad LBAs. Other helpers read sectors back from
 * any file, build the bytes a target should hold with bad sectors patterned, and digest them.
 */
package Common;

import ATADevices.ATAController;
import ATADevices.ATADisk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

// stand-in disks for the tests
public final class TestDisks
{
	// writes ID.img of seeded random bytes (zeros when not random) and ID.bad of badLines
	public static byte[] Create(File folder, String id, int sectors, boolean random, String... badLines) throws IOException
	{
		byte[] data = new byte[sectors * 512];
		if (random)
			new Random(sectors).nextBytes(data);
		Files.write(new File(folder, id + ".img").toPath(), data);
		// With no bad lines, no .bad file is written.
		if (badLines.length > 0)
			Files.write(new File(folder, id + ".bad").toPath(), Arrays.asList(badLines));
		return data;
	}

	public static ATADisk Open(File folder, String id) throws IOException
	{
		// A new controller each call, so it reads the folder as it is at that moment.
		return new ATAController(folder).Disk(id);
	}

	public static byte[] Read(File file, long lba, int count) throws IOException
	{
		byte[] data = new byte[count * 512];
		try (RandomAccessFile input = new RandomAccessFile(file, "r"))
		{
			// lba is a long, so the byte offset is computed in long arithmetic.
			input.seek(lba * 512);
			input.readFully(data);
		}
		return data;
	}

	// sectors first..last of data, with the sectors at lbas replaced by pattern repeated
	public static byte[] Range(byte[] data, long first, long last, byte[] pattern, long... lbas)
	{
		// The copy covers whole sectors: first 0 and last 2999 give bytes 0 to 1535999.
		byte[] range = Arrays.copyOfRange(data, (int) first * 512, (int) (last + 1) * 512);
		for (long lba : lbas)
			for (int i = 0; i < 512; i++)
				range[(int) (lba - first) * 512 + i] = pattern[i % pattern.length];
		return range;
	}

	public static byte[] Digest(String algorithm, byte[] data) throws Exception
	{
		return MessageDigest.getInstance(algorithm).digest(data);
	}
}
