package Hashing;

import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * The digests the unit offers. A settings mask selects them by ordinal, so new ones go last.
 */
public enum HashType
{
	MD5
	{
		ExtendedDigest Create(byte[] state)
		{
			return state == null ? new MD5Digest() : new MD5Digest(state);
		}
	},
	SHA1
	{
		ExtendedDigest Create(byte[] state)
		{
			return state == null ? new SHA1Digest() : new SHA1Digest(state);
		}
	},
	SHA256
	{
		ExtendedDigest Create(byte[] state)
		{
			return state == null ? new SHA256Digest() : new SHA256Digest(state);
		}
	},
	SHA512
	{
		ExtendedDigest Create(byte[] state)
		{
			return state == null ? new SHA512Digest() : new SHA512Digest(state);
		}
	};

	// a digest that goes on from a saved running state, or a new one for null
	abstract ExtendedDigest Create(byte[] state);
}
