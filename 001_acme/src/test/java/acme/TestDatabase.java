/*
 * Gives each test class its own MariaDB database, built from the bundled creation script and set
 * in AppContext as the connection pool the code under test uses. The constructor must run before
 * any code reads AppContext.connectionFactory or databaseType, and close() must follow once the
 * class is done: it empties the pool, then drops the database over a fresh driver connection.
 */
package acme;

import com.zenrano.xcommon.CConnectionFactory;
import com.zenrano.xcommon.conf_properties.CApplicationConfProperties;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * A database `test_<name>` on the MariaDB at 127.0.0.1:3306 (root, no password), created from the
 * creation script and set as AppContext's pool (database type 4); close() drops it.
 */
public class TestDatabase implements AutoCloseable
{
	private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
	public final String name;

	public TestDatabase(String name) throws Exception
	{
		this.name = "test_" + name + System.getenv().getOrDefault("TEST_DB_SUFFIX", ""); // a suffix keeps parallel runs apart
		String script;
		try (InputStream in = TestDatabase.class.getResourceAsStream("/database/create_mariadb.sql"))
		{
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		registerDriver();
		// Connects to the server rather than a database, which does not exist yet;
		// allowMultiQueries lets the whole script run in one execute.
		try (Connection connection = DriverManager.getConnection(SERVER + "?allowMultiQueries=true", "root", "");
				Statement statement = connection.createStatement())
		{
			// Dropping first clears a database left by a run that never reached close().
			statement.execute("DROP DATABASE IF EXISTS " + this.name);
			statement.execute("CREATE DATABASE " + this.name);
			statement.execute("USE " + this.name);
			statement.execute(script);
		}
		File conf = File.createTempFile(this.name, ".conf");
		conf.deleteOnExit();
		// The settings point the pool at the new database, with at most four connections.
		Files.writeString(conf.toPath(), "database.type=MariaDB\ndatabase.class_path=org.mariadb.jdbc.Driver\n"
				+ "database.template=jdbc:mariadb://#server#/#name#\ndatabase.server=127.0.0.1:3306\ndatabase.name=" + this.name
				+ "\ndatabase.username=root\ndatabase.password=\ndatabase.max_number_connections=4\n");
		AppContext.applicationPropsAlt = new CApplicationConfProperties(conf.getPath());
		AppContext.connectionFactory = new CConnectionFactory(AppContext.applicationPropsAlt);
		AppContext.databaseType = 4;
	}

	/** runs one statement on the test database */
	public void execute(String sql) throws Exception
	{
		// Borrows from the pool rather than opening a driver connection, and the finally hands it
		// back even when the statement fails.
		Connection connection = AppContext.connectionFactory.getConnection();
		try (Statement statement = connection.createStatement())
		{
			statement.execute(sql);
		}
		finally
		{
			AppContext.connectionFactory.freeConnection(connection);
		}
	}

	/** a server stopped in this JVM deregistered every JDBC driver (CServer.destroy) */
	private static void registerDriver() throws Exception
	{
		// Registers only when no MariaDB driver is present, so repeated calls do not register it
		// twice.
		if (!DriverManager.drivers().anyMatch(driver -> driver instanceof org.mariadb.jdbc.Driver))
			DriverManager.registerDriver(new org.mariadb.jdbc.Driver());
	}

	public void close() throws Exception
	{
		// Free pool connections are closed before the drop, so none still points at the database.
		AppContext.connectionFactory.releaseAllFreeConnections();
		registerDriver();
		try (Connection connection = DriverManager.getConnection(SERVER, "root", ""); Statement statement = connection.createStatement())
		{
			statement.execute("DROP DATABASE IF EXISTS " + name);
		}
	}
}
