/*
 * Tests the users handler's LDAP features against an UnboundID in-memory directory on a loopback
 * port the system picks. start fills the directory with three inetOrgPerson entries under PEOPLE,
 * then configures the TestServer with the directory's URL, bind credentials, root, filter and name
 * and mail attributes. Tests share state: importing a user removes it from listLdapUsers. The test
 * with Order(Integer.MAX_VALUE) runs after the unordered ones, which take JUnit's default middle
 * order, so by then bob and carol are already imported. stop shuts down the server and the
 * directory.
 */
package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.http.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** The LDAP jobs of the users handler against UnboundID's in-memory directory on a free port. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LdapUsersTest
{
	static final String PEOPLE = "ou=people,dc=example,dc=com";
	static InMemoryDirectoryServer directory;
	static TestServer server;
	static HttpClient client;

	@BeforeAll
	static void start() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=Directory Manager", "manager");
		// Port 0 lets the system pick a free port, which is read back with getListenPort. The null
		// socket factory gives plain, unencrypted LDAP.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
		for (String name : new String[] {"alice", "bob", "carol"})
			addToDirectory(name);
		// Listening starts only after the base, the people unit and the three users exist, so the
		// server's first search already sees them.
		directory.startListening();
		server = new TestServer("ldap_users", "ldap.enabled=true\nldap.connection_url=ldap://127.0.0.1:" + directory.getListenPort()
				+ "\nldap.connection_username=cn=Directory Manager\nldap.connection_password=manager\nldap.root=" + PEOPLE
				+ "\nldap.user_filter=(objectClass=inetOrgPerson)\nldap.name_attribute=uid\nldap.email_attribute=mail");
		client = server.loggedIn("");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
		// true also closes any connections the server still holds open.
		directory.shutDown(true);
	}

	static void addToDirectory(String name) throws Exception
	{
		// Each user's password is its name plus "-pw", which the password test binds with.
		directory.add("dn: uid=" + name + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + name, "cn: " + name, "sn: " + name,
				"mail: " + name + "@127.0.0.1", "userPassword: " + name + "-pw");
	}

	/** importLdapUsers with one user in the array form of listLdapUsers' list, into folder 1, profile 50, team 10 */
	static String importUser(String name) throws Exception
	{
		JSONObject user = new JSONObject().put("name", name).put("email", name + "@127.0.0.1").put("dn", "uid=" + name + "," + PEOPLE);
		// Wraps the single user as {"list":{"object":[user]}}, the array form that listLdapUsers
		// answers with.
		String body = new JSONObject().put("list", new JSONObject().put("object", new JSONArray().put(user))).toString();
		return server.call(client, "importLdapUsers&parentFolderId=1&profileId=50&teamId=10", body).body();
	}

	@Test
	void theLdapUserListComesFromTheDirectory() throws Exception
	{
		String list = server.call(client, "listLdapUsers", null).body();
		assertTrue(list.contains("uid=alice," + PEOPLE) && list.contains("alice@127.0.0.1"), list);
		// Only directory entries are listed, not the server's own admin user.
		assertFalse(list.contains("\"admin\""), list);
	}

	@Test
	void anImportedLdapUserIsAServerUserFlaggedLdap() throws Exception
	{
		String imported = importUser("bob");
		// inserted counts the users actually added: exactly one here.
		assertEquals(1, new JSONObject(imported).getInt("inserted"), imported);
		String users = server.call(client, "getUserSummaryJson", null).body();
		assertTrue(users.contains("bob@127.0.0.1"), users);
		String userId = acme.ServiceLocator.getSelectEngine().getUserIdByName("bob");
		String details = server.call(client, "getUserDetailJson&userId=" + userId, null).body();
		assertTrue(details.contains("uid=bob," + PEOPLE) && !details.contains("********"), details); // LDAP: the DN, no own password
		// An imported user no longer appears in the LDAP list.
		assertFalse(server.call(client, "listLdapUsers", null).body().contains("uid=bob,"));
	}

	@Test
	void anLdapUserPasswordIsCheckedByABindOnTheDirectory() throws Exception
	{
		importUser("carol");
		// The right directory password passes. The wrong one below fails with the "(LDAP)" marker
		// in the answer.
		assertTrue(server.call(client, "checkUserPassword2&username=carol&password=carol-pw", null).body().contains("success"));
		String wrong = server.call(client, "checkUserPassword2&username=carol&password=wrong", null).body();
		assertTrue(wrong.contains("failure") && wrong.contains("(LDAP)"), wrong);
	}

	/** last, when the other tests' users are known: listLdapUsers' answer as importLdapUsers takes it, with two users, one, none */
	@Test
	@Order(Integer.MAX_VALUE)
	void theImportTakesWhatTheLdapUserListAnswers() throws Exception
	{
		addToDirectory("dave");
		// bob and carol were imported by the earlier tests, so only alice and the new dave are
		// listed and imported.
		assertEquals(2, importListed()); // alice and dave
		addToDirectory("erin");
		// Only erin is left, and the list then holds a single object instead of an array; the
		// import must accept that shape too.
		assertEquals(1, importListed()); // "object":{..}
		assertEquals(0, importListed()); // "list":""
	}

	static int importListed() throws Exception
	{
		// The list answer is posted unchanged as the import body, so the import must read every
		// shape the list produces.
		String listed = server.call(client, "listLdapUsers", null).body();
		String imported = server.call(client, "importLdapUsers&parentFolderId=1&profileId=50&teamId=10", listed).body();
		return new JSONObject(imported).getInt("inserted");
	}
}
