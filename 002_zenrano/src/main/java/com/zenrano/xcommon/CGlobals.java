/*
 * Keeps one static Vector of the nine plugin name constants from IConstants, in a fixed order,
 * shared by every user of the class.
 */
package com.zenrano.xcommon;

import java.util.Arrays;
import java.util.Vector;

public class CGlobals implements IConstants
{
	/** The known plugin (licence record) names. */
	public static Vector<String> pluginNameVector = new Vector<String>(Arrays.asList(PLUGIN_NAME_ZENRANO_ALM, PLUGIN_NAME_ZENRANO_REG, PLUGIN_NAME_ZENRANO_DOC,
			PLUGIN_NAME_ZENRANO_SSO, PLUGIN_NAME_NO_AD, PLUGIN_NAME_SUPPORT_SILVER, PLUGIN_NAME_SUPPORT_GOLD, PLUGIN_NAME_SUPPORT_PLATINUM, PLUGIN_NAME_QALMED));
}
