/*
 * How Helper.FillCopyBufferWithPattern fills sectors: with a repeated pattern or with each
 * sector's LBA.
 */
package Common.Enums;

public enum FillType
{
	Pattern,
	LBANumber
}
