package Communication;

// the link to the client failed
public class CommunicationException extends Exception
{
	public CommunicationException(String message)
	{
		super(message);
	}
}
