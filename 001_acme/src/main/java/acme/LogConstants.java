package acme;

import com.zenrano.xcommon.IConstantsLog;

/**
 * Log constants
 */
public interface LogConstants extends IConstantsLog { }
