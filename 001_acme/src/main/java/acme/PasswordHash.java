package acme;

/**
 * A user's stored password record: a SignedRecord of the user name and the password.
 */
public class PasswordHash extends SignedRecord
{
	public PasswordHash(String user, String password)
	{
		super(user, password);
	}

	/** a record that cannot be read leaves getPassword() null */
	public PasswordHash(String record)
	{
		super(record);
	}

	public String getPassword()
	{
		return value;
	}

	public boolean matchesUser(String username)
	{
		return name != null && name.equals(username);
	}
}
