package com.zenrano.xcommon;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/** Opens and connects a URL connection in its own thread so that the caller can give up after a timeout. */
public class CThreadOpenConnection extends Thread
{
	private final URL url;
	private final int connectTimeout;
	private final int readTimeout;
	private volatile URLConnection connection = null;

	public CThreadOpenConnection(URL url, int connectTimeout, int readTimeout)
	{
		this.url = url;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	@Override
	public void run()
	{
		try
		{
			URLConnection urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.connect();
			connection = urlConnection;
		}
		catch (IOException e)
		{
			System.err.println("couldn't open " + url + ": " + e.getMessage());
		}
	}

	/** The connected connection, or null while (or if) it is not connected. */
	public URLConnection getConnection()	{return(this.connection);}
}
