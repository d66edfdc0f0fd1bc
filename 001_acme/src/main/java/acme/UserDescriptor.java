package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A user: name, LDAP flag, enabled flag and e-mail.
 */
public class UserDescriptor extends CDescriptor
{
	public String name;
	public boolean ldap;
	public boolean enabled;
	public String email;

	public UserDescriptor(String name, boolean ldap, boolean enabled, String email)
	{
		this.name = name;
		this.ldap = ldap;
		this.enabled = enabled;
		this.email = email;
	}
}
