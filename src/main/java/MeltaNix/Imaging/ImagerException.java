/*
 * A checked exception that carries only a text message.
 */
package MeltaNix.Imaging;

public class ImagerException extends Exception
{
	public ImagerException(String message)
	{
		super(message);
	}
}
