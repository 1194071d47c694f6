package MeltaNix.Imaging;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

// holds the buffer of the last read until it is handed over or freed
class ImagingBufferContainer
{
	private CopyBuffer __Buffer;

	void SetAllocatedBuffer(CopyBuffer buffer)
	{
		__Buffer = buffer;
	}

	CopyBuffer Buffer()
	{
		return __Buffer;
	}

	// hands the buffer over: the container no longer frees it
	CopyBuffer Remove()
	{
		CopyBuffer buffer = __Buffer;
		__Buffer = null;
		return buffer;
	}

	void FreeIfNeeded()
	{
		if (__Buffer != null)
			CopyBufferManager.Instance().Free(Remove());
	}
}
