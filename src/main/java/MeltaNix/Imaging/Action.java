package MeltaNix.Imaging;

// what the imager does after a number of consecutive errors
public enum Action
{
	ChangeImagingDirection,
	PowerCycle,
	ResetDevice,
	TerminateImaging
}
