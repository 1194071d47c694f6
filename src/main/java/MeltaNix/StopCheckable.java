/*
 * Polled by TimeoutRecoverySystem to end its power-cycle loop early.
 */
package MeltaNix;

public interface StopCheckable
{
	boolean IsStopped();
}
