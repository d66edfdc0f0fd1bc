/*
 * Moves attachment payloads for nine module types into separate, revisioned content tables and
 * adds a lock column to each attachment table. For each type name, `apply` substitutes the name
 * for `#type#` in eight SQL templates. It runs them in a fixed order: create the content table,
 * copy the existing data into it, drop the old data, date and size columns, then add `locked_by`
 * with its index and foreign key. The copy must run before the drops, because the drops remove the
 * columns it reads.
 */
package com.zenrano.xstudio.patch;

import acme.AppContext;
import acme.ReportExportable;
import acme.ServiceLocator;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

public class CPatch_20_21 implements ReportExportable
{
	/**
	 * Because `attachment_id` references `table_#type#_attachment`, that table must already exist.
	 * Its cascade deletes content rows together with their attachment.
	 */
	public static final String _20_21_CREATE_ATTACHEMENT_CONTENT = "CREATE TABLE table_#type#_attachment_content (" +
		"   content_id INTEGER UNSIGNED NOT NULL AUTO_INCREMENT," +
		"   attachment_id INTEGER UNSIGNED NOT NULL," +
		"   attachment_data LONGBLOB NOT NULL," +
		"   date_submitted DATETIME NULL," +
		"   size INTEGER UNSIGNED NOT NULL," +
		"   author_id INTEGER UNSIGNED NOT NULL," +
		"   revision INTEGER UNSIGNED NOT NULL DEFAULT 1," +
		"   PRIMARY KEY(content_id)," +
		"   INDEX #type#_content_FKIndex1(attachment_id)," +
		"   FOREIGN KEY(attachment_id)" +
		"     REFERENCES table_#type#_attachment(attachment_id)" +
		"       ON DELETE CASCADE" +
		"       ON UPDATE NO ACTION," +
		"   INDEX #type#_content_FKIndex2(author_id)," +
		"   FOREIGN KEY(author_id)" +
		"     REFERENCES table_user(user_id)" +
		"       ON DELETE CASCADE" +
		"       ON UPDATE NO ACTION" +
		" ) ENGINE=InnoDB;";

	/**
	 * Each existing attachment yields exactly one content row. Its `date_added` becomes
	 * `date_submitted`, its author is the literal '10' and its revision is '1'.
	 */
	public static final String _20_21_INSERT_ATTACHEMENT_CONTENTS = "INSERT INTO table_#type#_attachment_content (attachment_id, attachment_data, date_submitted, size, author_id, revision) SELECT attachment_id, attachment_data, date_added, size, '10', '1' FROM table_#type#_attachment;";
	public static final String _20_21_DROP_FIELD_ATTACHMENT_DATA = "ALTER TABLE table_#type#_attachment DROP attachment_data;";
	public static final String _20_21_DROP_FIELD_DATE_ADDED      = "ALTER TABLE table_#type#_attachment DROP date_added;";
	public static final String _20_21_DROP_FIELD_SIZE            = "ALTER TABLE table_#type#_attachment DROP size;";
	public static final String _20_21_ADD_FIELD_LOCKEDBY         = "ALTER TABLE table_#type#_attachment ADD locked_by INTEGER UNSIGNED DEFAULT NULL;";
	public static final String _20_21_ADD_INDEX_LOCKEDBY         = "ALTER TABLE table_#type#_attachment ADD INDEX #type#_attachment_lockedby_FKIndex(locked_by);";
	/**
	 * Deleting the referenced user clears `locked_by` to NULL rather than deleting the attachment.
	 */
	public static final String _20_21_ADD_FOREIGNKEY_LOCKEDBY    = "ALTER TABLE table_#type#_attachment ADD FOREIGN KEY(locked_by)" +
	  "   REFERENCES table_user(user_id)" +
	  "     ON DELETE SET NULL" +
	  "     ON UPDATE NO ACTION;";

	/**
	 * No progress is reported, so the thread is not kept.
	 */
	public void setThread(CThread thread)
	{
		// ignore thread
	}

	public int apply()
	{
		CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "applying DB patch 20-21...");
		int ret = 0;

		String[] sModuleTables = new String[] {
			"campaign_session",
			"category",
			"defect",
			"folder",
			"requirement",
			"specification",
			"test",
			"testcase",
			"testcase_exec",
		};

		// For example, with type "defect" the first statement creates
		// `table_defect_attachment_content`, referencing `table_defect_attachment`.
		for (int i=0; i<sModuleTables.length; i++)
		{
			String sType = sModuleTables[i];
			String sQuery = _20_21_CREATE_ATTACHEMENT_CONTENT.replaceAll("#type#", sType);
			// A negative result is returned at once, skipping the remaining statements of this
			// type and all later types.
			if ((ret = ServiceLocator.getSelectEngine().executeQuery((short)2, sQuery, null)) < 0)
				return ret;

			sQuery = _20_21_INSERT_ATTACHEMENT_CONTENTS.replaceAll("#type#", sType);
			if ((ret = ServiceLocator.getSelectEngine().executeQuery((short)2, sQuery, null)) < 0)
				return ret;

			sQuery = _20_21_DROP_FIELD_ATTACHMENT_DATA.replaceAll("#type#", sType);
			if ((ret = ServiceLocator.getSelectEngine().executeQuery((short)3, sQuery, null)) < 0)
				return ret;

			sQuery = _20_21_DROP_FIELD_DATE_ADDED.replaceAll("#type#", sType);
			if ((ret = ServiceLocator.getSelectEngine().executeQuery((short)3, sQuery, null)) < 0)
				return ret;

			sQuery = _20_21_DROP_FIELD_SIZE.replaceAll("#type#", sType);
			if ((ret = ServiceLocator.getSelectEngine().executeQuery((short)3, sQuery, null)) < 0)
				return ret;

			sQuery = _20_21_ADD_FIELD_LOCKEDBY.replaceAll("#type#", sType);
			if ((ret = ServiceLocator.getSelectEngine().executeQuery((short)3, sQuery, null)) < 0)
				return ret;

			sQuery = _20_21_ADD_INDEX_LOCKEDBY.replaceAll("#type#", sType);
			if ((ret = ServiceLocator.getSelectEngine().executeQuery((short)3, sQuery, null)) < 0)
				return ret;

			sQuery = _20_21_ADD_FOREIGNKEY_LOCKEDBY.replaceAll("#type#", sType);
			if ((ret = ServiceLocator.getSelectEngine().executeQuery((short)3, sQuery, null)) < 0)
				return ret;
		}
		// After all 72 statements (nine types times eight) succeed, this is the non-negative
		// result of the last foreign-key statement, not necessarily 0.
		return ret;
	}
}
