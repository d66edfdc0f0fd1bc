package com.zenrano.xcommon.crypto;

/**
 * Holds the cipher the settings files use to decode their stored passwords. It must be installed
 * before the first settings file is read; with none installed passwords are read as written.
 */
public class CCipherProvider
{
	private static ICipher instance = null;

	public static void setInstance(ICipher cipher)
	{
		instance = cipher;
	}

	public static ICipher getInstance()
	{
		return instance;
	}
}
