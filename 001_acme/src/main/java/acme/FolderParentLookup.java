package acme;

import java.util.Hashtable;

/**
 * The company or category a copied folder goes under: the destination itself when it is the
 * company (type 13) or category (type 2), else the one of the destination folder or of its
 * nearest parent folder that has one; -1 when there is none.
 */
public class FolderParentLookup
{
	public static int findCompanyId(short dstType, int dstId)
	{
		return dstType == 13 ? dstId : findInFolders(dstType, dstId, "company_id");
	}

	public static int findCategoryId(short dstType, int dstId)
	{
		return dstType == 2 ? dstId : findInFolders(dstType, dstId, "category_id");
	}

	private static int findInFolders(short dstType, int dstId, String column)
	{
		if (dstType != 3)
			return -1;
		Hashtable folder = ServiceLocator.getSelectEngine().getFolderParentIds("" + dstId);
		while (!folder.isEmpty())
		{
			String id = (String) folder.get(column);
			if (id.length() > 0)
				return Integer.parseInt(id);
			if (((String) folder.get("folder_id_2")).length() == 0)
				break;
			folder = ServiceLocator.getSelectEngine().getFolderParentIds((String) folder.get("folder_id_2"));
		}
		return -1;
	}
}
