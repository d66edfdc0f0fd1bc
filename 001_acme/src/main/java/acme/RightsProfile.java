package acme;

import com.zenrano.xcommon.utils.CConversionUtils;

import java.nio.charset.StandardCharsets;

/**
 * A profile's stored action rights ("modules:actions"), bound to the profile name: name and rights
 * encoded by ByteConverter (hex), then the 40-char digest of both and a 2-char version. Built from
 * a name and rights it writes the record (toString); built from a record it reads the parts back,
 * and getRights() is "" unless the digest holds.
 */
public class RightsProfile
{
	private static final String VERSION = "01";

	private String profileName;
	private String rights;
	private String digest;
	private String version;

	public RightsProfile(String profileName, String rights)
	{
		this.profileName = profileName;
		this.rights = rights;
		this.digest = digestOf(profileName, rights);
		this.version = VERSION;
	}

	public RightsProfile(String record)
	{
		try
		{
			String text = new String(ByteConverter.toBytes(record.substring(0, record.length() - 42)), StandardCharsets.UTF_8);
			int separator = text.indexOf('\n');
			profileName = text.substring(0, separator);
			rights = text.substring(separator + 1);
			digest = record.substring(record.length() - 42, record.length() - 2);
			version = record.substring(record.length() - 2);
		}
		catch (RuntimeException e)
		{
			profileName = null;
			rights = null;
		}
	}

	private static String digestOf(String profileName, String rights)
	{
		return CConversionUtils.byteArrayToByteArrayString(ByteConverter.computeDigest(profileName + "\n" + rights));
	}

	public boolean matchesProfile(String name)
	{
		return profileName != null && profileName.equals(name);
	}

	public boolean isDigestValid()
	{
		return rights != null && digestOf(profileName, rights).equalsIgnoreCase(digest);
	}

	public boolean isVersionValid()
	{
		return VERSION.equals(version);
	}

	public String getRights()
	{
		return isDigestValid() ? rights : "";
	}

	public String toString()
	{
		return CConversionUtils.byteArrayToByteArrayString(ByteConverter.encode(profileName + "\n" + rights)) + digest + version;
	}
}
