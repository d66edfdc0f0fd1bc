package com.zenrano.xcommon.utils.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

/**
 * Stores files in a folder of an SMB (Samba / Windows) share, e.g. "smb://server/share/attachments/".
 * Every operation answers 1 on success and 0 on failure.
 */
public class CSmbFactory
{
	private final String path;
	private final NtlmPasswordAuthentication authentication;

	public CSmbFactory(String path, String username, String password)
	{
		this.path = path.endsWith("/") ? path : path + "/";
		authentication = new NtlmPasswordAuthentication(null, username, password);
	}

	private SmbFile file(String name) throws Exception
	{
		return new SmbFile(path + name, authentication);
	}

	public int copyFile(String source, String target)
	{
		try {
			file(source).copyTo(file(target));
			return 1;
		} catch (Exception e) {
			System.err.println("cannot copy " + source + " to " + target + ": " + e);
			return 0;
		}
	}

	public int deleteFile(String name)
	{
		try {
			SmbFile file = file(name);
			if (file.exists()) file.delete();
			return 1;
		} catch (Exception e) {
			System.err.println("cannot delete " + name + ": " + e);
			return 0;
		}
	}

	/**
	 * @return the names of the files in the folder (empty when it cannot be read)
	 */
	public String[] listfiles()
	{
		try {
			return new SmbFile(path, authentication).list();
		} catch (Exception e) {
			System.err.println("cannot list " + path + ": " + e);
			return new String[0];
		}
	}

	public int uploadFile(File source, String name)
	{
		try (InputStream in = new FileInputStream(source)) {
			return upload(in, name);
		} catch (Exception e) {
			System.err.println("cannot upload " + source + ": " + e);
			return 0;
		}
	}

	/**
	 * Stores the request's multipart part "file" under the name.
	 */
	public int uploadFile_API(HttpServletRequest request, String name)
	{
		try (InputStream in = request.getPart("file").getInputStream()) {
			return upload(in, name);
		} catch (Exception e) {
			System.err.println("cannot upload " + name + ": " + e);
			return 0;
		}
	}

	private int upload(InputStream in, String name) throws Exception
	{
		try (OutputStream out = new SmbFileOutputStream(file(name))) {
			in.transferTo(out);
		}
		return 1;
	}
}
