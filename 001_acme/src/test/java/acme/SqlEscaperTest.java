/*
 * Checks string builders of SqlEscaper and SqlFilterBuilder; tests set AppContext.databaseType
 * themselves because escaping depends on it.
 */
package acme;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class SqlEscaperTest
{
	@Test
	void quotesAndBackslashesAreEscapedForMariaDb()
	{
		// Type 4 doubles single quotes and also backslashes, and null gives an empty string; type
		// 2 doubles quotes only.
		AppContext.databaseType = 4;
		assertEquals("it''s a \\\\ path", SqlEscaper.escape("it's a \\ path"));
		assertEquals("", SqlEscaper.escape(null));
		AppContext.databaseType = 2;
		assertEquals("it''s a \\ path", SqlEscaper.escape("it's a \\ path"));
	}

	@Test
	void loopStatementHasOneRowPerSubEntry()
	{
		Hashtable attributes = new Hashtable();
		Hashtable ofTest = new Hashtable();
		ofTest.put(5, "1");
		attributes.put(3, ofTest);
		Vector<String> queries = SqlEscaper.buildLoopStatement("INSERT INTO t VALUES #LOOP_START#(#s#, #test_id#, #a#, #v#)#LOOP_STOP#",
				"#s#", "9", "#test_id#", "#a#", "#v#", attributes, ",");
		assertEquals("[INSERT INTO t VALUES (9, 3, 5, 1)]", queries.toString());
	}

	@Test
	void revisionConditionJoinsTheTagTable()
	{
		assertEquals(" AND table_spec.specification_id=table_spec_data.specification_id AND table_spec_data.data_id=table_spec_data_tag.data_id"
				+ " AND table_spec_data_tag.tag_id=10", SqlEscaper.specificationRevisionCondition("10"));
		assertEquals(" AND table_req_test.link_id=table_req_test_tag.link_id AND table_req_test_tag.tag_id=10",
				SqlEscaper.getCurrentTestLinkCondition(10));
	}

	@Test
	void aDateFilterBetweenOneDateIsBuilt()
	{
		AppContext.databaseType = 4;
		Vector filters = new Vector();
		// A BETWEEN filter given a single date uses it as both bounds.
		filters.add(new com.zenrano.xcommon.type.descriptor.CCustomFieldIdTypeOperatorAndValueDescriptor(3, (short) 6, "BETWEEN", "2025-01-01"));
		StringBuffer sql = new StringBuffer();
		SqlFilterBuilder.appendCustomFieldFilter(sql, filters, (short) 6, "test");
		assertTrue(sql.toString().contains("value BETWEEN '2025-01-01' AND '2025-01-01'"), sql.toString());
	}
}
