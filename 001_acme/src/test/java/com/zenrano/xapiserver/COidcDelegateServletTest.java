package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.AppContext;

import com.zenrano.xcommon.conf_properties.CSsoConfProperties;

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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Single sign-on against mock-oauth2-server as the provider of sso.conf, up to the licence check. */
class COidcDelegateServletTest
{
	static MockOAuth2Server provider;
	static TestServer server;
	static String base;

	@BeforeAll
	static void start() throws Exception
	{
		provider = new MockOAuth2Server();
		provider.start(InetAddress.getByName("127.0.0.1"), 0);
		server = new TestServer("sso", "", COidcDelegateServlet.class);
		base = server.base;
		server.database.execute("UPDATE table_user SET user_email = 'admin@127.0.0.1' WHERE user_id = 10");
		// the servlet reads the SSO settings at each request: point them at the provider's free port
		File sso = new File(server.conf, "sso.conf");
		Files.writeString(sso.toPath(), Files.readString(sso.toPath()).replaceAll("url_idp.0=.*", "url_idp.0=http://127.0.0.1:" + provider.issuerUrl("default").port() + "/default"));
		AppContext.ssoProps = AppContext.ssoPropsAlt = new CSsoConfProperties(sso.getPath());
	}

	@AfterAll
	static void stop() throws Exception
	{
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
