package com.zenrano.xapiserver;

import acme.ExportScope;
import acme.AppContext;
import acme.PasswordHash;
import acme.PresetValues;
import acme.ReportExportable;
import acme.ServiceLocator;
import acme.ShortSamples;
import acme.ConnectionRecovery;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.LogoutRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.conf_properties.CSsoConfProperties;
import com.zenrano.xcommon.conf_properties.CUserPreferencesConfProperties;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CLocalizationUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * - Server-side Relying Party (OIDC Authorization Code flow, with PKCE when the provider supports it) for the SSO "delegate" URL.
 * - Reads the SSO connectors from AppContext.ssoPropsAlt.
 */
public class COidcDelegateServlet extends HttpServlet implements
		PresetValues, ReportExportable, ShortSamples, IConstants, IConstantsStyle, IConstantsThread {

	/**
	 * Dispatch order matters: the /logout path is tested first, whatever parameters it carries,
	 * and a request holding both code/state and force_client is treated as a provider callback,
	 * not as a new login.
	 */
	@Override
	protected void doGet(HttpServletRequest aRq, HttpServletResponse aRs) throws IOException {
		System.out.println(">>>>>>>>>>>> GET COMMAND (OIDC) / Path="+aRq.getServletPath());
		if ("/logout".equals(aRq.getServletPath())) {
			handleLogout(aRq, aRs);
			return;
		}
		String forceClient=aRq.getParameter("force_client");
		System.out.println("- - - - - - ->>> forceClient ="+forceClient);
		String code=aRq.getParameter("code");
		System.out.println("- - - - - - ->>> code ="+(code!=null ? "<present>" : null));//the authorization code itself is not logged
		String state=aRq.getParameter("state");
		System.out.println("- - - - - - ->>> state ="+state);
		// Both values are required; a code without a state falls through to the force_client
		// branch, or to the 400 error when force_client is also absent.
		if ((code!=null) && (state!=null)) {//callback from the provider
			handleCallback(aRq, aRs, code, state);
		} else if (forceClient!=null) {//start a new login, redirect to the provider
			handleAuthorizationRedirect(aRq, aRs, forceClient);
		} else {
			aRs.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing force_client or code/state parameters");
		}
	}

	/**
	 * Starts one login attempt. For example force_client="conn_2" gives index 2, which must be
	 * below nbConnectors before any connector array is read. Each call makes a fresh state, nonce
	 * and verifier and overwrites those of an earlier attempt in the same session, so only the
	 * callback of the most recent attempt passes the state check.
	 */
	private void handleAuthorizationRedirect(HttpServletRequest aRq, HttpServletResponse aRs, String aConnectorRef) throws IOException {
		System.out.println("- - - handleAuthorizationRedirect");
		int lConnectorNb=parseConnectorIndex(aConnectorRef);
		// The null test on ssoPropsAlt comes before nbConnectors is read, and the negative test
		// also catches the -1 that parseConnectorIndex returns for any unparsable value.
		if ((lConnectorNb<0) || (AppContext.ssoPropsAlt==null) || (lConnectorNb>=AppContext.ssoPropsAlt.nbConnectors)) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] invalid force_client parameter: "+aConnectorRef);
			aRs.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid SSO connector reference");
			return;
		}
		String lProviderIssuerUrl=AppContext.ssoPropsAlt.urlIdp[lConnectorNb];
		String lClientId=AppContext.ssoPropsAlt.key[lConnectorNb];
		try {
			// This is a static setting of the library's HTTPRequest, so it applies to every
			// request that class sends, not only this one.
			HTTPRequest.setDefaultSSLSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault());
			// The discovery document is fetched from the issuer URL on every login; an unreachable
			// provider or bad metadata throws and ends in the catch below as sso_unavailable.
			OIDCProviderMetadata lProviderMetaData=OIDCProviderMetadata.resolve(new Issuer(lProviderIssuerUrl));
			// The verifier is always created, but it is only sent and stored when the provider
			// advertises S256.
			CodeVerifier lCodeVerifier=new CodeVerifier();
			State lState=new State();
			Nonce lNonce=new Nonce();
			// The redirect URI is rebuilt from the current request, and handleCallback rebuilds it
			// the same way for the token exchange, so both steps must be reached through the same
			// scheme, host, port and context path for the two values to match.
			URI lCallbackUri=buildDelegateUri(aRq);
			boolean lUsePkce=supportsPkce(lProviderMetaData);
			// The email scope is requested because the callback rejects any ID token without a
			// non-empty email claim.
			AuthenticationRequest.Builder lRequestBuilder=new AuthenticationRequest.Builder(new ResponseType(ResponseType.Value.CODE), new Scope("openid","profile","email"), new ClientID(lClientId), lCallbackUri)
					.endpointURI(lProviderMetaData.getAuthorizationEndpointURI())
					.state(lState)
					.nonce(lNonce);
			if (lUsePkce) {
				lRequestBuilder.codeChallenge(lCodeVerifier, CodeChallengeMethod.S256);
			}
			AuthenticationRequest lAuthenticationRequest=lRequestBuilder.build();
			// The session is created here if needed; the callback only looks up an existing one
			// and fails with sso_session_expired without it.
			HttpSession lHttpSession=aRq.getSession(true);
			synchronized (lHttpSession) {//ensure that session attributes have been processed atomically 
				if (lUsePkce) {
					lHttpSession.setAttribute("oidc_code_verifier", lCodeVerifier.getValue());
				}
				lHttpSession.setAttribute("oidc_state", lState.getValue());
				lHttpSession.setAttribute("oidc_nonce", lNonce.getValue());
				// Stored as an Integer by autoboxing; handleCallback casts it back to Integer.
				lHttpSession.setAttribute("oidc_connector_index", lConnectorNb);
			}
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] redirecting to IdP authorization endpoint for connector #"+lConnectorNb);
			// toURI places the client id, redirect URI, scope, state, nonce and any code challenge
			// in the query string of the provider's authorization endpoint.
			aRs.sendRedirect(lAuthenticationRequest.toURI().toString());
		} catch (Exception lException) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] OIDC authorization redirect failed: "+lException);
			redirectToLoginWithError(aRq, aRs, "sso_unavailable");
		}
	}

	/**
	 * Completes a login started by handleAuthorizationRedirect in the same HTTP session. The
	 * returned state must equal the stored one exactly, then the code is exchanged using the
	 * stored connector's settings, and the ID token's signature, issuer, audience and nonce are
	 * checked before the email is handed to finishLogin.
	 */
	private void handleCallback(HttpServletRequest aRq, HttpServletResponse aRs, String aAuthorizationCode, String aReturnedState) throws IOException {
		System.out.println("- - - handleCallback");
		HttpSession lHttpSession=aRq.getSession(false);
		if (lHttpSession==null) {
			redirectToLoginWithError(aRq, aRs, "sso_session_expired");
			return;
		}
		String lExpectedState=(String)lHttpSession.getAttribute("oidc_state");
		// A missing stored state means no login was started in this session, or it already
		// finished, since finishLogin removes the oidc_* attributes; a second use of the same
		// callback therefore fails here.
		if ((lExpectedState==null) || (!lExpectedState.equals(aReturnedState))) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] OIDC state mismatch");
			redirectToLoginWithError(aRq, aRs, "sso_state_mismatch");
			return;
		}
		// The verifier is null when the provider did not advertise PKCE at redirect time;
		// buildAuthorizationGrant then builds a grant without it.
		Integer lConnectorNb=(Integer)lHttpSession.getAttribute("oidc_connector_index");
		String lCodeVerifier=(String)lHttpSession.getAttribute("oidc_code_verifier");
		String lExpectedNonce=(String)lHttpSession.getAttribute("oidc_nonce");
		// The connector list may have changed since the redirect, so the stored index is
		// bounds-checked again before the arrays are indexed.
		if ((lConnectorNb==null) || (AppContext.ssoPropsAlt==null) || (lConnectorNb.intValue()<0) || (lConnectorNb.intValue()>=AppContext.ssoPropsAlt.nbConnectors)) {
			redirectToLoginWithError(aRq, aRs, "sso_unavailable");
			return;
		}
		String lProviderIssuerUrl=AppContext.ssoPropsAlt.urlIdp[lConnectorNb.intValue()];
		String lClientId=AppContext.ssoPropsAlt.key[lConnectorNb.intValue()];
		String lClientSecret=AppContext.ssoPropsAlt.secret[lConnectorNb.intValue()];
		try {
			SSLSocketFactory lSslSocketFactory=(SSLSocketFactory)SSLSocketFactory.getDefault();
			HTTPRequest.setDefaultSSLSocketFactory(lSslSocketFactory);
			Issuer lExpectedIssuer=new Issuer(lProviderIssuerUrl);
			// Metadata is resolved again rather than carried in the session, so a changed
			// discovery document takes effect between the two legs of the flow.
			OIDCProviderMetadata lProviderMetaData=OIDCProviderMetadata.resolve(lExpectedIssuer);
			URI lCallbackUri=buildDelegateUri(aRq);
			AuthorizationGrant lAuthorizationGrant=buildAuthorizationGrant(new AuthorizationCode(aAuthorizationCode), lCallbackUri, lCodeVerifier);
			ClientID lClientId2=new ClientID(lClientId);
			// The client id and secret are sent either as form fields or as a Basic header,
			// depending on what buildClientAuthentication picks from the metadata and issuer.
			ClientAuthentication lClientAuthentication=buildClientAuthentication(lProviderMetaData, lExpectedIssuer, lClientId2, new Secret(lClientSecret));
			TokenRequest lTokenRequest=new TokenRequest(lProviderMetaData.getTokenEndpointURI(), lClientAuthentication, lAuthorizationGrant);
			// The parser turns an HTTP error reply into an error response rather than throwing;
			// network and parse failures do throw and end in the catch as sso_unavailable.
			TokenResponse lTokenResponse=OIDCTokenResponseParser.parse(lTokenRequest.toHTTPRequest().send());
			if (!lTokenResponse.indicatesSuccess()) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] OIDC token request failed: "+lTokenResponse.toErrorResponse().getErrorObject());
				redirectToLoginWithError(aRq, aRs, "sso_token_exchange_failed");
				return;
			}
			// OIDCTokenResponseParser yields an OIDCTokenResponse on success, which is what makes
			// this cast hold.
			OIDCTokens lOidcTokens=((OIDCTokenResponse)lTokenResponse.toSuccessResponse()).getOIDCTokens();
			JWT lIdToken=lOidcTokens.getIDToken();
			// Only the signing algorithms the provider lists for ID tokens are accepted. Keys come
			// from its JWKS URI with 5000 ms connect and read timeouts and a 51200-byte limit on
			// the downloaded key set, and the key source is built anew for each callback.
			JWSVerificationKeySelector lJwsVerificationKeySelector=new JWSVerificationKeySelector(new HashSet<JWSAlgorithm>(lProviderMetaData.getIDTokenJWSAlgs()), JWKSourceBuilder.create(lProviderMetaData.getJWKSetURI().toURL(), new DefaultResourceRetriever(5000, 5000, 51200, true, lSslSocketFactory)).build());
			// With no decryption key selector, only signed ID tokens can be validated.
			IDTokenValidator lIdTokenValidator=new IDTokenValidator(lExpectedIssuer, lClientId2, lJwsVerificationKeySelector, null);
			// validate throws on a bad signature, wrong issuer, audience other than this client
			// id, expiry or nonce mismatch, and the catch turns that into sso_unavailable; a null
			// expected nonce skips the nonce check, although every redirect stores one.
			IDTokenClaimsSet lExpectedIdTokenClaimsSet=lIdTokenValidator.validate(lIdToken, (lExpectedNonce!=null ? new Nonce(lExpectedNonce) : null));
			String lEmailAddress=lExpectedIdTokenClaimsSet.getStringClaim("email");
			if ((lEmailAddress==null) || (lEmailAddress.length()==0)) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] ID token has no email claim");
				redirectToLoginWithError(aRq, aRs, "sso_no_email_claim");
				return;
			}
			Object lEmailVerified=lExpectedIdTokenClaimsSet.getClaim("email_verified");
			// An absent email_verified claim is accepted. When present, its text form must be
			// "true" in any case, so Boolean.TRUE and "TRUE" pass while false or "no" fail with
			// the same code as a missing email.
			if ((lEmailVerified!=null) && (!"true".equalsIgnoreCase(lEmailVerified.toString()))) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] ID token email claim is not verified");
				redirectToLoginWithError(aRq, aRs, "sso_no_email_claim");
				return;
			}
			finishLogin(aRq, aRs, lHttpSession, lEmailAddress, lConnectorNb.intValue(), lIdToken);
		} catch (Exception lException) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] OIDC callback failed: "+lException);
			redirectToLoginWithError(aRq, aRs, "sso_unavailable");
		}
	}

	/**
	 * Runs only after a validated ID token. The user is found by email, or created when the
	 * connector allows self-registration, then must be enabled, belong to at least one team and
	 * pass the license check. Only after that is the session id rotated and filled. Later failures
	 * in team or rights setup invalidate the filled session before redirecting, so no partly
	 * set-up login is left behind.
	 */
	private void finishLogin(HttpServletRequest aRq, HttpServletResponse aRs, HttpSession aHttpSession, String aEmailAddress, int aConnectorNb, JWT aIdToken) throws IOException {
		System.out.println("- - - finishLogin");
		String lUserId=ServiceLocator.getSelectEngine().getUserIdByEmail(aEmailAddress);
		if ((lUserId==null) || (lUserId.length()==0)) {
			CSsoConfProperties lSsoConfProperties=AppContext.ssoPropsAlt;
			// The bounds are tested again because this method only receives a plain int, and
			// isSelfRegistrationEnabled is called only when the index is in range.
			boolean lSelfRegistrationEnabled=(lSsoConfProperties!=null)&&(aConnectorNb>=0)&&(aConnectorNb<lSsoConfProperties.nbConnectors)&&lSsoConfProperties.isSelfRegistrationEnabled(aConnectorNb);
			if (!lSelfRegistrationEnabled) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] no XStudio account matches SSO email "+aEmailAddress);
				redirectToLoginWithError(aRq, aRs, "no_matching_account");
				return;
			}
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] no XStudio account matches SSO email "+aEmailAddress+" - self-registration is enabled for connector "+aConnectorNb+", attempting just-in-time provisioning");
			// Index 0 is compared as the used count and index 1 as the limit, and a limit of 0 or
			// less skips the seat check. For example [10, 10] gives 10 < 11, so there is no seat;
			// [9, 10] gives 10 < 10, false, so provisioning goes on.
			int[] lLicenseUserNbArray=ConnectionRecovery.getUserLicenseLimits();
			if (lLicenseUserNbArray[1]>0) {
				if (lLicenseUserNbArray[1]<lLicenseUserNbArray[0]+1) {//no free seat left
					CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] cannot JIT-provision "+aEmailAddress+": no free seat left in the license");
					redirectToLoginWithError(aRq, aRs, "license_full");
					return;
				}
			}
			lUserId=provisionUserFromSso(aEmailAddress, aConnectorNb);
			if (lUserId==null) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] just-in-time provisioning failed for SSO email "+aEmailAddress);
				redirectToLoginWithError(aRq, aRs, "sso_provisioning_failed");
				return;
			}
			// lSsoConfProperties cannot be null here, because reaching this point required
			// lSelfRegistrationEnabled, which tested it.
			boolean lSelfRegistrationUserEnabled=lSsoConfProperties.isSelfRegistrationUserEnabled(aConnectorNb);
			// A user created disabled stops here with its own code, instead of reaching the
			// enabled check below and being reported as account_disabled.
			if (!lSelfRegistrationUserEnabled) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] JIT-provisioned user "+lUserId+" is pending admin approval");
				redirectToLoginWithError(aRq, aRs, "sso_pending_approval");
				return;
			}
		}
		// This check applies to matched and newly provisioned users alike; an empty status string
		// is the disabled case.
		if (ServiceLocator.getSelectEngine().getUserEnabledStatus(lUserId).length()==0) {//user is disabled
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] disabled user: "+lUserId);
			redirectToLoginWithError(aRq, aRs, "account_disabled");
			return;
		}
		// The first entry of this list is later used as the team for computing action rights,
		// which is why an empty list has to stop the login here.
		Vector lTeamIds=ServiceLocator.getSelectEngine().getUserTeamIds(lUserId);
		if (lTeamIds.size()==0) {//orphan user
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] orphan user: "+lUserId);
			redirectToLoginWithError(aRq, aRs, "orphan_user");
			return;
		}
		// checkLicense signals failure by returning a non-null value.
		if (AuthSessionUtils.checkLicense()!=null) {
			redirectToLoginWithError(aRq, aRs, "license_error"); //failed to check the license
			return;
		}
		String lUserName=ServiceLocator.getSelectEngine().getUserName(lUserId);
		// The container gives the existing session a new id and keeps its attributes, so
		// aHttpSession still refers to it; the id the browser carried before authentication is not
		// reused after it.
		aRq.changeSessionId();
		synchronized (aHttpSession) {//ensure that session attributes have been processed atomically 
			// Removing the flow attributes makes any repeat of this callback fail the state check
			// in handleCallback.
			aHttpSession.removeAttribute("oidc_code_verifier");
			aHttpSession.removeAttribute("oidc_state");
			aHttpSession.removeAttribute("oidc_nonce");
			aHttpSession.removeAttribute("oidc_connector_index");
			// The value is in seconds, so an authenticated session expires after 3600 seconds
			// without activity.
			aHttpSession.setMaxInactiveInterval(3600); // 1 hour
			aHttpSession.setAttribute("user_id", lUserId);
			aHttpSession.setAttribute("user_name", lUserName);
			aHttpSession.setAttribute("sso_session", Boolean.TRUE);
			aHttpSession.setAttribute("last_access_time", System.currentTimeMillis());
			// store the connector index and the id_token, so that logout can perform IdP-side sign-out if the provider supports it
			aHttpSession.setAttribute("sso_connector_index", aConnectorNb);
			// Kept as its serialized string so that handleLogout can parse it back with JWTParser
			// for the id_token_hint.
			aHttpSession.setAttribute("sso_id_token", aIdToken.serialize());
		}
		AuthSessionUtils.setUserLocalization(aHttpSession, lUserName, "");
		// storeTeamIds reports failure by returning a non-null value; the session just filled with
		// user_id is dropped so the browser is not left logged in.
		if (AuthSessionUtils.storeTeamIds(aHttpSession, lUserId, lTeamIds)!=null) {
			aHttpSession.invalidate();
			redirectToLoginWithError(aRq, aRs, "team_error");
			return;
		}
		// Rights are computed for the first team only, using the team id's string form.
		String lUserActionRights=AuthSessionUtils.getUserActionRights(aHttpSession, lUserId, ""+lTeamIds.get(0), true);
		if (ApiResponses.isFailure(lUserActionRights)) {
			aHttpSession.invalidate();
			redirectToLoginWithError(aRq, aRs, "rights_error");
			return;
		}
		// Preferences are optional: a null or blank value leaves lUserProperties null, and the two
		// engine setters below receive that null.
		String lPrefXml=ServiceLocator.getSelectEngine().getUserPreferences(lUserId);
		CUserPreferencesConfProperties lUserProperties=null;
		if (lPrefXml!=null) {
			lPrefXml=lPrefXml.trim();
			if (lPrefXml.length()>0) {
				lUserProperties=new CUserPreferencesConfProperties(lUserId, lPrefXml);
			}
		}
		AuthSessionUtils.setRequirementEnginesInSession(aHttpSession, lUserProperties);
		AuthSessionUtils.setBugtrackingEnginesInSession(aHttpSession, lUserProperties);
		CampaignSessionApi.getDefaultAgentResponse(aHttpSession);
		Calendar lCalendar=CCalendarUtils.getTimezonedInstance();
		// A change entry is recorded with the current time from the timezone-adjusted calendar,
		// with the user id in both id positions.
		ServiceLocator.getAttachmentManager().insertChange("12", lUserId, CCalendarUtils.calendarToString(lCalendar), lUserId, "125", "");
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] OIDC login succeeded for userId="+lUserId);
		try {
			// Each value is URL-encoded as UTF-8, so for example a user name "a b" travels as
			// "a+b". The declared encoding exception is caught here and answered with a 500
			// instead of a login redirect.
			aRs.sendRedirect(buildAppRootUri(aRq)+"?finishSsoAuthentication&userName="+URLEncoder.encode(lUserName, "UTF-8")+"&userId="+URLEncoder.encode(lUserId, "UTF-8")+"&userEmail="+URLEncoder.encode(aEmailAddress, "UTF-8"));
		} catch (Exception lException) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] couldn't build the post-login redirect: "+lException);
			aRs.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	private String provisionUserFromSso(String aEmailAddress, int aConnectorNb) {
		System.out.println("- - - provisionUserFromSso");
		CSsoConfProperties lSsoConfProperties=AppContext.ssoPropsAlt;
		String lUserName=aEmailAddress;
		String lNameFormat=lSsoConfProperties.getSelfRegistrationNameFormat(aConnectorNb);
		if ("Email prefix".equals(lNameFormat)) {
			int lAtIndex=aEmailAddress.indexOf('@');
			if (lAtIndex>0) {
				lUserName=aEmailAddress.substring(0, lAtIndex);
			}
		}
		// Matching is by user name, not by email, and any non-empty id aborts provisioning, so two
		// emails with the same prefix cannot both be provisioned under the prefix format.
		String lExistingUserId=ServiceLocator.getSelectEngine().getUserIdByName(lUserName);//last chance to avoid inserting a duplicate user
		if (lExistingUserId.length()>0) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ",
					"[delegate] JIT provisioning aborted: a user named "+lUserName+" already exists (id="+lExistingUserId+")");
			return null;
		}
		String lFolderId=lSsoConfProperties.getSelfRegistrationFolderId(aConnectorNb);
		// The configured position name is mapped to an id through the shared table; an unknown
		// name falls back to the fixed value "100".
		Object lPositionId=AppContext.titleNameIdHashtable.get(lSsoConfProperties.getSelfRegistrationPosition(aConnectorNb));
		String lPositionIdString=(lPositionId!=null ? (""+lPositionId) : "100"); // Fallback: position id 100
		// The configured location name is mapped the same way, and "US" is used when it is not
		// found.
		String lLocation=(String)AppContext.countryNameIdHashtable.get(lSsoConfProperties.getSelfRegistrationLocation(aConnectorNb));
		if (lLocation==null) {//Fallback: default location
			lLocation="US";
		}
		//profile id -> profile name, inverted below to look up the profile by name
		Hashtable<Integer, String> lTableProfile=ConnectionRecovery.parseIdNameHashtable(ServiceLocator.getSelectEngine().listProfiles());
		Hashtable<String, Integer> lTableIdProfile=new Hashtable<String, Integer>();
		// The map is inverted so the profile can be looked up by its configured name; if two
		// profiles share a name, whichever the Hashtable iterates last wins.
		for (Integer id: lTableProfile.keySet()) {
			lTableIdProfile.put(lTableProfile.get(id),id);
		}
		// An unknown profile name falls back to the fixed value "55".
		Integer lProfileId=lTableIdProfile.get(lSsoConfProperties.getSelfRegistrationProfile(aConnectorNb));
		String lProfileIdString=(lProfileId!=null ? (""+lProfileId) : "55"); // Fallback: profile id 55
		String lLanguage=CLocalizationUtils.languageToLocal(lSsoConfProperties.getSelfRegistrationLanguage(aConnectorNb));
		String lTeamId=lSsoConfProperties.getSelfRegistrationTeamId(aConnectorNb);
		String lEnabled=(lSsoConfProperties.isSelfRegistrationUserEnabled(aConnectorNb) ? "1" : "0"); //Enabled user=1
		// The password is never returned or sent anywhere, so the account gets a stored hash that
		// nobody knows. 32 random bytes in Base64 without padding give a 43-character string.
		SecureRandom lSecureRandom=new SecureRandom();
		byte[] lRandomBytes=new byte[32];//32-byte (256-bit) random password
		lSecureRandom.nextBytes(lRandomBytes);
		String lPassword=Base64.getEncoder().withoutPadding().encodeToString(lRandomBytes);
		PasswordHash lPasswordHash=new PasswordHash(lUserName, lPassword);
		// insertUser returns the new id, and a value of 0 or less is taken as failure, with
		// nothing further written.
		int lNewUserId=ServiceLocator.getAttachmentManager().insertUser(lFolderId, lUserName, lPasswordHash.toString(), lLanguage, aEmailAddress, lPositionIdString, lEnabled, lLocation, "0", "");
		if (lNewUserId<=0) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] JIT provisioning failed: could not insert a user for "+aEmailAddress);
			return null;
		}
		//aUserId, aProfileId, aTeamId
		int lRightId=ServiceLocator.getAttachmentManager().insertUserRole(""+lNewUserId, lProfileIdString, lTeamId);
		// A failed role insert is only logged; the user id is still returned and the caller
		// continues with it.
		if (lRightId<=0) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] JIT provisioning: user "+lNewUserId+" was created but role assignment failed");
		}
		// The cached user list is reloaded so that the new account shows up in it.
		AppContext.userList=ServiceLocator.getSelectEngine().getUserList();
		Calendar lCalendar=CCalendarUtils.getTimezonedInstance();
		ServiceLocator.getAttachmentManager().insertChange("12", ""+lNewUserId, CCalendarUtils.calendarToString(lCalendar), ""+lNewUserId, "1", ExportScope.describeItem((short) 12, lNewUserId)+" "+aEmailAddress);
		// The notification is sent after the user exists, and its subject and text depend on
		// whether the account was created enabled.
		notifyAdminOfJitUserCreation(aEmailAddress, lUserName, lNewUserId, lProfileIdString, lTeamId, lEnabled.equals("1"));
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] JIT-provisioned user id="+lNewUserId+" for SSO email "+aEmailAddress);
		return ""+lNewUserId;
	}

	/**
	 * Looks up the recipient address with getUserEmail for a fixed user id and only logs when
	 * there is none. Subject and HTML body describe the new account and whether it awaits
	 * approval. The mail is handed to a new thread so the login redirect does not wait for it, and
	 * errors in that thread never reach this method.
	 */
	private void notifyAdminOfJitUserCreation(final String aEmailAddress, final String aUserName, final int aNewUserId, final String aProfileId, final String aTeamId, final boolean aEnabled) {
		System.out.println("- - - notifyAdminOfJitUserCreation");
		String lAdminEmail=ServiceLocator.getSelectEngine().getUserEmail("10");
		if ((lAdminEmail==null) || (lAdminEmail.length()==0)) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[delegate] couldn't notify the admin of the JIT-provisioned user "+aNewUserId+": no admin email on file");
			return;
		}
		String lMailSubject="[Examplesoft] New user auto-created via SSO"+(aEnabled ? "" :" - approval needed");
		String lMailContent="A new user account was automatically created via SSO just-in-time provisioning.<br/><br/>"
				+"Username: "+aUserName+"<br/>"
				+"Email: "+aEmailAddress+"<br/>"
				+"User ID: "+aNewUserId+"<br/>"
				+"Profile id / Team id: "+aProfileId+" / "+aTeamId+"<br/><br/>"
				+(aEnabled ? "The account is enabled and the user has already logged in." : "The account is disabled pending your approval - enable it once reviewed so the user can log in.");
		//the mail is sent in the background
		new Thread(new AdminNotificationTask(this, lAdminEmail, lMailSubject, lMailContent)).start();
	}

	/**
	 * - Single sign-out point of this servlet.
	 * - Always invalidates the local session first, then, when the connector's OIDCProviderMetadata publishes an
	 *   end_session_endpoint, redirects the browser there with the stored id_token as hint and the application root
	 *   as post-logout redirect URI. Otherwise, or on any exception, redirects to the application root.
	 */
	private void handleLogout(HttpServletRequest aRq, HttpServletResponse aRs) throws IOException {
		System.out.println("- - - handleLogout");
		HttpSession lHttpSession=aRq.getSession(false);
		if (lHttpSession==null) {//already logged out -> back to the application root, nothing to tear down
			aRs.sendRedirect(buildAppRootUri(aRq));
			return;
		}
		// Both attributes are read before invalidate, because reading attributes from an
		// invalidated session throws IllegalStateException.
		Integer lConnectorNb=(Integer)lHttpSession.getAttribute("sso_connector_index");
		String lIdTokenHint=(String)lHttpSession.getAttribute("sso_id_token");
		try {
			lHttpSession.invalidate();//local session erasure happens whether or not the IdP is involved in logout
		} catch (Exception lException) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[logout] couldn't invalidate the session: "+lException);
		}
		// Sessions opened without this servlet's SSO login have no sso_connector_index, so they
		// end with a plain redirect to the application root.
		if ((lConnectorNb==null) || (AppContext.ssoPropsAlt==null) || (lConnectorNb<0) || (lConnectorNb>=AppContext.ssoPropsAlt.nbConnectors)) {//nothing left to tear down IdP-side
			aRs.sendRedirect(buildAppRootUri(aRq));
			return;
		}
		try {
			HTTPRequest.setDefaultSSLSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault());
			String lProviderIssuerUrl=AppContext.ssoPropsAlt.urlIdp[lConnectorNb.intValue()];
			OIDCProviderMetadata lProviderMetaData=OIDCProviderMetadata.resolve(new Issuer(lProviderIssuerUrl));
			URI lEndSessionEndpointUri=lProviderMetaData.getEndSessionEndpointURI();
			if (lEndSessionEndpointUri==null) {//local logout only
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[logout] connector #"+lConnectorNb+" has no end_session_endpoint, local logout only");
				aRs.sendRedirect(buildAppRootUri(aRq));
				return;
			}
			// Without a stored token the logout request is sent with no id_token_hint; a token
			// that fails to parse throws and falls back to the root redirect.
			JWT lIdToken=(lIdTokenHint!=null ? JWTParser.parse(lIdTokenHint) : null);
			LogoutRequest lLogoutRequest=new LogoutRequest(lEndSessionEndpointUri, lIdToken, new URI(buildAppRootUri(aRq)), null);//state: nothing to round-trip back, keep it null
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "{COMMON        }  ", "[logout] redirecting to the IdP end-session endpoint for connector #"+lConnectorNb);
			aRs.sendRedirect(lLogoutRequest.toURI().toString());//to the IdP, which comes back to buildAppRootUri(aRq)
		} catch (Exception lException) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "{COMMON        }  ", "[logout] couldn't build the IdP logout redirect: "+lException);
			aRs.sendRedirect(buildAppRootUri(aRq));
		}
	}

	/**
	 * - Picks client_secret_post when the provider supports it but not client_secret_basic, or when the issuer is
	 *   LinkedIn; otherwise client_secret_basic (Authorization: Basic header).
	 */
	private static ClientAuthentication buildClientAuthentication(OIDCProviderMetadata aProviderMetaData, Issuer aExpectedIssuer, ClientID aClientId, Secret aClientSecret) {
		List<ClientAuthenticationMethod> lAuthMethods=aProviderMetaData.getTokenEndpointAuthMethods();
		// For example, a method list of [post] selects post, [post, basic] selects basic, and a
		// null or empty list selects basic.
		boolean lUsePost=(lAuthMethods!=null)&&(lAuthMethods.contains(ClientAuthenticationMethod.CLIENT_SECRET_POST))&&(!lAuthMethods.contains(ClientAuthenticationMethod.CLIENT_SECRET_BASIC));
		String lIssuerUrl=(aExpectedIssuer!=null ? aExpectedIssuer.getValue() : null);
		if ((lIssuerUrl!=null)&&(lIssuerUrl.contains("linkedin.com"))) lUsePost=true;//LinkedIn: always client_secret_post
		if (lUsePost) {
			return new ClientSecretPost(aClientId, aClientSecret);
		}
		return new ClientSecretBasic(aClientId, aClientSecret);
	}

	/**
	 * - Returns true when the connector's provider metadata advertises S256 among its
	 *   code_challenge_methods_supported.
	 */
	private static boolean supportsPkce(OIDCProviderMetadata aProviderMetaData) {
		List<CodeChallengeMethod> lCodeChallengeMethods=aProviderMetaData.getCodeChallengeMethods();
		return ((lCodeChallengeMethods!=null) && (lCodeChallengeMethods.contains(CodeChallengeMethod.S256)));
	}

	/**
	 * - Builds the AuthorizationCodeGrant to use at the token endpoint.
	 * - When a code_verifier was stored at the beginning of this flow attempt (i.e. the connector advertised PKCE support), it is
	 *   added to the grant; otherwise a plain code exchange without code_verifier is done.
	 */
	private static AuthorizationGrant buildAuthorizationGrant(AuthorizationCode aAuthorizationCode, URI aCallbackUri, String aCodeVerifierValue) {
		// An empty stored value is treated like a missing one, giving a plain code grant.
		if ((aCodeVerifierValue!=null) && (aCodeVerifierValue.length()>0)) {
			return new AuthorizationCodeGrant(aAuthorizationCode, aCallbackUri, new CodeVerifier(aCodeVerifierValue));
		}
		return new AuthorizationCodeGrant(aAuthorizationCode, aCallbackUri);
	}

	/**
	 * - Extracts the SSO connector slot index (N) from a "<prefix>_<slotIndex>" value such as the force_client parameter,
	 *   using the last underscore.
	 * - Returns -1 when there is no valid index.
	 */
	public static int parseConnectorIndex(String aClientIdWithSuffix) {
		// Examples: "conn_2" gives 2, "a_b_3" gives 3 (last underscore), "conn_" and "conn" give
		// -1, "conn_x" and an overflowing "conn_99999999999" give -1 through the exception,
		// "conn_-1" gives -1 by the sign test, and "conn_+3" gives 3 since parseInt accepts a
		// leading plus.
		System.out.println("- - - parseConnectorIndex");
		if (aClientIdWithSuffix==null) return -1;
		int lUnderscoreIndex=aClientIdWithSuffix.lastIndexOf('_');
		if ((lUnderscoreIndex<0) || (lUnderscoreIndex==aClientIdWithSuffix.length()-1)) return -1;//no underscore / trailing underscore
		String lSuffix=aClientIdWithSuffix.substring(lUnderscoreIndex+1);
		try {
			int lConnectorNb=Integer.parseInt(lSuffix);
			return (lConnectorNb>=0 ? lConnectorNb : -1);
		} catch (NumberFormatException lNumberFormatException) {
			return -1;
		}
	}

	private void redirectToLoginWithError(HttpServletRequest aRq, HttpServletResponse aRs, String aErrorCode) throws IOException {
		System.out.println("- - - redirectToLoginWithError");
		// The error code is appended without URL-encoding; each caller in this class passes a
		// fixed token made of letters and underscores.
		aRs.sendRedirect(buildAppRootUri(aRq)+"?ssoError="+aErrorCode);
	}

	/**
	 * Used both in the authorization request and in the token request, so both must see the same
	 * base URI for the provider to accept the exchange.
	 */
	private URI buildDelegateUri(HttpServletRequest aRq) throws URISyntaxException {
		System.out.println("- - - buildDelegateUri");
		return new URI(buildBaseUri(aRq)+"/delegate");
	}

	/**
	 * The same address serves as the error target, the post-login target and the post-logout
	 * redirect URI.
	 */
	private String buildAppRootUri(HttpServletRequest aRq) {
		System.out.println("- - - buildAppRootUri");
		return buildBaseUri(aRq)+"/xstudio.web/index.html";
	}

	private String buildBaseUri(HttpServletRequest aRq) {
		System.out.println("- - - buildBaseUri");
		StringBuilder lBaseUri=new StringBuilder();
		lBaseUri.append(aRq.getScheme()).append("://").append(aRq.getServerName());
		int lServerPort=aRq.getServerPort();
		boolean lIsDefaultPort=("http".equals(aRq.getScheme())&&(lServerPort==80))||("https".equals(aRq.getScheme())&&(lServerPort==443));
		if (!lIsDefaultPort) {
			lBaseUri.append(":").append(lServerPort);
		}
		lBaseUri.append(aRq.getContextPath());//"context" of the application which is processing the request (can be empty on the root context)
		return lBaseUri.toString();
	}
}
