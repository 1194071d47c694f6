/*
 * Transfer mode passed to ReadWriteable.Read for each block read.
 */
package ATADevices.Enums;

public enum IOMode
{
	DMA,
	PIO
}
