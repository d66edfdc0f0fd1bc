/*
 * Reads one sheet of an .xls workbook with the jxl library and turns each data row into company,
 * nested folder and SUT records through the engines returned by ServiceLocator. Columns 0 to 4
 * hold company, folder path, name, version and description, and the header row names custom fields
 * in the columns from 5 onward. importSheet drives the whole run: it first loads custom field id
 * and type tables, which insertSut, updateSut and insertRenamedSut later pass to
 * pushCustomFieldsFromList, so those helpers depend on it having run. Company, folder id and
 * folder path persist from row to row, so a blank company or folder cell falls back to the
 * previous row's. The public counters add up over the run and are never reset.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

import org.w3c.dom.NodeList;

public class ExcelImporter implements ReportExportable {
	private final File file;
	private final int sheetIndex;
	private final int rowCount;
	/**
	 * Decides what happens to a SUT that already exists: 1 adds a new version to it, 3 creates a
	 * copy under a free name, and any other value leaves it untouched.
	 */
	private final short importMode;
	private final String userName;
	/**
	 * User groups given to each company that insertCompany creates; its size is also the expected
	 * count when checking how many rights were added.
	 */
	private final Vector accessRights;
	private final CLocalization localization;
	/**
	 * Counts every row visited up to rowCount, including rows later skipped as invalid.
	 */
	int processedRows = 0;
	/**
	 * Maps a custom field name to its id; null until importSheet loads it.
	 */
	Hashtable customFieldIds = null;
	/**
	 * Maps a custom field name to its type, built from the same XML as customFieldIds.
	 */
	Hashtable customFieldTypes = null;
	boolean finished = false;
	/**
	 * Grows by one per successful database step rather than per row: a new folder adds 2, a new
	 * SUT adds 4 and an updated SUT adds 2.
	 */
	public int insertedCount;
	public int failureCount;
	/**
	 * Only updateSut raises this, once the new content has been moved onto the SUT.
	 */
	public int versionCount;
	/**
	 * Only raised when moveSutTimetag fails in updateSut; every other failure goes to
	 * failureCount.
	 */
	public int errorCount;

	/**
	 * Only stores the arguments; nothing is read or written until importSheet runs.
	 */
	public ExcelImporter(File file, int sheetIndex, int rowCount, short importMode, String userName, Vector accessRights, CLocalization localization, String label) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "constructing importing thread...");
		this.file = file;
		this.sheetIndex = sheetIndex;
		this.rowCount = rowCount;
		this.importMode = importMode;
		this.userName = userName;
		this.accessRights = accessRights;
		this.localization = localization;
	}

	public void importSheet() {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "retrieving existing custom fields...");
		// The custom field list is fetched once per import, and both lookup tables are keyed by
		// field name, so a header cell that matches a field name resolves to that field's id and
		// type.
		String customFieldsXml = ServiceLocator.getSelectEngine().getCustomFieldsList((short) 11, false, 0, 0);
		this.customFieldIds = CConversionUtils.xmlListToStringStringHashtable(customFieldsXml, "name", "id");
		this.customFieldTypes = CConversionUtils.xmlListToStringStringHashtable(customFieldsXml, "name", "type");
		Sheet sheet = null;
		Workbook workbook = null;
		try {
			WorkbookSettings workbookSettings = new WorkbookSettings();
			// Cp1252 makes the non-Unicode strings in the file decode as Windows Western European
			// characters.
			workbookSettings.setEncoding("Cp1252");
			workbook = Workbook.getWorkbook(this.file, workbookSettings);
			sheet = workbook.getSheet(this.sheetIndex);
		} catch (BiffException biffException) {
			biffException.printStackTrace();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// When the file can't be read or the sheet index doesn't exist, sheet stays null and the
		// method returns without touching any counter.
		if (sheet == null) {
			if (workbook != null)
				workbook.close();
			return;
		}
		// Lives only for this call, so folders are looked up again in the database on each new
		// import.
		HashMap folderIdsByPath = new HashMap();
		Vector customFieldNames = new Vector();
		// custom field columns start at column 5 and end at the first empty header
		for (int column = 5; (column < sheet.getColumns()) && (sheet.getCell(column, 0).getContents().trim().length() > 0); column++)
			customFieldNames.add(sheet.getCell(column, 0).getContents());
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "custom fields to be imported: " + customFieldNames);
		// These three are declared outside the row loop on purpose: a row with a blank company or
		// folder cell reuses the values left by the row before it.
		int companyId = 0;
		int folderId = 0;
		String folderPath = "";
		// Row 0 is the header, and rowCount is an inclusive last index, so rowCount 3 reads rows
		// 1, 2 and 3.
		for (int row = 1; row <= this.rowCount; row++) {
			this.processedRows += 1;
			Cell companyCell = sheet.getCell(0, row);
			Cell folderCell = sheet.getCell(1, row);
			Cell nameCell = sheet.getCell(2, row);
			Cell versionCell = sheet.getCell(3, row);
			Cell descriptionCell = sheet.getCell(4, row);
			// Every check below runs before the skip, so each missing mandatory column in a row
			// gets its own trace line.
			int rowValid = 1;
			String companyName = "";
			int existingCompanyId = 0;
			int fieldIndex = 0;
			// The company may be blank only once an earlier row has set a positive companyId, and
			// the folder likewise.
			if ((companyCell.getContents().trim().length() == 0) && (companyId <= 0)) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "Column \"Company\" is mandatory");
				rowValid = 0;
			}
			if ((folderCell.getContents().trim().length() == 0) && (folderId <= 0)) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "Column \"Folder\" is mandatory");
				rowValid = 0;
			}
			if (nameCell.getContents().trim().length() == 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "Column \"Name\" is mandatory");
				rowValid = 0;
			}
			if (versionCell.getContents().trim().length() == 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "Column \"Version\" is mandatory");
				rowValid = 0;
			}
			if (rowValid == 0)
				continue;
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "----------------------------- row " + row + " ---------------------------------");
			// Custom field values travel as an XML list with escaped attributes: headers Owner and
			// OS with cells Ann and Linux give two customField elements, parsed back into the
			// NodeList passed to the SUT helpers.
			StringBuffer customFieldsBuffer = new StringBuffer();
			customFieldsBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			customFieldsBuffer.append("<list>");
			for (fieldIndex = 0; fieldIndex < customFieldNames.size(); fieldIndex++)
				customFieldsBuffer.append("<customField name=\"" + CTextUtils.escapeAttributeString((String) customFieldNames.get(fieldIndex)) + "\" value=\"" + CTextUtils.escapeAttributeString(sheet.getCell(5 + fieldIndex, row).getContents()) + "\"/>");
			customFieldsBuffer.append("</list>");
			NodeList customFieldNodes = CXmlDocumentFactory.getNodeList(CXmlDocumentFactory.createXMLDoc(customFieldsBuffer.toString()), "customField");

			// Names are trimmed, stripped of forbidden characters and cut to 128 characters before
			// lookup, so the same cleaning applies to lookup and insert.
			companyName = companyCell.getContents().trim();
			String cleanedCompanyName = CTextUtils.replaceForbiddenCharacters(companyName);
			companyName = CTextUtils.left(cleanedCompanyName, 128);
			// A blank company cell skips the lookup and keeps companyId from the previous row.
			if (companyName.length() != 0) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "creating company: " + companyName);
				existingCompanyId = ServiceLocator.getSelectEngine().getIdByValue("table_company", "company_name", companyName);
				if (existingCompanyId > 0) {
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#thread import #  ", "company " + companyName + " already exists (id=" + existingCompanyId + ")");
					companyId = existingCompanyId;
				} else {
					companyId = insertCompany(companyName);
				}
				// If the lookup and the insert both fail, the row is dropped; only insertCompany's
				// failureCount records it.
				if (companyId <= 0) {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "couldn't find and/or create the company " + companyName + "!");
					continue;
				}
			}
			String[] folderNames = null;
			String folderText = folderCell.getContents().trim();
			String folderCellPath = CFileUtils.removeEndingSlashOrBackslashInPath(folderText);
			if (folderCellPath.length() != 0) {
				folderNames = folderCellPath.split("/");
				// Cache keys are the company id followed by full paths from the company down. For
				// company "Co" with id 7 and cell "QA/Web/", the keys are "7/Co/QA/" and
				// "7/Co/QA/Web/", so equal names under different parents or companies do not collide.
				folderPath = companyName + "/";
				// 2 is the parent id of root folders
				int parentFolderId = 2;
				// Each segment is resolved under the current parent, either from the cache or
				// through insertRootFolder, and then becomes the parent of the next one: QA is
				// found or created under 2, then Web under QA's id.
				for (int index = 0; index < folderNames.length; index++) {
					String folderName = folderNames[index].trim();
					String cleanedFolderName = CTextUtils.replaceForbiddenCharacters(folderName);
					folderName = CTextUtils.left(cleanedFolderName, 128);
					if (folderIdsByPath.get(companyId + "/" + folderPath + folderName + "/") != null) {
						folderId = ((Integer) folderIdsByPath.get(companyId + "/" + folderPath + folderName + "/")).intValue();
						folderPath = folderPath + folderName + "/";
						parentFolderId = folderId;
					} else {
						folderId = insertRootFolder(folderName, parentFolderId, companyId);
						// Leaving folderId at or below zero makes the check after the loop report
						// the row as failed instead of inserting its SUT.
						if (folderId <= 0)
							break;
						folderIdsByPath.put(companyId + "/" + folderPath + folderName + "/", Integer.valueOf(folderId));
						folderPath = folderPath + folderName + "/";
						parentFolderId = folderId;
					}
				}
			}
			// With a blank folder cell, folderId and folderPath still hold the previous row's
			// values, so the SUT goes into that row's folder.
			if (folderId <= 0) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "couldn't find and/or create the folder " + folderCellPath + "!");
			} else {
				String sutName = nameCell.getContents().trim();
				String cleanedText = CTextUtils.replaceForbiddenCharacters(sutName);
				sutName = CTextUtils.left(cleanedText, 128);
				String sutVersion = versionCell.getContents().trim();
				cleanedText = CTextUtils.replaceForbiddenCharacters(sutVersion);
				sutVersion = CTextUtils.left(cleanedText, 128);
				String description = descriptionCell.getContents().trim();
				// The description is converted with htmlToPseudoHtml but is not cut to a length
				// like the other text columns.
				description = CConversionUtils.htmlToPseudoHtml(description);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "creating sut: " + folderPath + "/" + sutName);
				// A positive result is used as the id of the existing SUT with this name and
				// version.
				int existingSutId = ServiceLocator.getSelectEngine().countSutByNameVersion(sutName, sutVersion);
				if (existingSutId > 0) {
					CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#thread import #  ", "sut " + folderPath + "/" + sutName + " already exists (id=" + existingSutId + ")");
					int sutId = existingSutId;
					if (this.importMode == 1) {
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "updating sut " + folderPath + "/" + sutName + "...");
						updateSut(folderId, sutId, sutName, sutVersion, description, customFieldNodes);
					} else if (this.importMode == 3) {
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "renaming sut " + folderPath + "/" + sutName + "...");
						insertRenamedSut(folderId, sutId, sutName, sutVersion, description, customFieldNodes);
					} else {
						CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "skipping sut " + folderPath + "/" + sutName + "...");
					}
				} else {
					// A new SUT goes through insertSut whatever importMode is.
					insertSut(folderId, sutName, sutVersion, description, customFieldNodes);
				}
			}
		}
		workbook.close();
	}

	/**
	 * Returns the new company id or -1; unlike folders and SUTs, a company created here does not
	 * raise insertedCount.
	 */
	private int insertCompany(String companyName) {
		int companyId = ServiceLocator.getAttachmentManager().insertCompany(companyName);
		if (companyId <= 0) {
			this.failureCount += 1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "inserting company " + companyName + " failed!");
			return -1;
		}
		if (this.accessRights.size() > 0) {
			// A shortfall in the rights added is only traced; the company is still used.
			int insertedRights = ServiceLocator.getAttachmentManager().addUserGroupsToCompany(this.accessRights, "" + companyId);
			if (insertedRights != this.accessRights.size())
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[panel crt sess]  ", "number of inserted access rights: " + insertedRights + " - should be " + this.accessRights.size() + " !!!");
		}
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "inserted company " + companyName + " - id=" + companyId);

		Calendar calendar = CCalendarUtils.getTimezonedInstance();
		// Each created record gets a change entry stamped with the current time zone's time, the
		// importing user and the tag "(import)".
		ServiceLocator.getAttachmentManager().insertChange("13", "" + companyId, CCalendarUtils.calendarToString(calendar), this.userName, "1", "(import)");

		return companyId;
	}

	/**
	 * Handles every level of the path: for a parent of 2 it looks for the name among that
	 * company's top-level folders, otherwise among the children of the given parent. A folder
	 * found this way is returned without touching any counter, while a new one adds 2 to
	 * insertedCount and takes its user groups from the company or the parent folder.
	 */
	private int insertRootFolder(String folderName, int parentFolderId, int companyId) {
		if (parentFolderId == 2) {
			int folderId = ServiceLocator.getSelectEngine().findIdByNameInParentAndColumn("table_folder", "folder_name", folderName, "folder_id_2", "2", "company_id", "" + companyId);
			if (folderId > 0) {
				CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#thread import #  ", "root folder " + folderName + " already exists (id=" + folderId + ")");
				return folderId;
			}
			folderId = ServiceLocator.getAttachmentManager().insertFolderInCompany(folderName, "2", "" + companyId, "");
			if (folderId > 0) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "inserted root folder " + folderName + " - id=" + folderId);
				this.insertedCount += 1;

				ServiceLocator.getAttachmentManager().copyUserGroupsFromCompany("" + companyId, "" + folderId);
				this.insertedCount += 1;

				Calendar calendar = CCalendarUtils.getTimezonedInstance();
				ServiceLocator.getAttachmentManager().insertChange("3", "" + folderId, CCalendarUtils.calendarToString(calendar), this.userName, "1", "(import)");

				return folderId;
			}
			this.failureCount += 1;
			return -1;
		}

		// The value returned here is used directly as the id of the matching child folder.
		int folderId = ServiceLocator.getSelectEngine().countByTwoFields("table_folder", "folder_name", folderName, "folder_id_2", "" + parentFolderId);
		if (folderId > 0) {
			CTraceUtils.trace((short) 2, AppContext.logLevel, true, "#thread import #  ", "root folder " + folderName + " already exists (id=" + folderId + ")");
			return folderId;
		}
		folderId = ServiceLocator.getAttachmentManager().insertFolderInCompany(folderName, "" + parentFolderId, "" + companyId, "");
		if (folderId > 0) {
			CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "inserted root folder " + folderName + " - id=" + folderId);
			this.insertedCount += 1;
			ServiceLocator.getAttachmentManager().copyUserGroupsFromParentFolder("" + parentFolderId, "" + folderId);
			this.insertedCount += 1;

			Calendar calendar = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getAttachmentManager().insertChange("3", "" + folderId, CCalendarUtils.calendarToString(calendar), this.userName, "1", "(import)");

			return folderId;
		}
		// Both branches give -1 and one failureCount increment when the insert fails.
		this.failureCount += 1;
		return -1;
	}

	/**
	 * Adds a new content version to an existing SUT, numbered one past the latest and pointing to
	 * the previous content as its source. It then moves the SUT onto that content, pushes the
	 * custom fields and records a change, and returns the content id or -1.
	 */
	private int updateSut(int folderId, int sutId, String sutName, String sutVersion, String description, NodeList customFieldNodes) {
		int latestVersion = 1;
		try {
			String latestVersionText = ServiceLocator.getSelectEngine().getSutLatestVersion("" + sutId);
			// A latest version of "4" yields version "5"; if the text doesn't parse, latestVersion
			// stays 1 and the new version is "2".
			latestVersion = Integer.parseInt(latestVersionText);
		} catch (NumberFormatException numberFormatException) {
		}
		String latestContentId = ServiceLocator.getSelectEngine().getCustomFieldSource("" + sutId);
		if ((latestContentId == null) || (latestContentId.trim().length() == 0))
			latestContentId = "0";
		int contentId = ServiceLocator.getAttachmentManager().insertSutContent("" + sutId, sutVersion, "", "", description, "", "", "" + (latestVersion + 1), latestContentId);
		if (contentId <= 0) {
			this.failureCount += 1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "inserting sut content " + sutName + " failed!");
			return -1;
		}
		this.insertedCount += 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "inserted sut content " + sutName + " - id=" + contentId);

		int linkResult = ServiceLocator.getAttachmentManager().moveSutTimetag("" + sutId, "" + contentId);
		if (linkResult <= 0) {
			// The content row just inserted remains when this step fails.
			this.errorCount += 1;
			return -1;
		}
		// Counted as soon as the move succeeds, even if the custom fields then fail.
		this.versionCount += 1;
		int customFieldsResult = ConnectionRecovery.pushCustomFieldsFromList(customFieldNodes, this.customFieldIds, this.customFieldTypes, "" + contentId, false);
		if (customFieldsResult <= 0) {
			this.failureCount += 1;
			return -1;
		}
		this.insertedCount += 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "inserted new sut version " + sutName + " - id=" + contentId);

		Calendar calendar = CCalendarUtils.getTimezonedInstance();
		ServiceLocator.getAttachmentManager().insertChange("11", "" + sutId, CCalendarUtils.calendarToString(calendar), this.userName, "1", "(import)");

		return contentId;
	}

	/**
	 * Creates a separate SUT in the target folder under the first name not yet taken there. sutId
	 * is not read, and the copy starts its own history at version 1.
	 */
	private int insertRenamedSut(int folderId, int sutId, String sutName, String sutVersion, String description, NodeList customFieldNodes) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "creating dynamically renamed sut " + sutName + "...");
		// The name is cut to 113 characters before the free-name lookup, 15 fewer than the 128
		// kept elsewhere.
		String newName = DefectQueryBuilder.getFirstAvailableName("table_sut", "sut_name", "folder_id", CTextUtils.left(sutName, 113), folderId);
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "new name: " + newName);
		int newSutId = ServiceLocator.getAttachmentManager().insertSut("" + folderId, newName);
		if (newSutId <= 0) {
			this.failureCount += 1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "inserting sut " + sutName + " failed!");
			return -1;
		}
		this.insertedCount += 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "inserted sut " + sutName + " - id=" + newSutId);
		// Version "1" with source "0" makes this the first content of the new SUT.
		int contentId = ServiceLocator.getAttachmentManager().insertSutContent("" + newSutId, sutVersion, "", "", description, "", "", "1", "0");
		if (contentId <= 0) {
			this.failureCount += 1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "inserting sut content " + sutName + " failed!");
			return -1;
		}
		this.insertedCount += 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "inserted sut content " + sutName + " - id=" + contentId);
		int statusResult = ServiceLocator.getAttachmentManager().linkSut("" + contentId, "10");
		if (statusResult <= 0) {
			this.failureCount += 1;
			return -1;
		}
		this.insertedCount += 1;

		// Custom fields attach to the content id, not the SUT id.
		int customFieldsResult = ConnectionRecovery.pushCustomFieldsFromList(customFieldNodes, this.customFieldIds, this.customFieldTypes, "" + contentId, false);
		if (customFieldsResult <= 0) {
			this.failureCount += 1;
			return -1;
		}
		this.insertedCount += 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "inserted sut " + sutName + " - id=" + newSutId);

		Calendar calendar = CCalendarUtils.getTimezonedInstance();
		ServiceLocator.getAttachmentManager().insertChange("11", "" + newSutId, CCalendarUtils.calendarToString(calendar), this.userName, "1", "(import)");

		// Returns the new SUT id, not the id of the SUT that already existed.
		return newSutId;
	}

	/**
	 * Inserts the SUT, its first content, the link call and the custom fields in that order. Each
	 * failure stops the sequence with one failureCount increment, and records already written
	 * stay. Success returns the SUT id and adds 4 to insertedCount.
	 */
	private int insertSut(int folderId, String sutName, String sutVersion, String description, NodeList customFieldNodes) {
		int sutId = ServiceLocator.getAttachmentManager().insertSut("" + folderId, sutName);
		if (sutId <= 0) {
			this.failureCount += 1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "inserting sut " + sutName + " failed!");
			return -1;
		}
		this.insertedCount += 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "inserted sut " + sutName + " - id=" + sutId);
		int contentId = ServiceLocator.getAttachmentManager().insertSutContent("" + sutId, sutVersion, "", "", description, "", "", "1", "0");
		if (contentId <= 0) {
			this.failureCount += 1;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "inserting sut content " + sutName + " failed!");
			return -1;
		}
		this.insertedCount += 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "inserted sut content " + sutName + " - id=" + contentId);
		int statusResult = ServiceLocator.getAttachmentManager().linkSut("" + contentId, "10");
		if (statusResult <= 0) {
			this.failureCount += 1;
			return -1;
		}
		this.insertedCount += 1;

		int customFieldsResult = ConnectionRecovery.pushCustomFieldsFromList(customFieldNodes, this.customFieldIds, this.customFieldTypes, "" + contentId, false);
		if (customFieldsResult <= 0) {
			this.failureCount += 1;
			return -1;
		}
		this.insertedCount += 1;
		CTraceUtils.trace((short) 3, AppContext.logLevel, true, "#thread import #  ", "inserted sut " + sutName + " - id=" + sutId);

		Calendar calendar = CCalendarUtils.getTimezonedInstance();
		ServiceLocator.getAttachmentManager().insertChange("11", "" + sutId, CCalendarUtils.calendarToString(calendar), this.userName, "1", "(import)");

		return sutId;
	}
}
