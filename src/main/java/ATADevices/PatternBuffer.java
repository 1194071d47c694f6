package ATADevices;

// a buffer that holds a fill pattern; FillEraser keeps a field of this type
public class PatternBuffer
{
}
