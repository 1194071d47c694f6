package Hashing;

import com.google.common.io.BaseEncoding;

import java.util.EnumMap;

/**
 * The checksums of a job by type.
 */
public class ChecksumCollection
{
	private final EnumMap<HashType, byte[]> __Checksums = new EnumMap<>(HashType.class);

	// a job that can go on keeps its running state in HashEngine; here only the checksum is held
	public void Add(HashType type, byte[] checksum, DigestState state)
	{
		__Checksums.put(type, checksum);
	}

	public void Set(HashType type, byte[] checksum)
	{
		__Checksums.put(type, checksum);
	}

	public byte[] Get(HashType type)
	{
		return __Checksums.get(type);
	}

	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder();
		for (HashType type : __Checksums.keySet())
		{
			byte[] checksum = __Checksums.get(type);
			text.append(type).append(' ').append(checksum == null ? "none" : BaseEncoding.base16().lowerCase().encode(checksum)).append('\n');
		}
		return text.toString().trim();
	}
}
