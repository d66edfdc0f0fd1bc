/*
 * Marker interface that extends IConstantsLog and adds no members.
 */
package acme;

import com.zenrano.xcommon.IConstantsLog;

public interface LogConstantsExt extends IConstantsLog {
}
