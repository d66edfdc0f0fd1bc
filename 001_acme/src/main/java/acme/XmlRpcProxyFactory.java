/*
 * Wraps one XmlRpcClient. newInstance returns a dynamic proxy for a single interface, whose calls
 * go to a RemoteServiceProxyHandler.
 */
package acme;

import java.lang.reflect.Proxy;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeConverterFactory;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;

/**
 * Makes proxies of interfaces whose calls go to the XML-RPC server as "ClassName.method".
 */
public class XmlRpcProxyFactory
{
	final XmlRpcClient client;
	final TypeConverterFactory typeConverterFactory = new TypeConverterFactoryImpl();

	public XmlRpcProxyFactory(XmlRpcClient client)
	{
		this.client = client;
	}

	boolean isLocal()
	{
		return false;
	}

	public Object newInstance(Class serviceClass)
	{
		// The proxy implements only serviceClass, uses that interface's class loader, and hands
		// its handler this factory together with the interface.
		return Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class[] { serviceClass }, new RemoteServiceProxyHandler(this, serviceClass));
	}
}
