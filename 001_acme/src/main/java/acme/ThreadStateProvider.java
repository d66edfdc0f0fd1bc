package acme;

import com.zenrano.xcommon.thread.CThreadState;

/**
 * Implemented by threads whose progress other code needs to query.
 */
public interface ThreadStateProvider
{
  /**
   * Returns the current state of an implementing thread.
   *
   * @return CThreadState the state of the thread.
   */
  CThreadState getThreadState();
}
