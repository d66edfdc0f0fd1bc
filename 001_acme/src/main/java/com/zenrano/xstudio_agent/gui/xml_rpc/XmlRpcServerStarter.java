/*
 * Builds and starts the sub-agent's XML-RPC web server on the port in GlobalSettings.count. Calls
 * under the IRemoteSubAgent interface name are routed through SubAgentRequestFactoryFactory to one
 * shared CRemoteSubAgent. Extensions are enabled so serialized Java values can arrive as
 * arguments, and a custom type factory replaces the parser for those values with one that applies
 * a class filter before deserializing. Errors during setup or startup are printed and logged, not
 * rethrown.
 */
package com.zenrano.xstudio_agent.gui.xml_rpc;

import acme.GlobalSettings;
import acme.AppContext;
import acme.LauncherContract;

import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xlauncher.proxy.IRemoteSubAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.ByteArrayParser;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

public class XmlRpcServerStarter implements LauncherContract, IConstantsThread
//===========================================================
{

   /**
    * Starts XML-RPC server.
    */
   public void startServer()
   //=======================
   {
      final PropertyHandlerMapping mapping;
      final WebServer server;
      final XmlRpcServer xmlRpcServer;

      server = new WebServer(GlobalSettings.count);
      xmlRpcServer = server.getXmlRpcServer();
      log("XML-RPC Server created");

      mapping = new PropertyHandlerMapping();
      try
      {
         // One instance is created here and served to every request by the factory chain, so the
         // class passed to addHandler below is used for method lookup, not instantiated per call.
         CRemoteSubAgent subAgent = new CRemoteSubAgent();
         mapping.setRequestProcessorFactoryFactory(new SubAgentRequestFactoryFactory(this, subAgent));
         mapping.setVoidMethodEnabled(true);

         // Methods are exposed under the interface's fully qualified name, so a client calls that
         // name followed by ".initialize", ".run" and so on.
         mapping.addHandler(IRemoteSubAgent.class.getName(), CRemoteSubAgent.class);
      }
      catch (XmlRpcException e)
      {
         // On a mapping error the stack trace is printed and the server is still configured and
         // started below.
         e.printStackTrace();
      }

      xmlRpcServer.setHandlerMapping(mapping);
      xmlRpcServer.setTypeFactory(new TypeFactoryImpl(xmlRpcServer)
      {
         public TypeParser getParser(XmlRpcStreamConfig pConfig, NamespaceContextImpl pContext, String pURI, String pLocalName)
         {
            // Only values tagged as serializable in the XML-RPC extensions namespace get the
            // filtered parser; all other types fall through to the default parsers.
            if (XmlRpcWriter.EXTENSIONS_URI.equals(pURI) && SerializableSerializer.SERIALIZABLE_TAG.equals(pLocalName))
            {
               // only the test attributes and testcase parameters (and their values) the proxy launcher sends
               return new ByteArrayParser()
               {
                  public Object getResult() throws XmlRpcException
                  {
                     try
                     {
                        ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream((byte[])super.getResult()));
                        // The filter accepts the listed classes and ends with !*, so a stream
                        // naming any other class is rejected. readObject then throws an
                        // IOException, which is reported below as an XmlRpcException.
                        stream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                              "com.zenrano.xcommon.type.CTestcaseParam;com.zenrano.xcommon.type.CTestAttribute;java.lang.Boolean;java.lang.Integer;java.lang.Number;!*"));
                        return stream.readObject();
                     }
                     catch (IOException | ClassNotFoundException e)
                     {
                        throw new XmlRpcException("Failed to read the serialized value: " + e.getMessage(), e);
                     }
                  }
               };
            }
            return super.getParser(pConfig, pContext, pURI, pLocalName);
         }
      });
      XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl)xmlRpcServer.getConfig();
      // Extensions must be on for the serializable tag to be accepted at all, and CRemoteSubAgent
      // receives its attributes and parameters as serialized objects.
      serverConfig.setEnabledForExtensions(true);
      serverConfig.setContentLengthOptional(false);

      try
      {
         server.start();
         log("XML-RPC Server started and listening on port " + GlobalSettings.count + "...");
         
      }
      catch (IOException e)
      {
         // A failed start, such as a port already in use, is only logged; startServer returns
         // normally with no server listening.
         e.printStackTrace();
         log("Cannot start the server on port " + GlobalSettings.count + "!");
         log("Refer to the traces for more details (probably the port " + GlobalSettings.count + " is already in use)");
      }

   }

   /**
    * Same routing as CRemoteSubAgent.log: messages go to the data service when
    * GlobalSettings.enabled is unset and to the console trace otherwise.
    */
   private void log(final String message)
   //====================================
   {
      if(!GlobalSettings.enabled)
      {
         GlobalSettings.dataService.displayMessage(message);
      }
      else
      {
         CTraceUtils.trace((short)3, AppContext.logLevel, true, "[thread utils  ]  ", message);
      }
   }

}
