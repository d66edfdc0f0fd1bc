package com.zenrano.xstudio.sql.external_bugtracking.bugzilla_xmlrpc_3_x.dynamic_proxy;

import java.util.HashMap;
import java.util.Hashtable;

/** The Bugzilla XML-RPC "Product" service. */
public interface Product
{
	/**
	 * Takes no arguments, whereas get sends a parameter table; both return the answer as a map.
	 */
	HashMap get_accessible_products();

	HashMap get(Hashtable params);
}
