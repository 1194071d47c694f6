package Common.Enums;

// kinds of lines the logger writes
public enum AtolaLogType
{
	Hashes
}
