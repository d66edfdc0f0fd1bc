/*
 * Per-request processor lookup for the sub-agent server: every request, whatever its method, is
 * served by the owner's shared subAgent object, so state kept in it persists between calls.
 */
package com.zenrano.xstudio_agent.gui.xml_rpc;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;

class SubAgentRequestProcessorFactory implements RequestProcessorFactoryFactory.RequestProcessorFactory
// ====================================================================
{
   final SubAgentRequestFactoryFactory owner;

   SubAgentRequestProcessorFactory(SubAgentRequestFactoryFactory pOwner)
   //========================================
   {
      owner = pOwner;
   }

   public Object getRequestProcessor(XmlRpcRequest pRequest)
   // ===========================
   {
      return owner.subAgent;
   }
}
