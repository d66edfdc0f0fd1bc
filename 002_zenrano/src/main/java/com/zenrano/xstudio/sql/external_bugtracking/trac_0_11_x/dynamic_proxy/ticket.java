package com.zenrano.xstudio.sql.external_bugtracking.trac_0_11_x.dynamic_proxy;

import java.util.Vector;

/** The Trac XML-RPC "ticket" namespace. */
public interface ticket
{
	Vector query(String query);

	Vector get(int id);
}
