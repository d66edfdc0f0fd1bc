package acme;

import com.zenrano.xcommon.utils.CConversionUtils;

import java.nio.charset.StandardCharsets;

/**
 * A stored record of a name and a value, as LicenseRecord lays out its parts: name and value
 * encoded by ByteConverter (hex), then the 40-char digest of both and a 2-char version. Built from
 * a name and a value it writes the record (toString); built from a record it reads the parts back
 * (a record that cannot be read leaves name and value null).
 */
public class SignedRecord
{
	private static final String VERSION = "01";

	protected String name;
	protected String value;
	private String digest;
	private String version;

	public SignedRecord(String name, String value)
	{
		this.name = name;
		this.value = value;
		this.digest = digestOf(name, value);
		this.version = VERSION;
	}

	public SignedRecord(String record)
	{
		try
		{
			String text = new String(ByteConverter.toBytes(record.substring(0, record.length() - 42)), StandardCharsets.UTF_8);
			int separator = text.indexOf('\n');
			name = text.substring(0, separator);
			value = text.substring(separator + 1);
			digest = record.substring(record.length() - 42, record.length() - 2);
			version = record.substring(record.length() - 2);
		}
		catch (RuntimeException e)
		{
			name = null;
			value = null;
		}
	}

	private static String digestOf(String name, String value)
	{
		return CConversionUtils.byteArrayToByteArrayString(ByteConverter.computeDigest(name + "\n" + value));
	}

	public boolean isDigestValid()
	{
		return value != null && digestOf(name, value).equalsIgnoreCase(digest);
	}

	public boolean isVersionValid()
	{
		return VERSION.equals(version);
	}

	public String toString()
	{
		return CConversionUtils.byteArrayToByteArrayString(ByteConverter.encode(name + "\n" + value)) + digest + version;
	}
}
