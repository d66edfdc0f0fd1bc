/*
 * Holds the inputs of a statistics update (a node list, a shared map and an id vector) together
 * with a thread state. start runs a StatisticsUpdateWorker that receives this object, and stop
 * cancels that worker.
 */
package acme;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.thread.CThreadState;
import com.zenrano.xcommon.thread.IConstantsThread;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.HashMap;
import java.util.Vector;

import javax.swing.SwingWorker;

import org.w3c.dom.NodeList;

public class StatisticsThread extends CThread implements
    ReportExportable, ShortSamples, IConstantsThread
{
  private SwingWorker worker;
  
  //Current state
  public CThreadState state;
  
  private final NodeList nodes;
  
  final HashMap cache;
    
  final Vector ids;
    
  public StatisticsThread(CThreadState state,NodeList nodes,HashMap cache,Vector ids)
  {
    this.nodes=nodes;
    this.cache=cache;
    this.ids=ids;
    
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[thread stats  ]  ","constructing statistics thread...");
    
    // message comes from CThread and carries the current progress text, which start replaces.
    message="constructing thread...";
    
    this.state = state;
  }
  
  @Override
  public void stop()
  {
    // Only valid after start has created the worker.
    worker.cancel(true);
  }
    
  @Override
  public void start()
  {
    CTraceUtils.trace((short)3,AppContext.logLevel,true,"[thread stats  ]  ","initiating update...");
    
    message="initiating update...";
    
    worker = new StatisticsUpdateWorker(this);
    
    worker.execute();
  }
  
}
