/*
 * Checks two Common helpers. CopyBufferManager must keep a buffer counted until its last user
 * frees it. Helper must fill sectors with a pattern, taken as hex bytes when it reads as hex and
 * as ASCII text otherwise.
 */
package Common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.FillType;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

class BuffersAndPatternsTest
{
	@Test
	void ABufferReadForTwoUsersReturnsAfterTheSecondFree()
	{
		CopyBufferManager manager = CopyBufferManager.Instance();
		int inUse = manager.InUse();
		// The second argument, 2, is the number of Free calls the buffer takes before InUse drops
		// back, as the asserts below show.
		CopyBuffer buffer = manager.Allocate(null, 2);
		manager.Free(buffer);
		assertEquals(inUse + 1, manager.InUse());
		manager.Free(buffer);
		assertEquals(inUse, manager.InUse());

		// buffers the manager did not hand out, or already has back, are left alone
		manager.Free(buffer);
		manager.Free(new CopyBuffer(512));
		assertEquals(inUse, manager.InUse());
	}

	@Test
	void APatternIsHexWhereItReadsAsHexElseAscii()
	{
		CopyBuffer buffer = new CopyBuffer(1024);
		// BADBAD gives three bytes; 512 = 3 × 170 + 2, so bytes 510 and 511 hold BA DB before the
		// next sector begins at 512.
		Helper.FillCopyBufferWithPattern(buffer, new Block(0, 2), 512, FillType.Pattern, "BADBAD");
		// each sector starts the pattern again
		assertArrayEquals(new byte[] { (byte) 0xBA, (byte) 0xDB, (byte) 0xBA, (byte) 0xDB }, Arrays.copyOfRange(buffer.Buffer().array(), 510, 514));

		// W is not a hex digit, so Wipe is used as its four ASCII bytes, repeated.
		Helper.FillCopyBufferWithPattern(buffer, new Block(0, 1), 512, FillType.Pattern, "Wipe");
		assertEquals("WipeWi", new String(buffer.Buffer().array(), 0, 6));
	}
}
