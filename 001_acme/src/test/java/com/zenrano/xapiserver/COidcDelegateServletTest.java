/*
 * Drives single sign-on through the delegate servlet against a local mock OpenID Connect provider,
 * with GreenMail catching the server's mail. start() launches the provider on a free port and then
 * the test server, rewrites sso.conf so url_idp.0 points at that port, and loads the result into
 * both static AppContext fields. signIn queues the claims for the next token and then follows each
 * redirect by hand with a cookie-keeping client. Each test checks the ssoError suffix of the last
 * redirect. One test swaps AppContext.ssoPropsAlt and restores it in a finally block, because
 * these fields are static and shared by every test in the class.
 */
package com.zenrano.xapiserver;

import static org.junit.jupiter.api.Assertions.*;

import acme.AppContext;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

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
import org.junit.jupiter.api.extension.RegisterExtension;

/** Single sign-on against mock-oauth2-server as the provider of sso.conf, up to the licence check (mails to GreenMail). */
class COidcDelegateServletTest
{
	/**
	 * withPerMethodLifecycle(false) keeps one SMTP server for the whole class, so messages
	 * received in one test remain in its inbox for later tests.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);
	static MockOAuth2Server provider;
	static TestServer server;
	static String base;

	@BeforeAll
	static void start() throws Exception
	{
		provider = new MockOAuth2Server();
		// Port 0 lets the OS choose a free port, and issuerUrl("default").port() reports that port
		// when sso.conf is rewritten below.
		provider.start(InetAddress.getByName("127.0.0.1"), 0);
		// The GreenMail port is handed to the server as a setting string, so mail the server sends
		// during sign-in reaches this class's inbox.
		server = new TestServer("sso", "smtp.port=" + greenMail.getSmtp().getPort(), COidcDelegateServlet.class);
		base = server.base;
		// User 10 is given the address that signIn uses in the known-user test, so that address
		// matches an existing account.
		server.database.execute("UPDATE table_user SET user_email = 'admin@127.0.0.1' WHERE user_id = 10");
		// the servlet reads the SSO settings at each request: point them at the provider's free port
		File sso = new File(server.conf, "sso.conf");
		Files.writeString(sso.toPath(), Files.readString(sso.toPath()).replaceAll("url_idp.0=.*", "url_idp.0=http://127.0.0.1:" + provider.issuerUrl("default").port() + "/default"));
		// Both fields point to one object, so the self-registration test can replace ssoPropsAlt
		// alone and later put back the shared instance.
		AppContext.ssoProps = AppContext.ssoPropsAlt = new CSsoConfProperties(sso.getPath());
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The server stops before the provider, so no sign-in in flight loses its provider first.
		server.stop();
		provider.shutdown();
	}

	/** the browser's way: start at /delegate, through the provider's authorization endpoint, back to the callback; the last redirect */
	static String signIn(String email) throws Exception
	{
		// Only the next token issued for issuer "default" carries this email claim, so every
		// sign-in must queue its own callback. The token has subject "someone" and lives 3600 s.
		provider.enqueueCallback(new DefaultOAuth2TokenCallback("default", "someone", "JWT", null, Map.of("email", email), 3600));
		// The CookieManager keeps the session cookie from /delegate. The callback then reaches the
		// same server session that issued the state.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String toProvider = location(browser, base + "/delegate?force_client=oidc_0");
		// The first redirect must go to the provider's authorize endpoint and must use PKCE with
		// S256.
		assertTrue(toProvider.contains("/default/authorize?") && toProvider.contains("code_challenge_method=S256"), toProvider);
		// The mock provider answers the authorize request with a redirect at once, without a login
		// page, and that redirect is the servlet callback with a code.
		String callback = location(browser, toProvider);
		assertTrue(callback.startsWith(base + "/delegate?") && callback.contains("code="), callback);
		// The third redirect is the servlet's verdict on the signed-in email.
		return location(browser, callback);
	}

	static String location(HttpClient browser, String url) throws Exception
	{
		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		// Any answer other than 302 fails the test with the response body as its message. get()
		// throws if no Location header is present.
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
	void anUnknownEmailWithSelfRegistrationBecomesAUserTheAdminIsToldOf() throws Exception
	{
		// The shipped settings are kept so the finally block can restore them for the other tests.
		CSsoConfProperties shipped = AppContext.ssoPropsAlt;
		File selfRegistration = new File(server.conf, "sso-self-registration.conf");
		// The self-registration keys are appended to a copy of the rewritten sso.conf, so the
		// provider URL stays the same.
		Files.writeString(selfRegistration.toPath(), Files.readString(new File(server.conf, "sso.conf").toPath())
				+ "\nself_registration_enabled.0=true\nself_registration_location.0=France\n");
		AppContext.ssoPropsAlt = new CSsoConfProperties(selfRegistration.getPath());
		try
		{
			// Even a self-registered user stops at the licence check, so the account is checked
			// afterwards through the database and the API.
			assertTrue(signIn("newcomer@127.0.0.1").endsWith("?ssoError=license_error"));
		}
		finally
		{
			AppContext.ssoPropsAlt = shipped;
		}
		// The new account is found by the email from the token claim.
		String userId = acme.ServiceLocator.getSelectEngine().getUserIdByEmail("newcomer@127.0.0.1");
		String details = server.call(server.loggedIn(""), "getUserDetailJson&userId=" + userId, null).body();
		// The location "France" in the details comes from the self_registration_location.0
		// setting.
		assertTrue(details.contains("Tester") && details.contains("France"), details);
		// Waits up to 10000 ms for at least one message, since the notification may arrive after
		// the redirect has been answered.
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		assertTrue(greenMail.getReceivedMessages()[0].getSubject().contains("New user auto-created via SSO"));
	}

	@Test
	void aCallbackWithAnotherStateIsRefused() throws Exception
	{
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// This first request only creates a session with a stored state. The callback that follows
		// carries a state that does not match it.
		location(browser, base + "/delegate?force_client=oidc_0");
		assertTrue(location(browser, base + "/delegate?code=x&state=forged").endsWith("?ssoError=sso_state_mismatch"));
	}
}
