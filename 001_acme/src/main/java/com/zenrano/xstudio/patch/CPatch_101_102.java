package com.zenrano.xstudio.patch;

import acme.AppContext;
import acme.ReportExportable;
import acme.ServiceLocator;
import acme.SqlEscaper;

import com.zenrano.xcommon.thread.CThread;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

/**
 * <p>Relocates the reusable testcases (table_rcase) from the Assets tree to a dedicated
 * category/folder of the Tests tree:
 *   <ul>
 *     <li>a "Reusable Testcases" category (an existing category with the same name is
 *         reused);</li>
 *     <li>a "Reusable testcases/steps" folder in the Tests tree (an existing folder with
 *         the same name and parent is reused);</li>
 *     <li>the folder hierarchy is mirrored: every folder holding at least one reusable
 *         testcase gets a replica with the same names and hierarchy;</li>
 *     <li>the reusable testcases are moved from their folder to its replica.</li>
 *   </ul></p>
 */
public class CPatch_101_102 implements ReportExportable
{
    public static final String NEW_CATEGORY_NAME = "Reusable Testcases";
    public static final String NEW_CATEGORY_ENV_DESC = "This category is associated with the folder containing reusable (callable) testcases in the Tests tree. It defaults to the manual testcase launcher (tabular_manual.jar), same as the Manual Tests category.";
    public static final String NEW_CATEGORY_JAR_NAME = "tabular_manual.jar";
    public static final String NEW_FOLDER_NAME = "Reusable testcases/steps";
    public static final String NEW_FOLDER_DESCRIPTION = "Default location for reusable (callable) testcases. All existing reusable testcases were relocated here from the Assets tree during the upgrade to database version 102.";

    // maximum chain length when resolving a folder ancestry (cycle protection)
    public static final int MAX_FOLDER_DEPTH = 256;

    public static final String _101_102_GET_CATEGORY_BY_NAME = "SELECT category_id FROM table_category WHERE category_name = #category_name#";

    public static final String _101_102_INSERT_CATEGORY = "INSERT INTO table_category (category_name, category_envDesc, category_jarName) VALUES (#category_name#, #category_env_desc#, #category_jar_name#)";

    public static final String _101_102_GET_FOLDER_BY_NAME_AND_PARENT = "SELECT folder_id FROM table_folder WHERE folder_id_2 = #parent_folder_id# AND folder_name = #folder_name#";

    public static final String _101_102_INSERT_FOLDER = "INSERT INTO table_folder (folder_id_2, folder_name, category_id, company_id, project_id, folder_description) VALUES (#parent_folder_id#, #folder_name#, #category_id#, 1, 1, #folder_description#)";

    public static final String _101_102_GET_ALL_FOLDERS = "SELECT folder_id, folder_id_2, folder_name FROM table_folder";

    public static final String _101_102_GET_RCASE_FOLDERS = "SELECT DISTINCT folder_id FROM table_rcase";

    public static final String _101_102_MOVE_RCASES = "UPDATE table_rcase SET folder_id = #new_folder_id# WHERE folder_id = #old_folder_id#";
    
    /**
     * May stay null. Every progress update checks it first.
     */
    CThread thread;

    // cached folders: folder_id -> [folder_id_2, folder_name]
    private HashMap folders = new HashMap();

    // cached mirrored folders: parent folder_id + "/" + folder name -> folder_id
    private HashMap mirroredFolderIds = new HashMap();

	public void setThread(CThread thread)
	{
		this.thread = thread;
	}

	public int apply()
	{
	    CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "applying DB patch 101-102 (relocating reusable testcases to the Tests tree)...");

		if (thread != null)
        {
            thread.setMessage("preparing the reusable testcases relocation...");
            thread.setProgressValue(10);
        }
	    
	    // category . get or create
	    int categoryId = getOrCreateCategory();
	    // Zero or negative ids are treated as failure of the lookup or insert.
	    if (categoryId <= 0)
	    {
	        CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "could not get or create the \"" + NEW_CATEGORY_NAME + "\" category, aborting patch 101-102");
	        return -1;
	    }

	    if (thread != null)
        {
            thread.setMessage("creating the \"" + NEW_FOLDER_NAME + "\" folder in the Tests tree...");
            thread.setProgressValue(20);
        }
	    
	    // top folder of the new tree (under the Tests tree root) . get or create
	    int rootFolderId = getOrCreateFolder(5, NEW_FOLDER_NAME, categoryId, NEW_FOLDER_DESCRIPTION);
        if (rootFolderId <= 0)
        {
            CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "could not get or create the \"" + NEW_FOLDER_NAME + "\" folder, aborting patch 101-102");
            return -1;
        }
        
	    // cache the whole folder hierarchy
	    if (thread != null)
        {
            thread.setMessage("loading the folder hierarchy...");
            thread.setProgressValue(30);
        }

	    if (!loadFolders())
	    {
	        CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "could not load the folder hierarchy, aborting patch 101-102");
	        return -1;
	    }

	    // distinct list of the folders holding a reusable testcase
        Vector vResults = ServiceLocator.getSelectEngine().queryVector((short)10, _101_102_GET_RCASE_FOLDERS);
        if (vResults == null)
        {
            CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "could not get the folders holding reusable testcases, aborting patch 101-102");
            return -1;
        }

        // Read from the cache once. The -1 result matters only for sources under the marked
        // folder, which are then skipped and flagged.
        int testRecycleBinId = findRecycleBin(5);
        int unmovedRcases = 0;
        int totalMoved = 0;
        int folderCount = vResults.size();
        for (int i = 0; i < folderCount; i++)
        {
            // Assumes ids come back as decimal strings. A non-numeric value throws and ends the
            // patch.
            int sourceFolderId = Integer.parseInt((String)vResults.get(i));

            if (thread != null)
            {
                thread.setMessage("relocating the reusable testcases (folder " + (i + 1) + "/" + folderCount + ")...");
                // Spreads the loop over 40 to 94. With 11 folders, i = 10 gives 40 + 550 / 11 =
                // 90. An empty list never divides, since the loop does not run.
                thread.setProgressValue(40 + (55 * i) / folderCount);
            }
            
            // path of the source folder, relative to the Assets tree root
            LinkedList sourcePath = getFolderPath(sourceFolderId);
            if (sourcePath == null)
            {
                CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "folder " + sourceFolderId + " is not under the Assets tree root, its reusable testcases are left untouched");
                continue;
            }

            // a path starting with the marked folder is mirrored under the Tests recycle bin
            // instead, without its first element
            int parentFolderId = rootFolderId;
            // Only the top element is compared. If the marked folder itself holds reusable
            // testcases, the path becomes empty after removeFirst, and they are moved straight
            // into the recycle bin.
            if (!sourcePath.isEmpty() && "5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25".equals(sourcePath.getFirst()))
            {
                parentFolderId = testRecycleBinId;
                if (parentFolderId <= 0)
                {
                    CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "the Tests recycle bin cannot be found for folder " + sourceFolderId + ", its reusable testcases are left in place");
                    // The failure is recorded, but the loop goes on, so the other folders are
                    // still relocated and -1 is returned at the end.
                    unmovedRcases = -1;
                    continue;
                }
                sourcePath.removeFirst();
            }

            // mirror the folder (and its ancestors) under the new tree
            int targetFolderId = getOrCreateFolderPath(parentFolderId, sourcePath, categoryId);
            if (targetFolderId <= 0)
            {
                CTraceUtils.trace((short)1, AppContext.logLevel, true, "[sql query eng ]  ", "could not create the mirrored folder " + sourcePath + " for folder " + sourceFolderId + ", its reusable testcases are left in place");
                unmovedRcases = -1;
                continue;
            }
            
            // relocate the reusable testcases
            int movedCount = executeUpdate(_101_102_MOVE_RCASES.replace("#new_folder_id#", "" + targetFolderId).replace("#old_folder_id#", "" + sourceFolderId));
            if (movedCount < 0)
                unmovedRcases = -1;
            else
                totalMoved += movedCount;

            CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "folder " + sourceFolderId + " " + sourcePath + " -> folder " + targetFolderId + ": " + movedCount + " reusable testcase(s) moved");
        }

        if (thread != null)
        {
            thread.setMessage("reusable testcases relocation complete");
            thread.setProgressValue(100);
        }
        
        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", "patch 101-102 complete: category_id=" + categoryId + ", folder_id=" + rootFolderId + ", source folders=" + folderCount + ", reusable testcases moved=" + totalMoved);

	    // Returns 0 when every folder was handled, and -1 if any folder's testcases could not be
	    // moved. Folders outside the chain ending on 13 are skipped and don't count as failures.
	    return unmovedRcases;
	}

    // returns the id of the "Reusable Testcases" category, creating it if necessary
    private int getOrCreateCategory()
    {
        // An existing category with this name is reused as it is, whatever its jar name.
        String sQuery = _101_102_GET_CATEGORY_BY_NAME.replace("#category_name#", "'" + SqlEscaper.escape(NEW_CATEGORY_NAME) + "'");
        Vector vResults = ServiceLocator.getSelectEngine().queryVector((short)10, sQuery);
        if ((vResults != null) && (vResults.size() > 0))
            return Integer.parseInt((String)vResults.get(0));

        sQuery = _101_102_INSERT_CATEGORY.replace("#category_name#", "'" + SqlEscaper.escape(NEW_CATEGORY_NAME) + "'").replace("#category_env_desc#", "'" + SqlEscaper.escape(NEW_CATEGORY_ENV_DESC) + "'").replace("#category_jar_name#", "'" + SqlEscaper.escape(NEW_CATEGORY_JAR_NAME) + "'");
        return ServiceLocator.getSelectEngine().executeQuery((short)2, sQuery, "category_id");
    }

    // returns the id of the folder [sFolderName] under [iParentId], creating it if necessary
    private int getOrCreateFolder(int iParentId, String sFolderName, int iCategoryId, String sFolderDescription)
    {
        // If several folders share parent and name, the first row returned is used. Names are
        // escaped and quoted, while ids are inserted as bare numbers.
        String sQuery = _101_102_GET_FOLDER_BY_NAME_AND_PARENT.replace("#parent_folder_id#", "" + iParentId).replace("#folder_name#", "'" + SqlEscaper.escape(sFolderName) + "'");
        Vector vResults = ServiceLocator.getSelectEngine().queryVector((short)10, sQuery);
        if ((vResults != null) && (vResults.size() > 0))
            return Integer.parseInt((String)vResults.get(0));

        // Every created folder gets company_id 1 and project_id 1 from the insert template.
        sQuery = _101_102_INSERT_FOLDER.replace("#parent_folder_id#", "" + iParentId);
        sQuery = sQuery.replace("#folder_name#", "'" + SqlEscaper.escape(sFolderName) + "'");
        sQuery = sQuery.replace("#category_id#", "" + iCategoryId);
        sQuery = sQuery.replace("#folder_description#", (sFolderDescription == null) ? "NULL" : ("'" + SqlEscaper.escape(sFolderDescription) + "'"));
        return ServiceLocator.getSelectEngine().executeQuery((short) 2, sQuery, "folder_id");
    }

    // caches the whole folder hierarchy (folder id -> [parent folder id, folder name])
    private boolean loadFolders()
    {
        Vector vResults = ServiceLocator.getSelectEngine().queryVector((short)11, _101_102_GET_ALL_FOLDERS);
        if (vResults == null)
            return false;

        for (Iterator it = vResults.iterator() ; it.hasNext() ;)
        {
            Vector vFolder = (Vector)it.next();
            // Keys are boxed Integers, and getFolderPath looks them up with int ids that box to
            // the same type. Keying by String would make every lookup miss. The parent id is kept
            // as text.
            folders.put(Integer.parseInt((String)vFolder.get(0)), new String[]{(String)vFolder.get(1), (String)vFolder.get(2)});
        }

        CTraceUtils.trace((short)3, AppContext.logLevel, true, "[sql query eng ]  ", folders.size() + " folders loaded");
        return true;
    }

    // returns the names of the ancestor folders of [iFolderId], relative to the Assets tree root (top-down). null if unresolvable
    private LinkedList getFolderPath(int iFolderId)
    {
        LinkedList path = new LinkedList();
        HashSet visited = new HashSet();
        int currentFolderId = iFolderId;
        // Walks up the parent links and prepends each name, so the list reads top-down and ends
        // with the folder's own name. For example, folder 40 "B" under 22 "A" under 13 gives [A,
        // B], and folder 13 itself gives an empty list. A chain that drops to an id below 13
        // yields null.
        while (currentFolderId > 13)
        {
            String[] folder = (String[])folders.get(currentFolderId);
            // Gives up on an unknown folder, a null parent, a folder seen twice (a cycle), or a
            // chain reaching a 257th distinct folder.
            if ((folder == null) || (folder[0] == null) || !visited.add(currentFolderId) || (visited.size() > MAX_FOLDER_DEPTH))
            {
                CTraceUtils.trace((short)2, AppContext.logLevel, true, "[sql query eng ]  ", "the ancestry of folder " + iFolderId + " cannot be resolved (stuck on folder " + currentFolderId + ")");
                return null;
            }
            path.addFirst(folder[1]);
            currentFolderId = Integer.parseInt(folder[0]);
        }

        // the chain must end on the Assets tree root
        return (currentFolderId == 13) ? path : null;
    }

    // returns the id of the first marked sub-folder of [iParentId], -1 if not found
    private int findRecycleBin(int iParentId)
    {
        for (Iterator it = folders.entrySet().iterator() ; it.hasNext() ;)
        {
            Map.Entry entry = (Map.Entry)it.next();
            String[] folder = (String[])entry.getValue();
            // Parent ids are compared as text, so this relies on the column coming back as a plain
            // decimal. If several children carry the marked name, HashMap iteration order decides
            // which one is returned.
            if ((("" + iParentId).equals(folder[0])) && ("5DA2FD92227351F5FF241CC0A4D9964235687B62D3CACC25".equals(folder[1])))
                return (Integer)entry.getKey();
        }
        return -1;
    }

    // reproduces [sourcePathFromRoot] under [iParentId], creating the missing folders. returns the id of the reproduced tip
    private int getOrCreateFolderPath(int iParentId, LinkedList sourcePathFromRoot, int iCategoryId)
    {
        // An empty path returns iParentId unchanged, so the testcases land directly in the parent
        // folder.
        int currentFolderId = iParentId;
        for (Iterator it = sourcePathFromRoot.iterator() ; it.hasNext() ;)
        {
            String sFolderName = (String)it.next();

            // The key pairs the parent id with the name, so equal names under different parents
            // stay apart. Ancestors shared by several source folders are then created or looked up
            // only once.
            String sCacheKey = currentFolderId + "/" + sFolderName;
            Integer cachedFolderId = (Integer)mirroredFolderIds.get(sCacheKey);
            if (cachedFolderId != null)
            {
                currentFolderId = cachedFolderId.intValue();
                continue;
            }
            
            // A null description inserts SQL NULL. On a failure mid-path, the folders already
            // created stay, and later source folders reuse them through the cache.
            int newFolderId = getOrCreateFolder(currentFolderId, sFolderName, iCategoryId, null);
            if (newFolderId <= 0)
                return -1;

            mirroredFolderIds.put(sCacheKey, newFolderId);
            currentFolderId = newFolderId;
        }
        return currentFolderId;
    }

    private int executeUpdate(String sQuery)
    {
        // Callers treat a negative result as failure.
        return ServiceLocator.getSelectEngine().executeQuery((short)3, sQuery, null);
    }
}
