/*
 * Position a ReadWriteable reports from Location(); a file target reports null.
 */
package ATADevices.Enums;

public enum ATADeviceLocation
{
	Master,
	Slave
}
