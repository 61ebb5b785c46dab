package com.vs.ezlicmgrgui;

//Debug level of the license manager, set with the system property "debug"
public class EZLicenseManager
{
	//True when the debug level is at least the given level; 0 when unset
	public static boolean chkDebug(int level)
	{
		// A missing or non-numeric property reads as 0.
		return Integer.getInteger("debug", 0).intValue() >= level;
	}
}
