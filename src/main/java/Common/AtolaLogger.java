/*
 * Static logging helpers that prefix each line by its kind and print it to standard error; every
 * overload ends in Write(String).
 */
package Common;

import Common.Enums.AtolaLogType;

/**
 * The unit's log, written to the standard error stream.
 */
public final class AtolaLogger
{
	private AtolaLogger()
	{
	}

	public static void Write(String line)
	{
		System.err.println(line);
	}

	public static void Write(AtolaLogType type, String format, Object... args)
	{
		// The type name comes before the formatted text, as in "Hashes: ...".
		Write(type + ": " + String.format(format, args));
	}

	public static void WriteWarning(String line)
	{
		Write("Warning: " + line);
	}

	public static void WriteError(Throwable ex)
	{
		Write("Error: " + ex);
	}

	public static void WriteCritical(Throwable ex)
	{
		Write("Critical: " + ex);
		// Only critical errors also print the stack trace.
		ex.printStackTrace();
	}
}
