/*
 * Marker interface that adds nothing to the IConstantsLog it extends.
 */
package acme;

import com.zenrano.xcommon.IConstantsLog;

public abstract interface LogConstants2
  extends IConstantsLog
{}
