package Common.Buffers;

import ATADevices.ATADisk;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;

/**
 * The pool of copy buffers of 4096 sectors. A buffer handed out for N users goes back to the pool
 * after its N-th Free.
 */
public final class CopyBufferManager
{
	private static final int BUFFER_SIZE = 4096 * 512;
	private static final CopyBufferManager __Instance = new CopyBufferManager();

	private final ArrayDeque<CopyBuffer> __Pool = new ArrayDeque<>();
	// users left and owner of each buffer handed out
	private final IdentityHashMap<CopyBuffer, Integer> __Users = new IdentityHashMap<>();
	private final IdentityHashMap<CopyBuffer, ATADisk> __Owners = new IdentityHashMap<>();

	private CopyBufferManager()
	{
	}

	public static CopyBufferManager Instance()
	{
		return __Instance;
	}

	public CopyBuffer Allocate(ATADisk disk)
	{
		return Allocate(disk, 1);
	}

	public synchronized CopyBuffer Allocate(ATADisk disk, int users)
	{
		CopyBuffer buffer = __Pool.isEmpty() ? new CopyBuffer(BUFFER_SIZE) : __Pool.pop();
		buffer.Buffer().clear();
		__Users.put(buffer, users);
		__Owners.put(buffer, disk);
		return buffer;
	}

	// a buffer that was not handed out here is left alone
	public synchronized void Free(CopyBuffer buffer)
	{
		Integer users = __Users.get(buffer);
		if (users == null)
			return;

		if (users > 1)
			__Users.put(buffer, users - 1);
		else
			Release(buffer);
	}

	// returns every buffer handed out for disk to the pool
	public synchronized void FreeAll(ATADisk disk)
	{
		for (CopyBuffer buffer : __Owners.keySet().toArray(new CopyBuffer[0]))
			if (__Owners.get(buffer) == disk)
				Release(buffer);
	}

	public synchronized int InUse()
	{
		return __Users.size();
	}

	private void Release(CopyBuffer buffer)
	{
		__Users.remove(buffer);
		__Owners.remove(buffer);
		__Pool.push(buffer);
	}
}
