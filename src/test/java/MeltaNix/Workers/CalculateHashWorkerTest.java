package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.TestDisks;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.stream.LongStream;

class CalculateHashWorkerTest
{
	@TempDir
	File __Folder;

	/**
	 * Filled by each Hash call after the worker ends; tests search it as text.
	 */
	private String __Results;
	/**
	 * The default limit; one test lowers it before its second run.
	 */
	private long __MaxConsecutiveErrors = 1500;

	private ChecksumCollection Hash(long start, long end, String pattern, int maxPowerCycles, boolean stopOnFirstError) throws Exception
	{
		// The range is inclusive at both ends, and pattern is the hex text used for unreadable
		// sectors.
		CalculateHashWorker worker = new CalculateHashWorker(TestDisks.Open(__Folder, "SATA_SRC"), start, end, EnumSet.of(HashType.MD5, HashType.SHA1),
				new int[] { 0, 1 }, pattern, (short) maxPowerCycles, __MaxConsecutiveErrors, 1000, stopOnFirstError);
		worker.run();
		__Results = Arrays.toString(worker.TakeOutCalculatedSectorsNumber());
		return worker.GetChecksum();
	}

	private static void AssertDigests(byte[] data, ChecksumCollection checksums) throws Exception
	{
		assertArrayEquals(TestDisks.Digest("MD5", data), checksums.Get(HashType.MD5));
		assertArrayEquals(TestDisks.Digest("SHA-1", data), checksums.Get(HashType.SHA1));
	}

	@Test
	void HashesTheRangeWithEveryType() throws Exception
	{
		byte[] disk = TestDisks.Create(__Folder, "SATA_SRC", 10000, true);
		// 100..9099 is 9000 sectors, so the last count reported is 9000; no sector is replaced in
		// the expected data.
		AssertDigests(TestDisks.Range(disk, 100, 9099, new byte[1]), Hash(100, 9099, "", 2, false));
		assertTrue(__Results.endsWith(", 9000]"), __Results);
	}

	@Test
	void HashesABadSectorAsThePattern() throws Exception
	{
		byte[] disk = TestDisks.Create(__Folder, "SATA_SRC", 10000, true, "5000");
		// The expected data has LBA 5000 replaced by 0xAB bytes, matching the "AB" pattern given
		// to the worker.
		AssertDigests(TestDisks.Range(disk, 0, 9999, new byte[] { (byte) 0xAB }, 5000), Hash(0, 9999, "AB", 2, false));
	}

	@Test
	void StopsOnTheFirstBadSector() throws Exception
	{
		byte[] disk = TestDisks.Create(__Folder, "SATA_SRC", 10000, true, "5000", "7000");
		// Only 0..4999 is expected in the digest, since the worker stops at 5000 and never reaches
		// 7000.
		AssertDigests(TestDisks.Range(disk, 0, 4999, new byte[1]), Hash(0, 9999, "", 2, true));
		assertTrue(__Results.contains("HashingStoppedOnFirstBad"), __Results);
	}

	@Test
	void RecoversFromATimeoutByAPowerCycleUntilTheLimit() throws Exception
	{
		byte[] disk = TestDisks.Create(__Folder, "SATA_SRC", 10000, true, "5000 timeout");
		// The timed-out sector is expected as zeros, because the pattern is empty.
		AssertDigests(TestDisks.Range(disk, 0, 9999, new byte[1], 5000), Hash(0, 9999, "", 2, false));
		assertTrue(__Results.contains("PowerCycleOnTimeout"), __Results);

		// a good read clears the count; with none between, the 256 block finds the one cycle used up
		TestDisks.Create(__Folder, "SATA_SRC", 10000, true, "4096 timeout");
		Hash(0, 9999, "", 1, false);
		// A split into two parts with text after the marker means exactly one power cycle was
		// recorded.
		assertEquals(2, __Results.split("PowerCycleOnTimeout").length);
		assertTrue(__Results.endsWith("StopProcess 0 0 Timeout status 50 error 00, 4096]"), __Results);
	}

	@Test
	void StopsOnAFailedReadOrTooManyConsecutiveErrors() throws Exception
	{
		// a range past the disk's end
		TestDisks.Create(__Folder, "SATA_SRC", 10000, true);
		Hash(0, 10999, "", 2, false);
		assertTrue(__Results.contains("StopProcess"), __Results);

		__MaxConsecutiveErrors = 100;
		// LBAs 1000..1199 are 200 consecutive bad sectors, twice the limit of 100.
		TestDisks.Create(__Folder, "SATA_SRC", 10000, true, LongStream.range(1000, 1200).mapToObj(Long::toString).toArray(String[]::new));
		Hash(0, 9999, "", 2, false);
		assertTrue(__Results.contains("TooManyConsecutiveErrors") && __Results.contains("StopProcess"), __Results);
	}
}
