package com.zenrano.xcommon;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CFileWriter
{
	/** Writes (overwrites) the file with the text in UTF-8; a failure is printed, not thrown. */
	public static void write(File file, String text)
	{
		try
		{
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			System.err.println("couldn't write " + file + ": " + e.getMessage());
		}
	}
}
