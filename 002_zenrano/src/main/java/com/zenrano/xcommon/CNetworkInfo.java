/*
 * Classifies the local operating system once, when constructed, from the lowercased os.name
 * property, and maps each code to a display name. Missing properties read as "", so nothing
 * matches and the code is -1.
 */
package com.zenrano.xcommon;

/** OS of the local machine: 1 Windows (32 bits), 2 Linux/Unix, 3 Mac OS, 4 Windows (64 bits), -1 unknown. */
public class CNetworkInfo
{
	private final short osType;

	public CNetworkInfo()
	{
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
			osType = System.getProperty("os.arch", "").contains("64") ? (short)4 : (short)1;
		else if (os.startsWith("mac"))
			osType = 3;
		else if (os.contains("nux") || os.contains("nix") || os.contains("bsd") || os.contains("sunos") || os.contains("aix"))
			osType = 2;
		else
			osType = -1;
	}

	public short getOsType()	{return(this.osType);}

	public static String osTypeToString(short osType)
	{
		switch (osType)
		{
			case 1:		return("Windows");
			case 2:		return("Linux");
			case 3:		return("Mac OS");
			case 4:		return("Windows 64 bits");
			default:	return("Unknown");
		}
	}
}
