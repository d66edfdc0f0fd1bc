package acme;

/**
 * A profile's stored action rights ("modules:actions"), bound to the profile name: a SignedRecord
 * of the name and the rights; getRights() is "" unless the digest holds.
 */
public class RightsProfile extends SignedRecord
{
	public RightsProfile(String profileName, String rights)
	{
		super(profileName, rights);
	}

	public RightsProfile(String record)
	{
		super(record);
	}

	public boolean matchesProfile(String name)
	{
		return this.name != null && this.name.equals(name);
	}

	public String getRights()
	{
		return isDigestValid() ? value : "";
	}
}
