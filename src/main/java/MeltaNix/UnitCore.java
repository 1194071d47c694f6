/*
 * Holds the process-wide task pool and a command-line entry that opens a folder of disks through
 * one ATAController and runs an imaging, a hash or a fill on it. While a job runs, a daemon thread
 * hands each typed line to a command. The main thread waits for the job, polling the hash and fill
 * workers every 200 ms and printing what they report. Run returns 0 when a job completes, 1 on any
 * exception and 2 after printing the usage text.
 */
package MeltaNix;

import ATADevices.ATAController;
import ATADevices.ATADisk;
import ATADevices.IntermediateResult;

import Common.BlockWithData;
import Common.DiskResultWithData;
import Common.Enums.FillType;
import Common.Pair;

import Hashing.DigestState;
import Hashing.HashType;

import MeltaNix.Imaging.Imager;
import MeltaNix.Imaging.RemoteImagerMock;
import MeltaNix.Imaging.RemoteSpeedStats;
import MeltaNix.Imaging.Settings;
import MeltaNix.Workers.CalculateHashWorker;
import MeltaNix.Workers.FillEraser;

import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The unit's core: its task pool, and the start that runs one job on a folder of stand-in disks.
 */
public final class UnitCore
{
	/**
	 * Counting the folder and the command, hash needs at least seven arguments and fill six, which
	 * Run checks before it indexes args.
	 */
	private static final String USAGE = "Usage: DISKS-FOLDER image SETTINGS.json\n"
			+ "       DISKS-FOLDER hash DISK START END TYPES PATTERN [stop-on-first-error]\n"
			+ "       DISKS-FOLDER fill DISK START END PATTERN|lba";

	// settings keys are the field names without their leading "__"
	private static final Gson SETTINGS_GSON = new GsonBuilder().setFieldNamingStrategy(field -> field.getName().substring(2)).create();

	/**
	 * Created with the class, so Instance needs no locking and every caller gets the same pool.
	 */
	private static final UnitCore __Instance = new UnitCore();

	// a task may wait on tasks it starts, so the pool adds threads as they are needed
	private final ExecutorService __Pool = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("UnitCore-%d").build());

	private UnitCore()
	{
	}

	public static UnitCore Instance()
	{
		return __Instance;
	}

	public <T> Future<T> RunAsync(Callable<T> task)
	{
		// The returned Future gives the task's result, or rethrows its exception from get.
		return __Pool.submit(task);
	}

	public ExecutorService ShortTaskPool()
	{
		return __Pool;
	}

	public static void main(String[] args)
	{
		System.exit(Run(args, System.out));
	}

	// runs one command; the exit code
	static int Run(String[] args, PrintStream out)
	{
		try
		{
			// Fewer than three arguments cannot name a folder, a command and its first operand.
			if (args.length < 3)
				return Usage(out);

			ATAController controller = new ATAController(new File(args[0]));
			switch (args[1])
			{
				case "image":
					return Image(controller, Settings(args[2]), out);
				case "hash":
					return args.length < 7 ? Usage(out) : Hash(Disk(controller, args[2]), args, out);
				case "fill":
					return args.length < 6 ? Usage(out) : Fill(Disk(controller, args[2]), args, out);
				default:
					return Usage(out);
			}
		}
		catch (Exception ex)
		{
			// Any failure, such as a missing disk, unreadable settings JSON or a number that does
			// not parse, gives exit code 1 with only the message printed.
			out.println("Error: " + ex.getMessage());
			return 1;
		}
	}

	private static int Usage(PrintStream out)
	{
		out.println(USAGE);
		return 2;
	}

	private static ATADisk Disk(ATAController controller, String id) throws IOException
	{
		ATADisk disk = controller.Disk(id);
		if (disk == null)
			throw new IOException("No disk " + id);
		return disk;
	}

	private static Settings Settings(String path) throws IOException
	{
		try (FileReader reader = new FileReader(path))
		{
			return SETTINGS_GSON.fromJson(reader, Settings.class);
		}
	}

	// a command for the lines typed while a job runs
	private interface TypedLine
	{
		void Run(String line) throws Exception;
	}

	// hands each line typed on the standard input to command
	private static void ReadTypedLines(TypedLine command, PrintStream out)
	{
		Thread reader = new Thread(() ->
		{
			try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in)))
			{
				// Reads until end of input; a failing command only prints its error, so later
				// lines still run.
				for (String line = input.readLine(); line != null; line = input.readLine())
					try
					{
						command.Run(line.trim());
					}
					catch (Exception ex)
					{
						out.println("Error: " + ex);
					}
			}
			catch (IOException ex)
			{
				out.println("Error: " + ex.getMessage());
			}
		}, "TypedLines");
		// As a daemon, the reader, which may be blocked on input, does not keep the process alive
		// once the job ends.
		reader.setDaemon(true);
		reader.start();
	}

	private static int Image(ATAController controller, Settings settings, PrintStream out) throws Exception
	{
		RemoteImagerMock remote = new RemoteImagerMock(settings);
		Imager imager = new Imager(remote, settings, new ATAController[] { controller });
		// Prepare runs on this thread before the imager thread starts, so its exceptions reach Run
		// and give exit code 1.
		imager.Prepare();
		Thread thread = new Thread(imager, "Imager");
		// The reader starts before the imager, so pause or stop can be typed from the first block
		// on; it calls the imager from its own thread.
		ReadTypedLines(line -> ImageCommand(imager, line, out), out);
		thread.start();
		thread.join();

		// After join, the lines still in the log, then the digests and signatures, are printed
		// once.
		ImageCommand(imager, "log", out);
		Pair<DigestState[], Long> hashState = HashState(imager);
		// A null hashState, with hashing off, prints no digest line.
		for (int i = 0; hashState != null && i < hashState.First().length; i++)
			out.println(hashState.First()[i].Type() + " " + BaseEncoding.base16().lowerCase().encode(hashState.First()[i].Digest()));
		ImageCommand(imager, "signatures", out);
		out.println("Errors faced: " + remote.FacedErrors());
		return 0;
	}

	// the imager has no hash engine when hashing is off
	private static Pair<DigestState[], Long> HashState(Imager imager)
	{
		try
		{
			return imager.GetHashEngineState();
		}
		catch (NullPointerException ex)
		{
			return null;
		}
	}

	private static void ImageCommand(Imager imager, String line, PrintStream out) throws Exception
	{
		// Splitting on runs of whitespace puts the command in words[0]; a missing argument after
		// jump or settings throws, and the reader prints that error.
		String[] words = line.split("\\s+");
		switch (words[0])
		{
			case "pause":
				imager.Pause(true);
				out.println("Paused");
				break;
			case "resume":
				imager.Pause(false);
				break;
			case "jump":
				imager.ManualJump(Long.parseLong(words[1]));
				break;
			case "settings":
				imager.ApplySettingsOnServer(Settings(words[1]));
				break;
			case "stop":
				imager.Stop();
				break;
			case "log":
				for (IntermediateResult result : imager.FlushLog())
					out.println(result);
				break;
			case "sector":
				BlockWithData sector = imager.GetHexViewerSector();
				// Without a sector the line reads No sector; otherwise it gives the LBA and the
				// data in uppercase hex.
				out.println(sector == null ? "No sector" : "LBA " + sector.LBA() + " " + BaseEncoding.base16().encode(sector.Data()));
				break;
			case "signatures":
				Map<Long, Integer> signatures = imager.FlushSignatures();
				if (signatures != null)
					for (Map.Entry<Long, Integer> signature : signatures.entrySet())
						out.println(signature.getKey() + " -> " + signature.getValue());
				break;
			case "hashstate":
				Pair<DigestState[], Long> hashState = HashState(imager);
				if (hashState == null)
					throw new IllegalStateException("hashing is off");
				// in the form of a settings file that resumes the imaging
				Map<String, Object> state = new LinkedHashMap<>();
				// The first state is always put and a second only when more than one digest is
				// kept. Block is the single sector at LastHashedSector: for 1234 it holds LBA 1234
				// and LBCount 1.
				state.put("FirstChecksumState", hashState.First()[0].State());
				if (hashState.First().length > 1)
					state.put("SecondChecksumState", hashState.First()[1].State());
				state.put("LastHashedSector", hashState.Second());
				state.put("Block", Map.of("LBA", hashState.Second(), "LBCount", 1));
				out.println(new Gson().toJson(state));
				break;
			case "stats":
				for (RemoteSpeedStats stats : imager.GetSpeedStats())
					out.println(stats);
				break;
			default:
				out.println("Typed lines: pause, resume, jump LBA, settings FILE, stop, log, sector, signatures, hashstate, stats");
		}
	}

	private static int Hash(ATADisk disk, String[] args, PrintStream out) throws Exception
	{
		EnumSet<HashType> types = EnumSet.noneOf(HashType.class);
		// TYPES is comma-separated and any letter case; an unknown name throws from valueOf, and
		// the EnumSet keeps a name given twice only once.
		for (String type : args[5].split(","))
			types.add(HashType.valueOf(type.toUpperCase()));
		// One index per distinct type, from 0 to n-1: two types give {0, 1}.
		int[] indexes = new int[types.size()];
		Arrays.setAll(indexes, i -> i);

		// Only an eighth argument of exactly stop-on-first-error turns stopping on; any other word
		// is ignored.
		CalculateHashWorker worker = new CalculateHashWorker(disk, Long.parseLong(args[3]), Long.parseLong(args[4]), types, indexes,
				args[6], (short) 2, 1500, 10000, args.length > 7 && args[7].equals("stop-on-first-error"));
		ReadTypedLines(line -> { if (line.equals("stop")) worker.Stop(); }, out);
		worker.start();
		boolean alive;
		do
		{
			// join(200) returns at least every 200 ms, so sector counts are printed while the
			// worker runs.
			worker.join(200);
			// read before the take-out, so the results cached as the worker ends are taken out
			alive = worker.isAlive();
			for (Object result : worker.TakeOutCalculatedSectorsNumber())
				out.println(result instanceof Long ? result + " sectors" : result);
		}
		while (alive);

		out.println(worker.GetChecksum());
		return 0;
	}

	private static int Fill(ATADisk disk, String[] args, PrintStream out) throws Exception
	{
		// Only the exact word lba fills each sector with its LBA number; any other PATTERN is
		// passed on as the pattern text.
		boolean lba = args[5].equals("lba");
		FillEraser eraser = new FillEraser(disk, Long.parseLong(args[3]), Long.parseLong(args[4]), lba ? FillType.LBANumber : FillType.Pattern, args[5]);
		ReadTypedLines(line -> { if (line.equals("stop")) eraser.Stop(); }, out);
		eraser.start();
		boolean alive;
		DiskResultWithData[] results;
		do
		{
			eraser.join(200);
			alive = eraser.isAlive();
			results = eraser.TakeOutAllResults();
			// Sorted by LongResult, which is printed as the LBA, so each batch comes out in LBA
			// order.
			Arrays.sort(results, Comparator.comparingLong(DiskResultWithData::LongResult));
			for (DiskResultWithData result : results)
				out.println("LBA " + result.LongResult() + ": " + result.DiskResult() + ", " + result.OperationTime() + " ms");
		}
		while (alive || results.length > 0);
		return 0;
	}
}
