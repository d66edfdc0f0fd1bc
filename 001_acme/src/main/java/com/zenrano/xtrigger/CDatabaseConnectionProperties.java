package com.zenrano.xtrigger;

import acme.AppContext;

/**
 * The database a trigger may connect to, as the server's application settings name it.
 */
public class CDatabaseConnectionProperties
{
	public final String databaseType;
	public final String server;
	public final String name;
	public final String username;
	public final String password;

	public CDatabaseConnectionProperties()
	{
		databaseType = AppContext.applicationPropsAlt.getDatabaseType();
		server = AppContext.applicationPropsAlt.getServer();
		name = AppContext.applicationPropsAlt.getName();
		username = AppContext.applicationPropsAlt.username;
		password = AppContext.applicationPropsAlt.getPassword();
	}
}
