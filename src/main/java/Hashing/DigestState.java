package Hashing;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.EncodableDigest;

import java.util.Arrays;

/**
 * The saved running state of a digest, from which it goes on or gives its final value.
 */
public class DigestState
{
	private final HashType __Type;
	private final byte[] __State;

	public DigestState(HashType type, byte[] state, int length)
	{
		__Type = type;
		__State = Arrays.copyOf(state, length);
	}

	static DigestState Of(HashType type, Digest digest)
	{
		byte[] state = ((EncodableDigest) digest).getEncodedState();
		return new DigestState(type, state, state.length);
	}

	public HashType Type()
	{
		return __Type;
	}

	public byte[] State()
	{
		return __State.clone();
	}

	// the final digest of the data hashed so far
	public byte[] Digest()
	{
		Digest digest = __Type.Create(__State);
		byte[] result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);
		return result;
	}
}
