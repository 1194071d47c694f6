package MeltaNix.Imaging;

// an action taken at every ErrorCount consecutive errors
class ConsecutiveErrorAction
{
	private Action __Action;
	private int __ErrorCount;

	Action Action()
	{
		return __Action;
	}

	int ErrorCount()
	{
		return __ErrorCount;
	}

	@Override
	public String toString()
	{
		return __Action + " at " + __ErrorCount;
	}
}
