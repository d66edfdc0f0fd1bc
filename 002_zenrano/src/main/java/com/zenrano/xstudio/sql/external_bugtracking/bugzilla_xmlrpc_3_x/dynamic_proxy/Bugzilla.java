package com.zenrano.xstudio.sql.external_bugtracking.bugzilla_xmlrpc_3_x.dynamic_proxy;

import java.util.HashMap;

/** The Bugzilla XML-RPC "Bugzilla" service. */
public interface Bugzilla
{
	HashMap version();
}
