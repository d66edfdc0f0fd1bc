package com.zenrano.xstudio_agent.gui.xml_rpc;

import com.zenrano.xlauncher.proxy.IRemoteSubAgent;

import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;

/**
 * Supplies the Apache XML-RPC mapping with one processor factory that always hands out the single
 * CRemoteSubAgent given to the constructor, whatever handler class is asked for.
 */
public class SubAgentRequestFactoryFactory implements
RequestProcessorFactoryFactory
// ===========================================================
{
   private final RequestProcessorFactory processorFactory;
   final IRemoteSubAgent subAgent;
   final XmlRpcServerStarter server;
   public SubAgentRequestFactoryFactory(XmlRpcServerStarter server, IRemoteSubAgent subAgent)
   //========================================================================
   {
      this.server = server;
      // The processor factory is built before subAgent is assigned. This works because it reads
      // owner.subAgent only when a request arrives.
      this.processorFactory = new SubAgentRequestProcessorFactory(this);
      this.subAgent = subAgent;
   }
   public RequestProcessorFactory getRequestProcessorFactory(Class pClass)
   // =======================================================================
   {
      return processorFactory;
   }
}
