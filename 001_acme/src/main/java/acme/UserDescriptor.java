package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

/**
 * A user: name, enabled flag, LDAP flag and e-mail.
 */
public class UserDescriptor extends CDescriptor
{
	public String name;
	public boolean ldap;
	public boolean enabled;
	public String email;

	public UserDescriptor(String name, boolean enabled, boolean ldap, String email)
	{
		this.name = name;
		this.enabled = enabled;
		this.ldap = ldap;
		this.email = email;
	}
}
