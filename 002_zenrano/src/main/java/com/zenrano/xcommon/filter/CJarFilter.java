package com.zenrano.xcommon.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the .jar files of a folder.
 */
public class CJarFilter implements FileFilter
{
	@Override
	public boolean accept(File file)
	{
		return file.isFile() && file.getName().toLowerCase().endsWith(".jar");
	}
}
