package acme;

/**
 * Builds the names of copied or imported items: the first name that no other row of the same
 * parent holds, "name", then "name (2)", "name (3)" … Callers crop the name to 113 characters,
 * which leaves room for the suffix within 128.
 */
public class DefectQueryBuilder implements ReportExportable
{
	public static String getFirstAvailableName(String table, String nameColumn, String parentColumn, String name, int parentId)
	{
		String candidate = name;
		for (int i = 2; ServiceLocator.getSelectEngine().countRowsByTwoFields(table, nameColumn, candidate, parentColumn, "" + parentId) > 0; i++)
			candidate = name + " (" + i + ")";
		return candidate;
	}
}
