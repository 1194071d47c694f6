package Common;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

import com.google.common.io.BaseEncoding;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class Helper
{
	private Helper()
	{
	}

	public static void ThreadSleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}

	// the first count bytes of the buffer, whatever its position
	public static byte[] GetBytesFromByteBuffer(ByteBuffer buffer, int count)
	{
		byte[] bytes = new byte[count];
		buffer.get(0, bytes);
		return bytes;
	}

	/**
	 * Fills block's count of sectors from offset 0. Pattern repeats the pattern in every sector,
	 * as hex bytes where it reads as hex ("BADBAD" gives BA DB AD), else as its ASCII bytes.
	 * LBANumber writes each sector's LBA, counted from block's LBA, as ASCII digits then zeros.
	 */
	public static void FillCopyBufferWithPattern(CopyBuffer buffer, Block block, int bytesPerSector, FillType type, String pattern)
	{
		ByteBuffer data = buffer.Buffer();
		byte[] bytes = (type == FillType.Pattern) ? PatternBytes(pattern) : null;
		for (int i = 0; i < block.LBCountAsInt(); i++)
		{
			byte[] sector = new byte[bytesPerSector];
			if (bytes == null)
				ConvertLongToStringBytes(block.LBA() + i, sector);
			else
				for (int j = 0; j < bytesPerSector; j++)
					sector[j] = bytes[j % bytes.length];

			data.put(i * bytesPerSector, sector);
		}
	}

	private static byte[] PatternBytes(String pattern)
	{
		String upper = pattern.toUpperCase();
		if (BaseEncoding.base16().canDecode(upper))
			return BaseEncoding.base16().decode(upper);

		return pattern.getBytes(StandardCharsets.US_ASCII);
	}

	// number of decimal digits
	public static int CalculateNumberCount(long value)
	{
		return Long.toString(value).length();
	}

	// writes the ASCII digits of value into bytes from index 0
	public static void ConvertLongToStringBytes(long value, byte[] bytes)
	{
		byte[] digits = Long.toString(value).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(digits, 0, bytes, 0, digits.length);
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] ConvertToArray(List<T> list, Class<T> type)
	{
		return list.toArray((T[]) Array.newInstance(type, list.size()));
	}
}
