package MeltaNix.Imaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ATADevices.ATAController;

import Common.Block;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import Common.TestDisks;

import Hashing.DigestState;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.FutureTask;

class ImagerTest
{
	/**
	 * The bytes the tests expect in each sector the imager could not read.
	 */
	private static final byte[] BADBAD = { (byte) 0xBA, (byte) 0xDB, (byte) 0xAD };
	/**
	 * Same naming as the settings parser in UnitCore, so a JSON key matches the field name without
	 * its first two characters.
	 */
	private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(field -> field.getName().substring(2)).create();

	/**
	 * JUnit gives each test a fresh folder, so disks of one test never meet another's.
	 */
	@TempDir
	File __Folder;

	private byte[] __Source;
	/**
	 * The mock of the last imager built, read for its FacedErrors count.
	 */
	private RemoteImagerMock __Remote;

	// a source of sectors with bad LBAs and an empty target disk as large
	private void Disks(int sectors, String... bad) throws Exception
	{
		// Keeps the source bytes for comparing with the target afterwards.
		__Source = TestDisks.Create(__Folder, "SATA_SRC", sectors, true, bad);
		TestDisks.Create(__Folder, "SATA_T1", sectors, false);
	}

	private Imager Imager(String settings) throws Exception
	{
		// A later key in settings overrides the one here, as WritesAFileAndARemoteTarget depends
		// on for TargetStringIdList.
		Settings parsed = GSON.fromJson("{'SourceStringId': 'SATA_SRC', 'TargetStringIdList': ['SATA_T1'], " + settings + "}", Settings.class);
		__Remote = new RemoteImagerMock(parsed);
		return new Imager(__Remote, parsed, new ATAController[] { new ATAController(__Folder) });
	}

	private String Run(Imager imager)
	{
		// run is called on the test thread, so it returns only when the imaging has ended.
		imager.run();
		return Arrays.toString(imager.FlushLog());
	}

	private byte[] Target(String name, long lba, int count) throws Exception
	{
		return TestDisks.Read(new File(__Folder, name), lba, count);
	}

	// starts the imager paused before its first block: the pause is asked for first
	private Thread StartPaused(Imager imager) throws Exception
	{
		// Pause runs on a thread of its own, so a Pause call that waits on the imager cannot block
		// the start below.
		FutureTask<Void> pause = new FutureTask<>(() -> { imager.Pause(true); return null; });
		new Thread(pause).start();
		// Gives the pause request time to be registered before the imager thread exists.
		Thread.sleep(100);
		Thread thread = new Thread(imager);
		thread.start();
		// Waits for Pause to return and rethrows anything it threw.
		pause.get();
		// Lets the imager reach its pause before the caller goes on.
		Thread.sleep(100);
		return thread;
	}

	// lets a block or a few through, then stops
	private void ResumeBrieflyThenStop(Imager imager, Thread thread) throws Exception
	{
		// Resuming and pausing again at once lets only what the imager reads in between reach the
		// target.
		imager.Pause(false);
		imager.Pause(true);
		imager.Stop();
		thread.join();
	}

	@Test
	void ImagesTwoPassesOverBadSectorsOntoADiskTarget() throws Exception
	{
		// The line "2500 timeout" makes sector 2500 time out rather than give a read error.
		Disks(3000, "1000", "1001", "2500 timeout");
		// the first pass jumps over errors, the last re-reads single sectors
		String log = Run(Imager("'EndLba': 2999, 'Passes': [{'BlockSize': 256, 'JumpSectors': 512}, {'BlockSize': 64}]"));

		// Sectors 1000, 1001 and 2500 hold BADBAD; every other sector matches the source.
		assertArrayEquals(TestDisks.Range(__Source, 0, 2999, BADBAD, 1000, 1001, 2500), Target("SATA_T1.img", 0, 3000));
		assertTrue(log.contains("ReadError 1000 1 Error") && log.contains("ReadError 1001 1 Error") && log.contains("ReadError 2500 1 Timeout"), log);
		// The timeout at 2500 must have led to a power cycle.
		assertTrue(log.contains("PowerCycleOnTimeout"), log);
		// two blocks on the first pass, three sectors on the last
		assertEquals(5, __Remote.FacedErrors());
		// Every copy buffer must be freed once the imaging ends.
		assertEquals(0, CopyBufferManager.Instance().InUse());
	}

	@Test
	void AReadLongOnTheLastPassWritesTheSourceBytes() throws Exception
	{
		Disks(3000, "1000");
		String log = Run(Imager("'EndLba': 2999, 'UseReadLong': true, 'Passes': [{'BlockSize': 256, 'JumpSectors': 512}, {'BlockSize': 64}]"));

		// With UseReadLong, even sector 1000 matches the source and no BADBAD is written.
		assertArrayEquals(__Source, Target("SATA_T1.img", 0, 3000));
		assertTrue(log.contains("ReadLong 1000 1 Ok"), log);
	}

	@Test
	void AReversePassGivesTheSameTarget() throws Exception
	{
		Disks(3000, "1000", "1001", "2500 timeout");
		// A single reverse pass with 64-sector blocks must give the same target as the forward
		// passes.
		Run(Imager("'EndLba': 2999, 'Passes': [{'BlockSize': 64, 'IsReverse': true}]"));
		assertArrayEquals(TestDisks.Range(__Source, 0, 2999, BADBAD, 1000, 1001, 2500), Target("SATA_T1.img", 0, 3000));
	}

	@Test
	void TerminatesAfterConsecutiveErrors() throws Exception
	{
		Disks(3000, "1000", "1001", "1002");
		// With ErrorCount 2 the imaging terminates at the second of the three bad sectors.
		String log = Run(Imager("'EndLba': 2999, 'Passes': [{'BlockSize': 64}], 'ErrorActions': [{'Action': 'TerminateImaging', 'ErrorCount': 2}]"));

		assertTrue(log.endsWith("ActionOnErrorsTerminateImaging 0 2]"), log);
		// Everything up to sector 1001 is written, the two bad ones as BADBAD.
		assertArrayEquals(TestDisks.Range(__Source, 0, 1001, BADBAD, 1000, 1001), Target("SATA_T1.img", 0, 1002));
		// Sector 1002 was never written and keeps the zeros of the new target.
		assertArrayEquals(new byte[512], Target("SATA_T1.img", 1002, 1));
	}

	@Test
	void ChangingDirectionOnErrorsStillEnds() throws Exception
	{
		Disks(3000, "1000", "2500", "2501");
		// The check fails after 20 s, so the direction changes cannot keep the test running.
		String log = assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> Run(Imager("'EndLba': 2999, 'Passes': [{'BlockSize': 64}], 'ErrorActions': [{'Action': 'ChangeImagingDirection', 'ErrorCount': 1}]")));

		// Both variants of the direction-change line must appear in the log.
		assertTrue(log.contains("ActionOnErrorsChangeImagingDirection 1 1") && log.contains("ActionOnErrorsChangeImagingDirection 0 1"), log);
		assertArrayEquals(TestDisks.Range(__Source, 0, 2999, BADBAD, 1000, 2500, 2501), Target("SATA_T1.img", 0, 3000));
	}

	@Test
	void HashesTheRangeAsWrittenAndStopsBeforeTheFirstBad() throws Exception
	{
		Disks(3000, "1000", "1001");
		// Mask 3 makes the imager keep two digests, checked below as MD5 in states[0] and SHA-1 in
		// states[1].
		String settings = "'EndLba': 2999, 'HashTypeMask': 3, 'HashEndLba': 2999, 'Passes': [{'BlockSize': 64}]";
		Imager imager = Imager(settings);
		Run(imager);
		DigestState[] states = imager.GetHashEngineState().First();
		// The digests cover the target as written, BADBAD sectors included.
		assertArrayEquals(TestDisks.Digest("MD5", Target("SATA_T1.img", 0, 3000)), states[0].Digest());
		assertArrayEquals(TestDisks.Digest("SHA-1", Target("SATA_T1.img", 0, 3000)), states[1].Digest());

		imager = Imager(settings + ", 'StopHashingOnFirstError': true");
		assertTrue(Run(imager).contains("HashingStoppedOnFirstBad"));
		// With StopHashingOnFirstError, the MD5 covers only sectors 0 to 999 of the source.
		assertArrayEquals(TestDisks.Digest("MD5", Arrays.copyOf(__Source, 1000 * 512)), imager.GetHashEngineState().First()[0].Digest());
	}

	@Test
	void FindsSignatures() throws Exception
	{
		Disks(3000);
		// Plants MNX at sector 7 and P K 3 4 at sector 2020, then rewrites the source file so the
		// imager reads them.
		System.arraycopy("MNX".getBytes(), 0, __Source, 7 * 512, 3);
		System.arraycopy(new byte[] { 'P', 'K', 3, 4 }, 0, __Source, 2020 * 512, 4);
		Files.write(new File(__Folder, "SATA_SRC.img").toPath(), __Source);

		// Each signature is its length followed by its bytes: 3 then M N X, 4 then P K 3 4.
		Imager imager = Imager("'EndLba': 2999, 'Passes': [{'BlockSize': 64}], 'AnalyseSignatures': true, 'SignatureTree': [3, 77, 78, 88, 4, 80, 75, 3, 4]");
		Run(imager);
		// Each hit maps a sector's LBA to the index of its signature in the tree.
		assertEquals(Map.of(7L, 0, 2020L, 1), imager.FlushSignatures());
	}

	@Test
	void WritesAFileAndARemoteTarget() throws Exception
	{
		Disks(3000, "1000");
		String file = new File(__Folder, "image.img").getPath();
		String remote = new File(__Folder, "remote.E01").getPath();
		// The file and remote targets replace SATA_T1, and both must get the same bytes.
		Run(Imager("'EndLba': 2999, 'Passes': [{'BlockSize': 64}], 'TargetStringIdList': ['file:" + file + "', 'remote:" + remote + "']"));

		byte[] expected = TestDisks.Range(__Source, 0, 2999, BADBAD, 1000);
		assertArrayEquals(expected, Target("image.img", 0, 3000));
		// The mock writes the remote target raw, so the .E01 name still holds plain sectors.
		assertArrayEquals(expected, Target("remote.E01", 0, 3000));
		assertEquals(0, CopyBufferManager.Instance().InUse());
	}

	@Test
	void AFailedRemoteWriteStopsTheImaging() throws Exception
	{
		Disks(3000);
		String remote = new File(__Folder, "remote.img").getPath();
		Settings settings = GSON.fromJson("{'SourceStringId': 'SATA_SRC', 'TargetStringIdList': ['SATA_T1', 'remote:" + remote + "'], 'EndLba': 2999, 'Passes': [{'BlockSize': 64}]}", Settings.class);
		// Every remote write throws instead of returning results.
		RemoteImagerMock failing = new RemoteImagerMock(settings)
		{
			@Override
			public DiskResult[] WriteRemoteTargets(Block block)
			{
				throw new IllegalStateException("the client is gone");
			}
		};
		new Imager(failing, settings, new ATAController[] { new ATAController(__Folder) }).run();

		// The last sector of the disk target stays zero, so the imaging ended before reaching it.
		assertArrayEquals(new byte[512], Target("SATA_T1.img", 2999, 1));
		// The failing write must still give back every copy buffer.
		assertEquals(0, CopyBufferManager.Instance().InUse());
	}

	@Test
	void ReadsNothingWhilePaused() throws Exception
	{
		Disks(4000);
		Imager imager = Imager("'EndLba': 3999, 'Passes': [{'BlockSize': 8}]");
		Thread thread = StartPaused(imager);
		Thread.sleep(200);
		// No speed stats exist while paused before the first block.
		assertEquals(0, imager.GetSpeedStats().length);

		imager.Pause(false);
		thread.join();
		assertArrayEquals(__Source, Target("SATA_T1.img", 0, 4000));
	}

	@Test
	void AManualJumpMovesTheNextBlock() throws Exception
	{
		Disks(4000);
		Imager imager = Imager("'EndLba': 3999, 'Passes': [{'BlockSize': 8}]");
		Thread thread = StartPaused(imager);
		// The jump is set while paused, before any block is read.
		imager.ManualJump(3000);
		imager.Pause(false);
		thread.join();

		// the first block, then from the jump on
		assertArrayEquals(Arrays.copyOf(__Source, 8 * 512), Target("SATA_T1.img", 0, 8));
		// Sectors 8 to 2999, 2992 of them, were skipped by the jump and stay zero; the imaging
		// ends without returning to them.
		assertArrayEquals(new byte[2992 * 512], Target("SATA_T1.img", 8, 2992));
		assertArrayEquals(Arrays.copyOfRange(__Source, 3000 * 512, 4000 * 512), Target("SATA_T1.img", 3000, 1000));
	}

	@Test
	void NewSettingsTakeEffectAtTheNextBlock() throws Exception
	{
		Disks(4000);
		String settings = "'EndLba': 3999, 'Passes': [{'BlockSize': 8, 'IsReverse': %s}]";
		Imager imager = Imager(String.format(settings, false));
		Thread thread = StartPaused(imager);
		// The new settings reverse the pass while the imager is paused.
		imager.ApplySettingsOnServer(GSON.fromJson("{" + String.format(settings, true) + "}", Settings.class));
		ResumeBrieflyThenStop(imager, thread);

		// reading began with the last block, the first is not read
		assertArrayEquals(Arrays.copyOfRange(__Source, 3992 * 512, 4000 * 512), Target("SATA_T1.img", 3992, 8));
		// The stop came before the reverse reading got back to sectors 0 to 7.
		assertArrayEquals(new byte[8 * 512], Target("SATA_T1.img", 0, 8));
	}

	@Test
	void AResumedImagingGivesTheDigestsOfAnUninterruptedOne() throws Exception
	{
		Disks(4000);
		String settings = "'EndLba': 3999, 'HashTypeMask': 3, 'HashEndLba': 3999, 'Passes': [{'BlockSize': 8}]";
		Imager imager = Imager(settings);
		Run(imager);
		byte[] md5 = imager.GetHashEngineState().First()[0].Digest();

		imager = Imager(settings);
		// Stops after a few blocks, leaving a partial hash state.
		ResumeBrieflyThenStop(imager, StartPaused(imager));
		DigestState[] states = imager.GetHashEngineState().First();
		// The last hashed sector, where the resumed imaging starts again as a one-sector block.
		long last = imager.GetHashEngineState().Second();

		// The resume settings carry both digest states serialized with the same naming as the
		// settings parser.
		imager = Imager(settings + ", 'IsImagingResumed': true, 'CurrentPass': 0, 'Block': {'LBA': " + last + ", 'LBCount': 1}, 'FirstChecksumState': "
				+ GSON.toJson(states[0].State()) + ", 'SecondChecksumState': " + GSON.toJson(states[1].State()));
		Run(imager);
		// Resuming from the saved states must give the same MD5 as the uninterrupted run.
		assertArrayEquals(md5, imager.GetHashEngineState().First()[0].Digest());
	}
}
