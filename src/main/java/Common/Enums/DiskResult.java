/*
 * Outcome of a disk operation; anything but Ok counts as an error.
 */
package Common.Enums;

public enum DiskResult
{
	Ok,
	Error,
	Timeout,
	Aborted
}
