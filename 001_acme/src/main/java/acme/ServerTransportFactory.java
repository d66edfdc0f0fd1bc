/*
 * Makes the XML-RPC client get a new CapturingHttpTransport on each getTransport call, built from
 * this factory and the owning BugzillaEngine's client.
 */
package acme;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;

class ServerTransportFactory extends XmlRpcSunHttpTransportFactory {
	final BugzillaEngine owner;
	ServerTransportFactory(final BugzillaEngine owner, final XmlRpcClient pClient) {
		super(pClient);
		this.owner = owner;
	}

	public XmlRpcTransport getTransport() {
		return(new CapturingHttpTransport(this, owner.client));
	}
}
