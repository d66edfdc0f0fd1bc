/*
 * A background worker that builds and starts one kind of agent server, picked by
 * GlobalSettings.mode, and traces each stage at level 3. construct does all the work and returns
 * null, and finished is empty, so no result reaches the caller once the pool is running.
 */
package acme;

import com.zenrano.xcommon.thread.COldSwingWorker;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xstudio_agent.gui.standard.StandardServerStarter;
import com.zenrano.xstudio_agent.gui.xml_rpc.XmlRpcServerStarter;

class AgentPoolWorker extends COldSwingWorker
{
    final AgentManager owner;

    AgentPoolWorker( AgentManager owner )
    {
        this.owner = owner;
    }

    @Override
    public Object construct()
    {
        // Mode 1 starts the standard pool and mode 2 the XML-RPC pool. Any other value matches no
        // case, so nothing is started or logged.
        switch( GlobalSettings.mode )
        {
            case 1:
            {
                CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[main          ]  ", "creating standard agent pool..." );
                StandardServerStarter s = new StandardServerStarter();
                CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[main          ]  ", "standard pool created" );
                // Construction is traced before startServer runs. A log that shows "created" but
                // never "started" therefore points at the start call.
                s.startServer();
                CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[main          ]  ", "standard pool started" );
                break;
            }

            case 2:
            {
                CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[main          ]  ", "creating XML-RPC agent pool..." );
                XmlRpcServerStarter s = new XmlRpcServerStarter();
                CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[main          ]  ", "XML-RPC pool created" );
                s.startServer();
                CTraceUtils.trace( (short) 3, AppContext.logLevel, true, "[main          ]  ", "XML-RPC pool started" );
                break;
            }

        }
        return null;
    }

    @Override
    public void finished()
    {
    }
}
