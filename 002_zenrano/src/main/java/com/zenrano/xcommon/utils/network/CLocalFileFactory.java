package com.zenrano.xcommon.utils.network;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Stores files (attachments, uploads) in a folder of the local file system.
 */
public class CLocalFileFactory
{
	private final File root;

	public CLocalFileFactory(String rootPath)
	{
		root = new File(rootPath);
		root.mkdirs();
	}

	public File getFile(String name)
	{
		return new File(root, name);
	}

	/**
	 * @return 1 when the file is gone, 0 otherwise
	 */
	public int deleteFile(String name)
	{
		File file = getFile(name);
		return !file.exists() || file.delete() ? 1 : 0;
	}

	/**
	 * Stores the request's multipart part "file" under the name.
	 * @return 1 on success, 0 on failure
	 */
	public int uploadFile_API(HttpServletRequest request, String name)
	{
		try {
			Part part = request.getPart("file");
			try (InputStream in = part.getInputStream()) {
				Files.copy(in, getFile(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return 1;
		} catch (Exception e) {
			System.err.println("cannot store " + name + ": " + e);
			return 0;
		}
	}
}
