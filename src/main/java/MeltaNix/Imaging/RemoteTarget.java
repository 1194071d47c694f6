package MeltaNix.Imaging;

/**
 * A target file on the client. With no client, RemoteImagerMock writes it, raw, on this machine.
 */
class RemoteTarget extends ExFatImageFileTarget
{
	private final boolean __IsE01File;

	RemoteTarget(String path)
	{
		super(path);
		__IsE01File = path.toUpperCase().endsWith(".E01");
	}

	boolean IsE01File()
	{
		return __IsE01File;
	}
}
