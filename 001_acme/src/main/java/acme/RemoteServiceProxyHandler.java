/*
 * Handles every call made on a service proxy by sending it as a remote call named after the
 * service class and method. The result is converted to the method's return type.
 */
package acme;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class RemoteServiceProxyHandler implements InvocationHandler
{
    final Class serviceClass;
    final XmlRpcProxyFactory context;

    RemoteServiceProxyHandler(XmlRpcProxyFactory context, Class serviceClass)
    {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // Object methods are answered on the proxy side only in local mode. equals is identity,
        // and the rest run on this handler.
        if (context.isLocal() && method.getDeclaringClass().equals(Object.class))
        {
            if (method.getName().equals("equals"))
            {
                return proxy == args[0];
            }
            return method.invoke(this, args);
        }
        // For acme.Foo$Bar and method doX, this strips "acme." and turns "$" into ".", giving
        // "Foo.Bar.doX".
        String className = serviceClass.getName().replaceFirst(serviceClass.getPackage().getName() + ".", "").replace("$", ".");
        String methodName = className + "." + method.getName();
        // Return value for toString() method also returned by
        // XmlRpcClient.execute below. Maybe we just need
        // to return methodName?
        Object result = context.client.execute(methodName, args);
        
        return context.typeConverterFactory.getTypeConverter(method.getReturnType()).convert(result);
    }

}
