package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import Common.DiskResultWithData;
import Common.Enums.FillType;
import Common.TestDisks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.LongStream;

class FillEraserTest
{
	/**
	 * The bytes spelled by the hex pattern "BADBAD".
	 */
	private static final byte[] BADBAD = { (byte) 0xBA, (byte) 0xDB, (byte) 0xAD };

	@TempDir
	File __Folder;

	private long[] Fill(String id, long start, long end, FillType type, String pattern) throws Exception
	{
		FillEraser eraser = new FillEraser(TestDisks.Open(__Folder, id), start, end, type, pattern);
		eraser.run();
		DiskResultWithData[] results = eraser.TakeOutAllResults();
		// Sorting makes the expected arrays ascending LBAs, with END+1 last.
		Arrays.sort(results, Comparator.comparingLong(DiskResultWithData::LongResult));
		return Arrays.stream(results).mapToLong(DiskResultWithData::LongResult).toArray();
	}

	@Test
	void FillsTheRangeWithThePatternBlockByBlock() throws Exception
	{
		byte[] disk = TestDisks.Create(__Folder, "SATA_T1", 12000, true);

		// 10000 sectors: blocks of 4096, 4096 and 1808, then the END+1 result
		assertArrayEquals(new long[] { 1000, 5096, 9192, 11000 }, Fill("SATA_T1", 1000, 10999, FillType.Pattern, "BADBAD"));

		// sectors outside the range are untouched
		byte[] expected = TestDisks.Range(disk, 0, 11999, BADBAD, LongStream.rangeClosed(1000, 10999).toArray());
		assertArrayEquals(expected, TestDisks.Read(new File(__Folder, "SATA_T1.img"), 0, 12000));
	}

	@Test
	void WritesEachSectorsLbaAcrossADigitWrap() throws Exception
	{
		TestDisks.Create(__Folder, "SATA_T1", 200, true);
		// 95..105 crosses from two-digit to three-digit LBAs.
		Fill("SATA_T1", 95, 105, FillType.LBANumber, null);

		File file = new File(__Folder, "SATA_T1.img");
		for (long lba = 95; lba <= 105; lba++)
		{
			// A sector holds the LBA's ASCII digits followed by zeros; for example, LBA 100 gives
			// "100" and then 509 zero bytes.
			byte[] expected = new byte[512];
			byte[] digits = Long.toString(lba).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(digits, 0, expected, 0, digits.length);
			assertArrayEquals(expected, TestDisks.Read(file, lba, 1), "LBA " + lba);
		}
	}

	@Test
	void StopsWithoutWritingOnAWriteProtectedSource() throws Exception
	{
		byte[] disk = TestDisks.Create(__Folder, "SATA_SRC", 100, true);
		System.setProperty("WriteProtectSource", "true");
		try
		{
			// Only the END+1 result, 99 + 1 = 100, comes back, with no block results.
			assertArrayEquals(new long[] { 100 }, Fill("SATA_SRC", 0, 99, FillType.Pattern, "00"));
		}
		finally
		{
			// Cleared in finally so that other tests never see a protected source.
			System.clearProperty("WriteProtectSource");
		}
		// The image must match the bytes it was created with.
		assertArrayEquals(disk, TestDisks.Read(new File(__Folder, "SATA_SRC.img"), 0, 100));
	}
}
