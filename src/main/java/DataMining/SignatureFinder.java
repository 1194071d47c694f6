package DataMining;

import Common.Buffers.CopyBuffer;
import Common.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Finds the sectors that start with a known signature. The tree is a run of entries, each a length
 * byte then that many signature bytes; a sector that starts with entry k is found as k.
 */
public class SignatureFinder
{
	private final ArrayList<byte[]> __Signatures = new ArrayList<>();
	private final ExecutorService __Executor;
	private final TreeMap<Long, Integer> __Results = new TreeMap<>();
	private Future<Map<Long, Integer>> __Calculation;

	public SignatureFinder(byte[] tree, ExecutorService executor)
	{
		for (int i = 0; i < tree.length; i += 1 + (tree[i] & 0xFF))
			__Signatures.add(Arrays.copyOfRange(tree, i + 1, i + 1 + (tree[i] & 0xFF)));
		__Executor = executor;
	}

	// scans the buffer's sectors, the first at lba
	public void BeginCalculateSignatures(final CopyBuffer buffer, final long lba)
	{
		__Calculation = __Executor.submit(() ->
		{
			TreeMap<Long, Integer> found = new TreeMap<>();
			byte[] data = Helper.GetBytesFromByteBuffer(buffer.Buffer(), buffer.Buffer().limit());
			for (int sector = 0; sector * 512 < data.length; sector++)
				for (int k = 0; k < __Signatures.size(); k++)
					if (Arrays.equals(__Signatures.get(k), 0, __Signatures.get(k).length, data, sector * 512, Math.min(data.length, sector * 512 + __Signatures.get(k).length)))
					{
						found.put(lba + sector, k);
						break;
					}
			return found;
		});
	}

	public void WaitApplySignatures() throws InterruptedException, ExecutionException
	{
		Map<Long, Integer> found = __Calculation.get();
		synchronized (__Results)
		{
			__Results.putAll(found);
		}
	}

	// the signatures found since the last call: LBA -> signature index
	public Map<Long, Integer> FlushResults()
	{
		synchronized (__Results)
		{
			Map<Long, Integer> results = new TreeMap<>(__Results);
			__Results.clear();
			return results;
		}
	}
}
