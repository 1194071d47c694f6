package MeltaNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.TestDisks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

class UnitCoreTest
{
	@TempDir
	File __Folder;

	@Test
	void AnUnknownCommandOrDiskGivesAReasonAndAnError() throws Exception
	{
		TestDisks.Create(__Folder, "SATA_SRC", 10, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String folder = __Folder.getPath();

		// A copy command with only a source disk id is refused with status 2 before any disk is
		// touched.
		assertEquals(2, UnitCore.Run(new String[] { folder, "copy", "SATA_SRC" }, new PrintStream(out, true)));
		assertTrue(out.toString().startsWith("Usage:"), out.toString());

		// The buffer is cleared so the next check sees only the second run's output.
		out.reset();
		assertEquals(1, UnitCore.Run(new String[] { folder, "fill", "SATA_T9", "0", "9", "00" }, new PrintStream(out, true)));
		assertEquals("Error: No disk SATA_T9", out.toString().trim());
	}
}
