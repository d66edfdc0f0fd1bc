package com.zenrano.xcommon;

import com.zenrano.xcommon.conf_properties.CApplicationConfProperties;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The database connection pool (HikariCP), built from the database settings of the application
 * settings file: the connection template (a JDBC URL in which #server# and #name# are replaced by
 * the database server and name), the driver class, the username, the password and the maximum
 * number of connections.
 */
public class CConnectionFactory
{
	private final HikariDataSource dataSource;

	public CConnectionFactory(CApplicationConfProperties settings)
	{
		HikariConfig config = new HikariConfig();
		config.setJdbcUrl(settings.template.replace("#server#", settings.server).replace("#name#", settings.name));
		if (settings.classPath.length() > 0) config.setDriverClassName(settings.classPath);
		config.setUsername(settings.username);
		config.setPassword(settings.getPassword());
		config.setMaximumPoolSize(settings.getMaxNumberConnections());
		config.setMinimumIdle(0);
		// an unreachable database shows at getConnection(), where the callers handle it
		config.setInitializationFailTimeout(-1);
		dataSource = new HikariDataSource(config);
	}

	public Connection getConnection() throws SQLException
	{
		return dataSource.getConnection();
	}

	/**
	 * Gives the connection back to the pool.
	 */
	public void freeConnection(Connection connection)
	{
		if (connection == null) return;
		try {
			connection.close();
		} catch (SQLException e) {
			System.err.println("cannot free the connection: " + e.getMessage());
		}
	}

	public CConnectionFactory getPool()
	{
		return this;
	}

	/**
	 * Closes the idle connections; connections in use are closed when they are freed.
	 */
	public void releaseAllFreeConnections()
	{
		dataSource.getHikariPoolMXBean().softEvictConnections();
	}
}
