/*
 * Extends the Apache XML-RPC Sun HTTP transport so that the URLConnection opened for a request is
 * kept in a field, next to the factory that created this transport; header setup is passed
 * straight to the superclass.
 */
package acme;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

class CapturingHttpTransport extends XmlRpcSunHttpTransport {

	private URLConnection connection;

	final ServerTransportFactory owner;

	CapturingHttpTransport(final ServerTransportFactory factory, final XmlRpcClient pClient) {
		super(pClient);
		owner = factory;
	}

	@Override
	protected URLConnection newURLConnection(final URL pURL) throws IOException {
		// Each new request replaces the stored connection, so the field holds only the most recent
		// one.
		connection = super.newURLConnection(pURL);
		return connection;
	}

	@Override
	protected void initHttpHeaders(final XmlRpcRequest pRequest) throws XmlRpcClientException {
		super.initHttpHeaders(pRequest);
	}

	// Intentionally leaves the connection open.
	protected void close() {
	}


}
