package com.zenrano.xcommon.utils.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name (used with CYesTrustManager).
 */
public class CYesHostnameVerifier implements HostnameVerifier
{
	@Override
	public boolean verify(String hostname, SSLSession session)
	{
		return true;
	}
}
