package acme;

/**
 * An item of the database seen from outside: its type code, id and name. The static members give
 * per type code its table, id column, label and id prefix (3 folder, 4 requirement,
 * 5 specification, 6 test, 7 testcase, 8 campaign, 9 campaign session, 10 defect, 11 SUT,
 * 25 schedule, 35 exploratory session, 37 asset).
 */
public class ExportScope
{
	private static final short[] TYPES = {3, 4, 5, 6, 7, 8, 9, 10, 11, 25, 35, 37};
	private static final String[] TABLES = {"table_folder", "table_req_int", "table_spec", "table_test", "table_case", "table_camp",
			"table_sess", "table_def_int", "table_sut", "table_sch", "table_expl", "table_asset"};
	private static final String[] ID_COLUMNS = {"folder_id", "requirement_id", "specification_id", "test_id", "testcase_id",
			"campaign_id", "campaign_session_id", "defect_id", "sut_id", "schedule_id", "expl_id", "asset_id"};
	private static final String[] LABELS = {"Folder", "Requirement", "Specification", "Test", "Testcase", "Campaign",
			"Campaign session", "Defect", "SUT", "Schedule", "Exploratory session", "Asset"};
	private static final String[] PREFIXES = {"F", "R", "SP", "T", "TC", "C", "CS", "D", "S", "SC", "E", "A"};
	/** the node type of the type in the JSON trees */
	private static final String[] CODES = {"fl", "r", "s", "t", "tc", "c", "cs", "d", "su", "sc", "es", "a"};
	/** tables with attachments and the prefix of their attachment files on the SMB share */
	private static final String[] ATTACHMENT_TABLES = {"table_asset", "table_camp", "table_case", "table_category", "table_company",
			"table_def_int", "table_exec", "table_expl", "table_folder", "table_project", "table_req_int", "table_sess", "table_spec",
			"table_sprint", "table_sut", "table_task", "table_test"};
	private static final String[] ATTACHMENT_PREFIXES = {"A_", "C_", "TC_", "CT_", "CM_", "D_", "TCE_", "ES_", "FL_", "PR_", "R_", "CS_",
			"S_", "SP_", "SU_", "TA_", "T_"};

	public short type;
	public int id;
	public String name;
	public int level;

	public ExportScope(short type, int id, String name)
	{
		this(type, id, name, 0);
	}

	public ExportScope(short type, int id, String name, int level)
	{
		this.type = type;
		this.id = id;
		this.name = name;
		this.level = level;
	}

	/** a node of a tree that is not a database item (client trees), named by its text */
	public ExportScope(short type, String text)
	{
		this(type, -1, text);
	}

	public ExportScope(short type)
	{
		this(type, "");
	}

	public void setText(String text)
	{
		this.name = text;
	}

	public ExportScope copy()
	{
		return new ExportScope(type, id, name, level);
	}

	private static int indexOf(short type)
	{
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i] == type)
				return i;
		return -1;
	}

	private static String of(String[] values, short type, String unknown)
	{
		int i = indexOf(type);
		return i < 0 ? unknown : values[i];
	}

	/** the table of the type, e.g. "table_folder" */
	public static String getTypeName(short type)
	{
		return of(TABLES, type, null);
	}

	/** the id column of the type's table, e.g. "folder_id" */
	public static String getObjectTypeName(short type)
	{
		return of(ID_COLUMNS, type, null);
	}

	public static short getTypeFromTableName(String table)
	{
		for (int i = 0; i < TABLES.length; i++)
			if (TABLES[i].equals(table))
				return TYPES[i];
		return -1;
	}

	public static String getIdPrefix(short type)
	{
		return of(PREFIXES, type, "");
	}

	/** the type whose id prefix this is, null when none */
	public static Short lookupScope(String prefix)
	{
		for (int i = 0; i < PREFIXES.length; i++)
			if (PREFIXES[i].equals(prefix))
				return TYPES[i];
		return null;
	}

	public static short parseType(String type)
	{
		return Short.parseShort(type.trim());
	}

	/** the id as shown to users, e.g. "R12" */
	public static String formatId(short type, int id)
	{
		return getIdPrefix(type) + id;
	}

	/** the item as named in traces and history, e.g. "Requirement R12" */
	public static String describeItem(short type, int id)
	{
		return of(LABELS, type, "Item") + " " + formatId(type, id);
	}

	public static String describeItem(short type, String id)
	{
		return of(LABELS, type, "Item") + " " + getIdPrefix(type) + id;
	}

	public static String getActionLabel(short type)
	{
		return of(LABELS, type, "Item");
	}

	public static String typeCode(short type)
	{
		return of(CODES, type, "");
	}

	/** the prefix of the attachment files of a table on the SMB share, e.g. "R_" for table_req_int */
	public static String attachmentFolder(String table)
	{
		for (int i = 0; i < ATTACHMENT_TABLES.length; i++)
			if (ATTACHMENT_TABLES[i].equals(table))
				return ATTACHMENT_PREFIXES[i];
		return "";
	}
}
