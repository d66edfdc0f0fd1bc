/*
 * Short codes for two separate states, a freeze status and a signature verification status; each
 * set starts at 0, so equal numbers across sets mean different things.
 */
package com.zenrano.xstudio;

import com.zenrano.xcommon.IConstants;

public class IStudioConstantsSignature implements IConstants {
	// freezing mode
	public static final short FREEZE_STATUS_NORMAL = 0;
	public static final short FREEZE_STATUS_FROZEN = 1;
	public static final short FREEZE_STATUS_SIGNED = 2;

	// signature status
	public static final short SIGNATURE_STATUS_NOT_VERIFIED = 0;
	public static final short SIGNATURE_STATUS_VERIFIED_OK = 1;
	public static final short SIGNATURE_STATUS_VERIFIED_KO = 2;
}
