package acme;

import com.zenrano.xcommon.utils.CConversionUtils;

import java.nio.charset.StandardCharsets;

/**
 * A user's stored password record: the user name and the password encoded by ByteConverter
 * (hex), then the 40-char digest of both and a 2-char version, as LicenseRecord lays out its
 * parts. Built from a user name and a password it writes the record (toString); built from a
 * record it reads the parts back.
 */
public class PasswordHash
{
	private static final String VERSION = "01";

	private String user;
	private String password;
	private String digest;
	private String version;

	public PasswordHash(String user, String password)
	{
		this.user = user;
		this.password = password;
		this.digest = digestOf(user, password);
		this.version = VERSION;
	}

	/** a record that cannot be read leaves getPassword() null */
	public PasswordHash(String record)
	{
		try
		{
			String text = new String(ByteConverter.toBytes(record.substring(0, record.length() - 42)), StandardCharsets.UTF_8);
			int separator = text.indexOf('\n');
			user = text.substring(0, separator);
			password = text.substring(separator + 1);
			digest = record.substring(record.length() - 42, record.length() - 2);
			version = record.substring(record.length() - 2);
		}
		catch (RuntimeException e)
		{
			user = null;
			password = null;
		}
	}

	private static String digestOf(String user, String password)
	{
		return CConversionUtils.byteArrayToByteArrayString(ByteConverter.computeDigest(user + "\n" + password));
	}

	public String getPassword()
	{
		return password;
	}

	public boolean matchesUser(String username)
	{
		return user != null && user.equals(username);
	}

	public boolean isDigestValid()
	{
		return password != null && digestOf(user, password).equalsIgnoreCase(digest);
	}

	public boolean isVersionValid()
	{
		return VERSION.equals(version);
	}

	public String toString()
	{
		return CConversionUtils.byteArrayToByteArrayString(ByteConverter.encode(user + "\n" + password)) + digest + version;
	}
}
