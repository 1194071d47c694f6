/*
 * Port kinds, one value each for SATA, IDE, USB and PCI.
 */
package ATADevices.Enums;

public enum PortCommutation
{
	SATA,
	IDE,
	USB,
	PCI
}
