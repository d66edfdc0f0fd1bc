package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.TestDatabase;

import java.io.File;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Single sign-on against mock-oauth2-server as the provider of sso.conf, up to the licence check. */
class COidcDelegateServletTest
{
	static TestDatabase database;
	static MockOAuth2Server provider;
	static Server server;
	static String base;

	@BeforeAll
	static void start() throws Exception
	{
		database = new TestDatabase("sso");
		database.execute("UPDATE table_user SET user_email = 'admin@127.0.0.1' WHERE user_id = 10");
		provider = new MockOAuth2Server();
		provider.start(InetAddress.getByName("127.0.0.1"), 0);
		File conf = Files.createTempDirectory("conf").toFile();
		for (File file : new File("../conf").listFiles())
			Files.copy(file.toPath(), new File(conf, file.getName()).toPath());
		File xstudio = new File(conf, "xstudio.conf");
		Files.writeString(xstudio.toPath(), Files.readString(xstudio.toPath()).replace("database.name=xstudio", "database.name=" + database.name));
		File sso = new File(conf, "sso.conf");
		Files.writeString(sso.toPath(), Files.readString(sso.toPath()).replaceAll("url_idp.0=.*", "url_idp.0=http://127.0.0.1:" + provider.issuerUrl("default").port() + "/default"));
		System.setProperty("zenrano.conf", conf.getPath());

		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/zenrano");
		ServletHolder api = new ServletHolder(new CServer());
		api.setInitOrder(1);
		context.addServlet(api, "/api/*");
		ServletHolder delegate = new ServletHolder(new COidcDelegateServlet());
		context.addServlet(delegate, "/delegate");
		context.addServlet(delegate, "/logout");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/zenrano";
	}

	@AfterAll
	static void stop() throws Exception
	{
		database.close();
		server.stop();
		provider.shutdown();
	}

	/** the browser's way: start at /delegate, through the provider's authorization endpoint, back to the callback; the last redirect */
	static String signIn(String email) throws Exception
	{
		provider.enqueueCallback(new DefaultOAuth2TokenCallback("default", "someone", "JWT", null, Map.of("email", email), 3600));
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String toProvider = location(browser, base + "/delegate?force_client=oidc_0");
		assertTrue(toProvider.contains("/default/authorize?") && toProvider.contains("code_challenge_method=S256"), toProvider);
		String callback = location(browser, toProvider);
		assertTrue(callback.startsWith(base + "/delegate?") && callback.contains("code="), callback);
		return location(browser, callback);
	}

	static String location(HttpClient browser, String url) throws Exception
	{
		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(302, response.statusCode(), response.body());
		return response.headers().firstValue("Location").get();
	}

	@Test
	void aKnownUserEndsAtTheLicenceCheck() throws Exception
	{
		assertTrue(signIn("admin@127.0.0.1").endsWith("?ssoError=license_error"));
	}

	@Test
	void anUnknownEmailWithoutSelfRegistrationIsRefused() throws Exception
	{
		assertTrue(signIn("stranger@127.0.0.1").endsWith("?ssoError=no_matching_account"));
	}

	@Test
	void aCallbackWithAnotherStateIsRefused() throws Exception
	{
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		location(browser, base + "/delegate?force_client=oidc_0");
		assertTrue(location(browser, base + "/delegate?code=x&state=forged").endsWith("?ssoError=sso_state_mismatch"));
	}
}
