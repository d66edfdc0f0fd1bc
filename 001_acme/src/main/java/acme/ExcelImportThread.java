/*
 * Reads one sheet of an .xls workbook row by row and turns each row into campaign, session, test
 * and testcase-result records through the select engine and attachment manager that ServiceLocator
 * returns. Each row is checked for required columns, then resolved in a fixed order: campaign
 * folder path, campaign, company, SUT folder and SUT, session, category, test folder, test and
 * testcase. A failure at any step abandons the rest of that row. Test ids and testcase results are
 * buffered in instance vectors and flushed by assignTests and recordTestcaseResults when the
 * campaign or session changes, and once more after the last row. Folder ids found during the run
 * are cached in per-call maps keyed by path, and successCount and errorCount tally the database
 * writes.
 */
package acme;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;
import com.zenrano.xcommon.utils.CUtils;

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

/**
 * Holds the import parameters fixed at construction, plus the buffers and counters that
 * importSheet and its helpers share. Nothing in this class resets successCount, errorCount or
 * rowCount, so a second importSheet call on the same instance adds to the totals of the first.
 */
public class ExcelImportThread implements ReportExportable {

	private final File sourceFile;
	private final int sheetIndex;
	/**
	 * Inclusive index of the last sheet row to read; the loop starts at 1, so row 0 is never read.
	 */
	private final int lastRow;
	private final short defaultStatus;
	/**
	 * Written as the author of every change entry and testcase result, and used as the fallback
	 * shownBy value for new sessions.
	 */
	private final String userName;
	/**
	 * User groups added to newly created top-level campaign folders in findOrCreateRootFolder; the
	 * vector is stored as given, not copied.
	 */
	private final Vector accessRights;
	private final CLocalization localization;
	private final String locale;

	/**
	 * Only stores its arguments; the workbook is not opened until importSheet runs.
	 */
	public ExcelImportThread(final File f, final int sheetIndex,
			final int lastRow, final short defaultStatus,
			final String userName, final Vector vAccessRights,
			final CLocalization localization, final String locale) {
		CTraceUtils.trace((short) 3, AppContext.logLevel, true,
				"#thread import #  ",
				"constructing importing thread...");
		this.sourceFile = f;
		this.sheetIndex = sheetIndex;
		this.lastRow = lastRow;
		this.defaultStatus = defaultStatus;
		this.userName = userName;
		this.accessRights = vAccessRights;
		this.localization = localization;
		this.locale = locale;
	}

	/**
	 * Runs the whole import synchronously on the calling thread. It opens the workbook, walks rows
	 * 1 to lastRow, and resolves or creates the records each row names. It then flushes the
	 * buffered tests and results for the last campaign and session. It returns early, without
	 * touching any counter, when the workbook or sheet cannot be opened.
	 */
	public void importSheet() {
		Workbook excelDocument = null;
		Sheet sheet = null;

		try {
			// Cell text is decoded as Cp1252, not with the platform default, so accented names in
			// the sheet come through unchanged.
			final WorkbookSettings ws = new WorkbookSettings();
			ws.setEncoding("Cp1252");
			excelDocument = Workbook.getWorkbook(sourceFile, ws);
			sheet = excelDocument.getSheet(sheetIndex);
		} catch (BiffException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		// Also reached when sheetIndex is out of range, because the exception getSheet throws for
		// it is caught by the generic handler above.
		if (sheet == null) {
			return;
		}

		// Ids resolved for the current or most recent row; 0 means nothing has been resolved yet.
		// They carry over between rows, which lets a later row leave those columns empty.
		int rowCampaignFolderId;
		int rowCampaignId;
		int rowSessionId;
		int rowCompanyId;
		int rowSutFolderId;
		int rowSutId;
		int rowCategoryId;
		int rowTestFolderId;
		int rowTestId;
		int rowTestcaseId;

		// The current path strings. treePath doubles as the SUT folder cache key and as text in
		// trace messages.
		String campaignFolderPath;
		String sutFolderPath;
		String categoryNode;
		String testFolderPath;
		String treePath;

		// Values of the previous row's elements. Comparing against them avoids looking up an
		// unchanged element again and detects when a campaign or session boundary requires a
		// flush.
		String lastCampaignFolderPath;
		String lastCampaignName;
		int lastCampaignId;
		String lastSessionName;
		int lastSessionId;
		String lastCompanyName;
		String lastSutFolderPath;
		String lastSutName;
		String lastCategoryNode;
		String lastTestFolderPath;
		String lastTestName;
		int lastTestId;

		// Folder ids already resolved in this call, keyed by slash-terminated path. A later row
		// naming the same folder skips the database lookup. The maps do not outlive this call.
		final HashMap hmCreatedCampaignFolders = new HashMap();
		final HashMap hmCreatedSutFolders = new HashMap();
		final HashMap hmCreatedTestFolders = new HashMap();

		rowCampaignFolderId = 0;
		rowCampaignId = 0;
		rowSessionId = 0;
		rowCompanyId = 0;
		rowSutFolderId = 0;
		rowSutId = 0;
		rowCategoryId = 0;
		rowTestFolderId = 0;
		rowTestId = 0;
		rowTestcaseId = 0;

		campaignFolderPath = "";
		sutFolderPath = "";
		categoryNode = "";
		testFolderPath = "";
		treePath = "";

		lastCampaignFolderPath = "";
		lastCampaignName = "";
		lastCampaignId = 0;
		lastSessionName = "";
		lastSessionId = 0;
		lastCompanyName = "";
		lastSutFolderPath = "";
		lastSutName = "";
		lastCategoryNode = "";
		lastTestFolderPath = "";
		lastTestName = "";
		lastTestId = 0;

		// ids found on previous rows are kept, so a row may leave the columns of an already resolved element empty
		for (int row = 1; row <= lastRow; row++) {
			// Counts every row visited, including rows that fail the checks or are abandoned
			// later.
			rowCount++;
			// The sheet layout is fixed to columns 0 to 15 in this order; a change in layout means
			// changing every index here.
			final Cell cCampaignFolder = sheet.getCell(0, row);
			final Cell cCampaignName = sheet.getCell(1, row);
			final Cell cCampaignDescription = sheet.getCell(2, row);
			final Cell cSessionName = sheet.getCell(3, row);
			final Cell cSessionStatus = sheet.getCell(4, row);
			final Cell cSessionAccessRights = sheet.getCell(5, row);
			final Cell cCompany = sheet.getCell(6, row);
			final Cell cSutFolder = sheet.getCell(7, row);
			final Cell cSutName = sheet.getCell(8, row);
			final Cell cSutVersion = sheet.getCell(9, row);
			final Cell cCategory = sheet.getCell(10, row);
			final Cell cTestFolder = sheet.getCell(11, row);
			final Cell cTestName = sheet.getCell(12, row);
			final Cell cTestcaseName = sheet.getCell(13, row);
			final Cell cResult = sheet.getCell(14, row);
			final Cell cDescription = sheet.getCell(15, row);
			boolean mandatoryColumnsOK = true;

			// An empty cell passes once an earlier row has resolved that element. For example, row
			// 2 may fill only the testcase name and result if row 1 resolved everything else. The
			// company, SUT folder, SUT name and SUT version checks all fall back on rowSutId
			// rather than on their own ids. Testcase name and result have no fallback and must be
			// filled on every row.
			if (cCampaignFolder.getContents().trim().length() == 0
					&& rowCampaignFolderId <= 0) {
				CTraceUtils
						.trace(
								(short) 1,
								AppContext.logLevel,
								true,
								"#thread import #  ",
								"Column \"Campaign Folder\" is mandatory");
				mandatoryColumnsOK = false;
			}
			if (cCampaignName.getContents().trim().length() == 0
					&& rowCampaignId <= 0) {
				CTraceUtils
						.trace(
								(short) 1,
								AppContext.logLevel,
								true,
								"#thread import #  ",
								"Column \"Campaign Name\" is mandatory");
				mandatoryColumnsOK = false;
			}
			if (cSessionName.getContents().trim().length() == 0
					&& rowSessionId <= 0) {
				CTraceUtils
						.trace(
								(short) 1,
								AppContext.logLevel,
								true,
								"#thread import #  ",
								"Column \"Session Name\" is mandatory");
				mandatoryColumnsOK = false;
			}
			if (cCompany.getContents().trim().length() == 0
					&& rowSutId <= 0) {
				CTraceUtils
						.trace(
								(short) 1,
								AppContext.logLevel,
								true,
								"#thread import #  ",
								"Column \"Company Name\" is mandatory");
				mandatoryColumnsOK = false;
			}
			if (cSutFolder.getContents().trim().length() == 0
					&& rowSutId <= 0) {
				CTraceUtils
						.trace((short) 1, AppContext.logLevel, true,
								"#thread import #  ",
								"Column \"SUT Folder\" is mandatory");
				mandatoryColumnsOK = false;
			}
			if (cSutName.getContents().trim().length() == 0
					&& rowSutId <= 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true,
						"#thread import #  ",
						"Column \"SUT Name\" is mandatory");
				mandatoryColumnsOK = false;
			}
			if (cSutVersion.getContents().trim().length() == 0
					&& rowSutId <= 0) {
				CTraceUtils
						.trace((short) 1, AppContext.logLevel, true,
								"#thread import #  ",
								"Column \"SUT Version\" is mandatory");
				mandatoryColumnsOK = false;
			}
			if (cCategory.getContents().trim().length() == 0
					&& rowCategoryId <= 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true,
						"#thread import #  ",
						"Column \"Category\" is mandatory");
				mandatoryColumnsOK = false;
			}
			if (cTestFolder.getContents().trim().length() == 0
					&& rowTestFolderId <= 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true,
						"#thread import #  ",
						"Column \"Folder\" is mandatory");
				mandatoryColumnsOK = false;
			}
			if (cTestName.getContents().trim().length() == 0
					&& rowTestId <= 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true,
						"#thread import #  ",
						"Column \"Test Name\" is mandatory");
				mandatoryColumnsOK = false;
			}
			if (cTestcaseName.getContents().trim().length() == 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true,
						"#thread import #  ",
						"Column \"Testcase Name\" is mandatory");
				mandatoryColumnsOK = false;
			}
			if (cResult.getContents().trim().length() == 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true,
						"#thread import #  ",
						"Column \"Result\" is mandatory");
				mandatoryColumnsOK = false;
			}

			// A row failing any check falls through to the next iteration without changing
			// skippedCount or errorCount; only the trace messages record it.
			if (mandatoryColumnsOK) {
				CTraceUtils
						.trace(
								(short) 3,
								AppContext.logLevel,
								true,
								"#thread import #  ",
								"----------------------------- row "
										+ row
										+ " ---------------------------------");
				final String campaignFolder = CFileUtils
						.removeEndingSlashOrBackslashInPath(cCampaignFolder
								.getContents().trim());
				// id of the parent of the top-level campaign folders
				int cfParentFolderId = 6;
				// An empty folder cell keeps rowCampaignFolderId and campaignFolderPath from the
				// previous row, so the check after the loop passes with the earlier folder.
				if (campaignFolder.length() != 0) {
					final String[] campaignFolderNodes = campaignFolder
							.split("/");

					// Cache keys grow one node at a time from the root. For "Tests/Q1", the nodes
					// are "Tests" and "Q1" and the keys are "Tests/" and "Tests/Q1/". The first
					// node is looked up under parent 6, the second under the id found for "Tests".
					campaignFolderPath = "";

					for (int i = 0; i < campaignFolderNodes.length; i++) {
						String node = CTextUtils
								.replaceForbiddenCharacters(campaignFolderNodes[i]
										.trim());
						// Forbidden characters are replaced before the node is cut to 128
						// characters, so the cache key and the stored folder name are the same
						// string.
						node = CTextUtils.left(node, 128);
						if (hmCreatedCampaignFolders.get(campaignFolderPath
								+ node + "/") != null) {
							rowCampaignFolderId = (Integer) hmCreatedCampaignFolders
									.get(campaignFolderPath + node + "/");
							campaignFolderPath += node + "/";
							cfParentFolderId = rowCampaignFolderId;
						} else {
							// On a cache miss the folder is looked up or created under the current
							// parent. On failure the loop stops with rowCampaignFolderId at zero
							// or below, so the row is abandoned by the check that follows.
							rowCampaignFolderId = findOrCreateRootFolder(
									node, cfParentFolderId);
							if (rowCampaignFolderId <= 0) {
								break;
							}
							// Only successful ids are cached, so a node that failed is tried again
							// on later rows.
							hmCreatedCampaignFolders.put(
									campaignFolderPath + node + "/",
									rowCampaignFolderId);
							campaignFolderPath += node + "/";
							cfParentFolderId = rowCampaignFolderId;
						}
					}
				}

				if (rowCampaignFolderId <= 0) {
					// couldn't find and/or create the campaign folder => the row is skipped
					CTraceUtils
							.trace(
									(short) 2,
									AppContext.logLevel,
									true,
									"#thread import #  ",
									"couldn't find and/or create the campaign folder "
											+ campaignFolder + "!");
					continue;
				} else {
					CTraceUtils
							.trace(
									(short) 3,
									AppContext.logLevel,
									true,
									"#thread import #  ",
									"campaign folder " + campaignFolder
											+ " id="
											+ rowCampaignFolderId + "!");
				}

				// Cleaned and cut to 128 characters in the same way as the folder nodes.
				String campaignName = CTextUtils
						.left(
								CTextUtils
										.replaceForbiddenCharacters(cCampaignName
												.getContents().trim()),
								128);

				// The folder comparison uses the cleaned cell text, not the built path. An empty
				// name or folder cell never counts as a change, so such a row keeps the current
				// campaign.
				if ((campaignName.length() != 0 && !campaignName
						.equals(lastCampaignName))
						|| (campaignFolder.length() != 0 && !campaignFolder
								.equals(lastCampaignFolderPath))) {
					// on change de campagne (de nom et/ou de chemin)
					if (lastCampaignId > 0) {
						// Tests collected since the last campaign change are attached to that
						// campaign before lastCampaignId moves on.
						assignTests(lastCampaignId);
					}
					if (lastSessionId > 0) {
						// The previous campaign's open session ends along with it, so its buffered
						// results are recorded now.
						recordTestcaseResults(lastSessionId);
					}
					// Clearing the session name forces the session block below to resolve the
					// session inside the new campaign, even when the session name is the same as
					// before.
					lastSessionId = 0;
					lastSessionName = "";

					lastCampaignFolderPath = campaignFolder;
					lastCampaignName = campaignName;
					String description = cCampaignDescription.getContents()
							.trim();
					// The campaign description goes through htmlToPseudoHtml before storage; the
					// testcase description further down does not.
					description = CConversionUtils
							.htmlToPseudoHtml(description);
					CTraceUtils.trace((short) 3, AppContext.logLevel,
							true, "#thread import #  ",
							"creating campaign: " + campaignFolderPath
									+ "/" + campaignName);

					// A campaign with the same name in the same folder is reused rather than
					// created, so importing the same sheet twice does not duplicate campaigns.
					final int alreadyExistingCampaignId = ServiceLocator
							.getSelectEngine().findIdByNameInParent("table_camp",
									"campaign_name", campaignName,
									"folder_id",
									"" + rowCampaignFolderId);

					if (alreadyExistingCampaignId > 0) {
						CTraceUtils.trace((short) 2, AppContext.logLevel,
								true,
								"#thread import #  ",
								"campaign " + campaignFolderPath + "/"
										+ campaignName
										+ " already exists (id="
										+ alreadyExistingCampaignId + ")");
						rowCampaignId = alreadyExistingCampaignId;
					} else {
						rowCampaignId = createCampaign(
								rowCampaignFolderId, campaignName,
								description);
					}

					if (rowCampaignId <= 0) {
						// couldn't find and/or create the campaign => the row is skipped
						CTraceUtils.trace((short) 2, AppContext.logLevel,
								true,
								"#thread import #  ",
								"couldn't find and/or create the campaign "
										+ campaignName + "!");
						continue;
					} else {
						CTraceUtils.trace((short) 3, AppContext.logLevel,
								true,
								"#thread import #  ",
								"created campaign id=" + rowCampaignId
										+ "!");
						// lastCampaignId is the campaign that the next assignTests call attaches
						// the buffered tests to.
						lastCampaignId = rowCampaignId;
					}
				}

				final String company = CTextUtils
						.left(
								CTextUtils
										.replaceForbiddenCharacters(cCompany
												.getContents().trim()),
								128);

				// Companies are only looked up, never created; an unknown company abandons the
				// row. lastCompanyName is set only on success, so a missing company is looked up
				// again on every row that names it.
				if (!company.equals("") && !company.equals(lastCompanyName)) {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true,
							"#thread import #  ",
							"getting company: " + company);

					final int alreadyExistingCompanyId = ServiceLocator
							.getSelectEngine().getIdByValue("table_company",
									"company_name", company);

					if (alreadyExistingCompanyId <= 0) {
						CTraceUtils.trace((short) 2, AppContext.logLevel,
								true,
								"#thread import #  ",
								"couldn't find the company " + company
										+ "!");
						continue;
					} else {
						CTraceUtils.trace((short) 3, AppContext.logLevel,
								true,
								"#thread import #  ",
								"company " + company
										+ " already exists (id="
										+ alreadyExistingCompanyId + ")");
						rowCompanyId = alreadyExistingCompanyId;
						lastCompanyName = company;
					}
				}

				sutFolderPath = CFileUtils
						.removeEndingSlashOrBackslashInPath(cSutFolder
								.getContents().trim());
				// id of the root of the SUT folder tree
				int sfParentFolderId = 2;
				// An empty SUT folder cell keeps the previous rowSutFolderId and treePath.
				if (sutFolderPath.length() != 0) {
					final String[] sutFolderNodes = sutFolderPath
							.split("/");
					// The path starts with the company id and name, so the same SUT folder path under two
					// companies gets separate cache entries, for example "7/C1/Lib/" and "8/C2/Lib/".
					treePath = rowCompanyId + "/" + company + "/";

					// Each node goes to findOrCreateFolder with SUT root 2 and the company id. At
					// the first level the folder is therefore matched within the company, and a
					// new folder is inserted into that company.
					for (int i = 0; i < sutFolderNodes.length; i++) {
						String node = CTextUtils
								.replaceForbiddenCharacters(sutFolderNodes[i]
										.trim());
						node = CTextUtils.left(node, 128);
						if (hmCreatedSutFolders.get(treePath + node + "/") != null) {
							rowSutFolderId = (Integer) hmCreatedSutFolders
									.get(treePath + node + "/");
							treePath += node + "/";
							sfParentFolderId = rowSutFolderId;
						} else {
							rowSutFolderId = findOrCreateFolder(node,
									sfParentFolderId, (short) 2,
									rowCompanyId);
							if (rowSutFolderId <= 0) {
								break;
							}
							hmCreatedSutFolders.put(treePath + node + "/",
									rowSutFolderId);
							treePath += node + "/";
							sfParentFolderId = rowSutFolderId;
						}
					}

				}
				// Reached with an id of zero or below when no SUT folder was ever resolved, or
				// when resolving a node failed.
				if (rowSutFolderId <= 0) {
					CTraceUtils.trace((short) 2, AppContext.logLevel, true,
							"#thread import #  ",
							"couldn't find the folder" + " " + sutFolderPath
									+ "!");
					continue;
				} else {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true,
							"#thread import #  ",
							"sut folder " + sutFolderPath + " id="
									+ rowSutFolderId + "!");
				}
				String sut = CTextUtils
						.left(
								CTextUtils
										.replaceForbiddenCharacters(cSutName
												.getContents().trim()),
								128);

				String version = CTextUtils
						.left(
								CTextUtils
										.replaceForbiddenCharacters(cSutVersion
												.getContents().trim()),
								128);

				CTraceUtils.trace((short) 3, AppContext.logLevel, true,
						"#thread import #  ",
						"getting sut: " + treePath + "/" + sut);

				// SUTs are only looked up by name and version inside the resolved folder, never
				// created. With lastSutName unchanged by this loop, the lookup runs for every row
				// whose SUT name is filled.
				if (!sut.equals("") && !sut.equals(lastSutName)) {
					final int alreadyExistingSutId = ServiceLocator.getSelectEngine()
							.findSutId(sut, version, "" + rowSutFolderId);

					if (alreadyExistingSutId <= 0) {
						CTraceUtils.trace((short) 2, AppContext.logLevel,
								true,
								"#thread import #  ",
								"couldn't find the SUT " + sut + "!");
						continue;
					} else {
						CTraceUtils.trace((short) 3, AppContext.logLevel,
								true,
								"#thread import #  ",
								"sut " + treePath + "/" + sut
										+ " already exists (id="
										+ alreadyExistingSutId + ")");
						rowSutId = alreadyExistingSutId;
					}
				}
				// Unlike the other names, the session name is not cut to 128 characters.
				String sessionName = CTextUtils.replaceForbiddenCharacters(cSessionName.getContents().trim());

				if (!sessionName.equals("") && !sessionName.equals(lastSessionName)) {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true,
							"#thread import #  ", "getting session: " + sessionName);
					// on change de sessions => entrer les resultats de la
					// session
					// précédente
					if (lastSessionId > 0) {
						recordTestcaseResults(lastSessionId);
					}
				}
				// Resolves the session inside rowCampaignId. The name is recorded first, so rows
				// that follow with the same name skip this block even if the lookup or creation
				// below fails.
				if (!sessionName.equals("") && !sessionName.equals(lastSessionName)) {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true,
							"#thread import #  ", "getting session: " + sessionName);
					lastSessionName = sessionName;
					String sessionStatus = cSessionStatus.getContents().trim();

					// The access-rights cell is read as a user name; the id it resolves to becomes
					// the session's shownBy value.
					String accessRights = cSessionAccessRights.getContents().trim();
					String shownBy = ServiceLocator.getSelectEngine().getUserIdByName(accessRights);
					if (shownBy == "") {
						shownBy = userName;
					}

					// Only "10", "20" and "30" are accepted; anything else, such as "15" or an
					// empty cell, becomes "10". The status matters only when a new session is
					// created, because existing sessions are reused as they are.
					if (!sessionStatus.equalsIgnoreCase("10") && !sessionStatus.equalsIgnoreCase("20") && !sessionStatus.equalsIgnoreCase("30")) {
						CTraceUtils.trace((short) 1, AppContext.logLevel, true,
								"#thread import #  ", "Invalid value for \"Status\" - Setting default value...");
						sessionStatus = "10";
					}

					CTraceUtils.trace((short) 3, AppContext.logLevel, true,
							"#thread import #  ",
							"creating session: " + campaignFolderPath
									+ "/" + campaignName + "/"
									+ sessionName);
					final int alreadyExistingSessionId = ServiceLocator
							.getSelectEngine().findIdByNameInParent("table_sess",
									"campaign_session_name", sessionName,
									"campaign_id",
									"" + rowCampaignId);

					// An existing session is reused as it is and gets no new agent instance.
					if (alreadyExistingSessionId > 0) {
						CTraceUtils.trace((short) 2, AppContext.logLevel,
								true,
								"#thread import #  ",
								"session " + sessionName + " already exists (id="
										+ alreadyExistingSessionId + ")");
						rowSessionId = alreadyExistingSessionId;
						lastSessionId = rowSessionId;
					} else {
						rowSessionId = createSession(rowCampaignId, sessionName, sessionStatus,
								shownBy, "" + rowSutId);
						CTraceUtils.trace((short) 3, AppContext.logLevel,
								true,
								"#thread import #  ",
								"created session id=" + rowSessionId + "!");

						if (rowSessionId > 0) {
							lastSessionId = rowSessionId;
							// A new session gets one instance of agent 1 (sync type 0). successCount
							// grows by the number of instances inserted, or by one if none was
							// inserted.
							Hashtable<Integer, Integer> keyIds = new Hashtable<Integer, Integer>();
							Hashtable<Integer, Object> keyValues = new Hashtable<Integer, Object>();
							keyIds.put(1, 1);
							keyValues.put(1, (short) 0);
							int customs = ServiceLocator.getAttachmentManager().insertCampaignSessionAgents("" + rowSessionId, keyIds,
									keyValues, false);
							if (customs > 0) {
								successCount += customs;
							} else {
								successCount++;
							}
						}
					}
				}

				// Categories are only looked up, never created; an unknown category abandons the
				// row. lastCategoryNode is updated further down, together with the test.
				final String category = CTextUtils
						.left(
								CTextUtils
										.replaceForbiddenCharacters(cCategory
												.getContents().trim()),
								128);

				if (!category.equals("")
						&& !category.equals(lastCategoryNode)) {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true,
							"#thread import #  ",
							"creating category: " + category);
					final int alreadyExistingCategoryId = ServiceLocator
							.getSelectEngine().getIdByValue("table_category",
									"category_name", category);

					if (alreadyExistingCategoryId <= 0) {
						CTraceUtils.trace((short) 2, AppContext.logLevel,
								true,
								"#thread import #  ",
								"couldn't find the category " + category
										+ "!");

						continue;
					} else {
						CTraceUtils.trace((short) 3, AppContext.logLevel,
								true,
								"#thread import #  ",
								"category " + category
										+ " already exists (id="
										+ alreadyExistingCategoryId + ")");
						rowCategoryId = alreadyExistingCategoryId;
					}
				}
				testFolderPath = CFileUtils
						.removeEndingSlashOrBackslashInPath(cTestFolder
								.getContents().trim());
				// id of the root of the test folder tree
				int tfParentFolderId = 5;
				// The test folder path is resolved only when it or the category differs from the
				// last test's; otherwise the id from the earlier row stays. The cache path starts with
				// the category, so folders under different categories are kept apart.
				if (testFolderPath.length() != 0
						&& (!testFolderPath.equals(lastTestFolderPath)
								|| (category.length() != 0 && !category
										.equals(lastCategoryNode)))) {
					final String[] testFolderNodes = testFolderPath
							.split("/");
					// The cache path starts with the category name. With category "Perf" and path
					// "Web/Login", the keys are "Perf/Web/" and "Perf/Web/Login/". The first node
					// is searched under root 5, filtered by rowCategoryId.
					String testTreePath = category + "/";

					for (int i = 0; i < testFolderNodes.length; i++) {
						String node = CTextUtils
								.replaceForbiddenCharacters(testFolderNodes[i]
										.trim());
						node = CTextUtils.left(node, 128);
						if (hmCreatedTestFolders.get(testTreePath + node + "/") != null) {
							rowTestFolderId = (Integer) hmCreatedTestFolders
									.get(testTreePath + node + "/");
							testTreePath += node + "/";
							tfParentFolderId = rowTestFolderId;
						} else {
							rowTestFolderId = findOrCreateFolder(node,
									tfParentFolderId, (short) 5,
									rowCategoryId);
							if (rowTestFolderId <= 0) {
								break;
							}
							hmCreatedTestFolders.put(testTreePath + node + "/",
									rowTestFolderId);
							testTreePath += node + "/";
							tfParentFolderId = rowTestFolderId;
						}
					}
				}
				// When the block above is skipped because neither path nor category changed, the
				// id from the earlier row is used.
				if (rowTestFolderId <= 0) {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true,
							"#thread import #  ",
							"couldn't find the folder" + " " + testFolderPath
									+ "!");
					continue;
				} else {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true,
							"#thread import #  ",
							"test folder " + testFolderPath + " id="
									+ rowTestFolderId + "!");
				}

				final String testName = CTextUtils
						.left(
								CTextUtils
										.replaceForbiddenCharacters(cTestName
												.getContents().trim()),
								128);

				// The last* values are updated before the lookup. Tests are only looked up inside
				// the resolved test folder, never created. A found test goes into testIds, for
				// attaching to the campaign, and into resultTestIds, for the consolidated result.
				// A test seen again after a different test is added a second time.
				if ((testName.length() != 0 && !testName
						.equals(lastTestName))
						|| (testFolderPath.length() != 0 && !testFolderPath
								.equals(lastTestFolderPath))
						|| (category.length() != 0 && !category
								.equals(lastCategoryNode))) {
					lastCategoryNode = category;
					lastTestFolderPath = testFolderPath;
					lastTestName = testName;

					CTraceUtils.trace((short) 3, AppContext.logLevel,
							true, "#thread import #  ",
							"adding test to the list: "
									+ campaignFolderPath + "/" + testName);
					final int alreadyExistingTestId = ServiceLocator
							.getSelectEngine().findIdByNameInParent("table_test", "test_name",
									testName, "folder_id",
									"" + rowTestFolderId);

					if (alreadyExistingTestId <= 0) {
						CTraceUtils.trace((short) 3, AppContext.logLevel,
								true,
								"#thread import #  ",
								"couldn't find the test " + testName + "!");
						continue;
					} else {
						CTraceUtils.trace((short) 2, AppContext.logLevel,
								true,
								"#thread import #  ",
								"test " + campaignFolderPath + "/"
										+ testName + " already exists (id="
										+ alreadyExistingTestId + ")");
						rowTestId = alreadyExistingTestId;
						lastTestId = rowTestId;
						testIds.add(Integer.valueOf(alreadyExistingTestId));
						resultTestIds.add(Integer.valueOf(lastTestId));
					}
				}

				final String testcaseName = CTextUtils
						.left(
								CTextUtils
										.replaceForbiddenCharacters(cTestcaseName
												.getContents().trim()),
								128);
				// The result text is turned into a Short status, which recordTestcaseResults later
				// unboxes.
				Short resultShort = ConnectionRecovery.parseExecutionStatus(cResult
						.getContents().trim());
				String description = cDescription.getContents().trim();

				// on ajoute le testcase au hashmap pour pouvoir ensuite
				// ajouter ses résultats
				if (testcaseName.length() != 0) {
					CTraceUtils.trace((short) 3, AppContext.logLevel, true,
							"#thread import #  ",
							"adding testcase to the hashmap: "
									+ testcaseName);
					final int alreadyExistingTestcaseId = ServiceLocator
							.getSelectEngine().findIdByNameInParent("table_case", "testcase_name",
									testcaseName, "test_id",
									"" + lastTestId);
					testcaseIds.add(Integer.valueOf(alreadyExistingTestcaseId));
					testcaseStatuses.add(resultShort);
					testcaseResults.add(description);
				}
			}
		}
		// After the last row, the remaining tests are attached to the last campaign and the open
		// session's results are recorded. assignTests checks the campaign id itself.
		excelDocument.close();
		assignTests(lastCampaignId);
		if (lastSessionId > 0) {
			recordTestcaseResults(lastSessionId);
		}

	}

	/**
	 * Attaches all buffered tests in one call and counts one success or one error for the whole
	 * batch. For example, five tests inserted add 1 to successCount. The buffer is replaced only
	 * when a batch was sent; with no valid campaign id, the tests stay buffered.
	 */
	private void assignTests(final int campaignId) {
		if (campaignId > 0 && testIds.size() > 0) {
			int assignedTests = ServiceLocator.getAttachmentManager().insertCampaignTests(testIds, "" + campaignId);
			if (assignedTests > 0) {
				successCount++;
			} else {
				errorCount++;
			}
			testIds = new Vector();
		}

	}

	private final int unitValue = 1;

	/**
	 * Records every buffered testcase result for the session, then sets each buffered test's
	 * consolidated result. The instance is fetched with agent "1" and sync type "0", the same keys
	 * used when a new session gets its agent instance. A non-numeric instance id makes parseInt
	 * throw. All four buffers are cleared at the end; if no testcase was buffered, nothing happens
	 * and nothing is cleared.
	 */
	private void recordTestcaseResults(final int sessionId) {
		if (sessionId > 0 && testcaseIds.size() > 0) {
			CReturnStatus returnStatus;
			int res;
			int testId;
			short executionStatus;
			String description;
			CExecutionStep executionStep;
			Vector<CExecutionStep> vExecutionSteps;
			String newExecutionTime;

			final int instanceId = Integer.parseInt(ServiceLocator.getSelectEngine().getInstanceId(
					"" + sessionId, "1", "0"));
			// Each testcase becomes a CReturnStatus holding one execution step stamped with the
			// current time, carrying its status and description.
			for (int i = 0; i < testcaseIds.size(); i++) {
				testId = (int) ((Integer) testcaseIds.get(i));
				executionStatus = ((Short) testcaseStatuses.get(i)).shortValue();
				description = (String) testcaseResults.get(i);

				newExecutionTime = CCalendarUtils.getCurrentTime();
				vExecutionSteps = new Vector();
				executionStep = new CExecutionStep(newExecutionTime,
						executionStatus, description);
				vExecutionSteps.add(executionStep);
				returnStatus = new CReturnStatus(executionStatus,
						vExecutionSteps);

				// With no instance, the first iteration counts one error, drops all buffered
				// results and returns without recording anything. Otherwise each iteration counts
				// one success here and another when recordTestcaseResult succeeds, so three
				// recorded testcases add 6 to successCount.
				if (instanceId <= 0) {
					errorCount++;
					testcaseIds = new Vector();
					testcaseStatuses = new Vector();
					testcaseResults = new Vector();
					resultTestIds = new Vector();
					return;
				} else {
					successCount++;
				}

				res = ServiceLocator.getAttachmentManager().recordTestcaseResult(sessionId, testId,
						instanceId, returnStatus, CCalendarUtils
								.getCurrentTimeMillis(), userName);
				if (res > 0) {
					successCount++;
				} else {
					errorCount++;
				}
			}

			String strCalculatedResult;
			int intCalculatedResult;
			int testResultId;
			// The consolidated result of each test is read back and written with
			// TestResultPresetter. A value of -1 leaves the test unchanged, and a non-numeric
			// value makes parseShort throw. A test listed twice is updated twice.
			for (Integer integer : (Vector<Integer>) resultTestIds) {
				testResultId = integer;
				strCalculatedResult = ServiceLocator.getSelectEngine().getConsolidatedTestResult(
						"" + testResultId, "" + sessionId, "" + instanceId);
				CTraceUtils.trace((short) 3, AppContext.logLevel, true,
						"[temper edit   ]  ",
						"consolidated testcase results to calculate test result: testId="
								+ testResultId + " sessionId=" + sessionId
								+ " instanceId=" + instanceId + " ==> "
								+ strCalculatedResult);
				intCalculatedResult = Short.parseShort(strCalculatedResult);
				if (intCalculatedResult == -1) {
					continue;
				} else {
					CTraceUtils
							.trace(
									(short) 3,
									AppContext.logLevel,
									true,
									"[temper edit   ]  ",
									"updating test"
											+ " "
											+ testResultId
											+ " result to "
											+ CUtils
													.resultToString((short) intCalculatedResult)
											+ "...");
					TestResultPresetter.setTestResult(sessionId,
							instanceId, (short) intCalculatedResult,
							testResultId, CCalendarUtils
									.getTimezonedInstance().getTimeInMillis());
				}
			}

			// réinitialisation du hash map
			testcaseIds = new Vector();
			testcaseStatuses = new Vector();
			testcaseResults = new Vector();
			resultTestIds = new Vector();
		}

	}

	/**
	 * Returns the id of the folder with this name under parentNode, creating it when absent, or -1
	 * when the insert fails. A new folder adds 1 to successCount and records a change entry. When
	 * the parent id is 13 or less, every accessRights group is added, counting one success or, if
	 * fewer were inserted than requested, one error. Otherwise groups are copied from the parent,
	 * counting one success. For example, 3 groups with 2 inserted add one error.
	 */
	private int findOrCreateRootFolder(final String folderName,
			final int parentNode) {
		final int existingTableCampId = ServiceLocator.getSelectEngine().findIdByNameInParent(
				"table_folder", "folder_name", folderName, "folder_id_2",
				"" + parentNode);
		if (existingTableCampId > 0) {
			CTraceUtils
					.trace(
							(short) 2,
							AppContext.logLevel,
							true,
							"#thread import #  ",
							"root folder " + folderName
									+ " already exists (id="
									+ existingTableCampId + ")");
			return existingTableCampId;
		} else {
			final int result = ServiceLocator.getAttachmentManager().insertFolderInFolder(folderName,
					"" + parentNode, "");
			if (result > 0) {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true,
						"#thread import #  ",
						"inserted root folder " + folderName + " - id="
								+ result);
				successCount++;
				// top-level folders get the user's access rights, sub-folders are linked to their parent
				if (parentNode <= 13) {
					if (accessRights.size() > 0) {
						int insertNb = ServiceLocator.getAttachmentManager().addUserGroupsToFolder(
								accessRights, "" + result);
						if (insertNb != accessRights.size()) {
							errorCount++;
							CTraceUtils
									.trace(
											(short) 1,
											AppContext.logLevel,
											true,
											"#thread import #  ",
											"number of inserted "
													+ "access rights: "
													+ insertNb + " - should be "
													+ accessRights.size()
													+ " !!!");
						} else {
							successCount++;
							CTraceUtils.trace((short) 3,
									AppContext.logLevel, true,
									"#thread import #  ",
									"inserted folder " + folderName
											+ " in user's user groups");
						}
					}
				} else {
					ServiceLocator.getAttachmentManager().copyUserGroupsFromParentFolder(
							"" + parentNode, "" + result);
					successCount++;

				}

				Calendar now = CCalendarUtils.getTimezonedInstance();
				ServiceLocator.getAttachmentManager().insertChange("3",
						"" + result, CCalendarUtils.calendarToString(now),
						userName, "1", "(import)");
				return result;
			} else {
				errorCount++;
				return -1;
			}
		}
	}

	/**
	 * Returns the id of the named folder in the category tree (folderRoot 5) or the company tree
	 * (any other root), creating it when absent; -1 means the insert failed. At the first level,
	 * where parentNode equals folderRoot, the lookup also matches the category or company id.
	 * Deeper levels match the parent only. A new folder counts two successes, one for the insert
	 * and one for the groups copied from its parent, or from the category or company at the first
	 * level.
	 */
	private int findOrCreateFolder(final String folderName,
			final int parentNode, final short folderRoot, final int entityId) {
		boolean isCategory = (folderRoot == 5);
		final String columnToCompare = (isCategory ? "category_id"
				: "company_id");
		int alreadyExistingTableFolderId;

		if (parentNode == folderRoot) {
			alreadyExistingTableFolderId = ServiceLocator.getSelectEngine().findIdByNameInParentAndColumn(
					"table_folder", "folder_name", folderName, "folder_id_2",
					"" + folderRoot, columnToCompare, "" + entityId);
		} else {
			alreadyExistingTableFolderId = ServiceLocator.getSelectEngine().findIdByNameInParent(
					"table_folder", "folder_name", folderName, "folder_id_2",
					"" + parentNode);
		}

		if (alreadyExistingTableFolderId > 0) {
			CTraceUtils.trace((short) 2, AppContext.logLevel, true,
					"#thread import #  ", "folder " + folderName
							+ " already exists (id="
							+ alreadyExistingTableFolderId + ")");
			return alreadyExistingTableFolderId;
		} else {
			int tableFolderId;
			if (isCategory) {
				tableFolderId = ServiceLocator.getAttachmentManager().insertFolderInCategory(folderName,
						"" + parentNode, "" + entityId, "");
			} else {
				tableFolderId = ServiceLocator.getAttachmentManager().insertFolderInCompany(folderName,
						"" + parentNode, "" + entityId, "");
			}
			if (tableFolderId <= 0) {
				errorCount++;
				return -1;
			} else {
				CTraceUtils.trace((short) 3, AppContext.logLevel, true,
						"#thread import #  ",
						"inserted folder " + folderName + " - id="
								+ tableFolderId);
				successCount++;
			}
			if (parentNode != folderRoot) {//si la profondeur de l'arbre est superieure à 2
				ServiceLocator.getAttachmentManager().copyUserGroupsFromParentFolder("" + parentNode,
						"" + tableFolderId);
			} else {
				if (isCategory) {
					ServiceLocator.getAttachmentManager().copyUserGroupsFromCategory("" + entityId,
							"" + tableFolderId);
				} else {
					ServiceLocator.getAttachmentManager().copyUserGroupsFromCompany("" + entityId,
							"" + tableFolderId);
				}

			}
			successCount++;

			Calendar now = CCalendarUtils.getTimezonedInstance();
			ServiceLocator.getAttachmentManager().insertChange("3",
					"" + tableFolderId, CCalendarUtils.calendarToString(now),
					userName, "1", "(import)");
			return tableFolderId;
		}
	}

	/**
	 * Tests buffered for the current campaign, flushed by assignTests.
	 */
	private Vector testIds = new Vector();
	/**
	 * Testcase ids, statuses and descriptions, appended together and kept index-aligned.
	 */
	private Vector testcaseIds = new Vector();
	private Vector testcaseStatuses = new Vector();
	private Vector testcaseResults = new Vector();
	/**
	 * Test ids whose consolidated result is recalculated after the session's testcase results are
	 * recorded.
	 */
	private Vector resultTestIds = new Vector();

	/**
	 * Public tallies of database writes, increased by importSheet and the helpers it calls.
	 */
	public int successCount;
	public int errorCount;
	public int skippedCount;
	public int warningCount;
	int rowCount = 0;
	boolean done = false;
	short lastResult = -1;

	/**
	 * Inserts the campaign into the given folder and returns its id, or -1 after counting an
	 * error. The change entry is written only on success.
	 */
	private int createCampaign(final int folderId, final String campaignName,
			final String description) {
		final int newTableCampId = ServiceLocator.getAttachmentManager().insertCampaign(campaignName,
				"" + folderId, description, "1");
		if (newTableCampId <= 0) {
			errorCount++;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true,
					"#thread import #  ",
					"inserting campaign " + campaignName + " failed!");
			return -1;
		} else {
			successCount++;
			CTraceUtils.trace((short) 3, AppContext.logLevel, true,
					"#thread import #  ",
					"inserted campaign " + campaignName + " - id="
							+ newTableCampId);
		}

		Calendar now = CCalendarUtils.getTimezonedInstance();
		ServiceLocator.getAttachmentManager().insertChange("6",
				"" + newTableCampId, CCalendarUtils.calendarToString(now),
				userName, "1", "(import)");
		return newTableCampId;
	}

	/**
	 * Inserts the session with fixed extra arguments and returns its id, or -1 after counting an
	 * error. The imported status is applied in a separate update after the insert, and only when
	 * the insert succeeded, as is the change entry.
	 */
	private int createSession(final int tableCampId, final String sessionName,
			final String sessionStatus, final String shownBy,
			final String sutId) {

		final int newTablesessId = ServiceLocator.getAttachmentManager().insertCampaignSession(sessionName,
				"" + tableCampId, shownBy, sutId, null,
				"3", "1", "NULL", "NULL", "0");

		if (newTablesessId <= 0) {
			errorCount++;
			CTraceUtils.trace((short) 1, AppContext.logLevel, true,
					"#thread import #  ",
					"inserting session " + sessionName + " failed!");
			return -1;
		} else {
			successCount++;
			CTraceUtils.trace((short) 3, AppContext.logLevel, true,
					"#thread import #  ",
					"inserted session " + sessionName + " - id="
							+ newTablesessId);

			ServiceLocator.getThreadUtils().updateCampaignSessionStatus("" + newTablesessId, sessionStatus);
		}

		Calendar now = CCalendarUtils.getTimezonedInstance();

		ServiceLocator.getAttachmentManager().insertChange("9",
				"" + newTablesessId, CCalendarUtils.calendarToString(now),
				userName, "1", "(import)");

		return newTablesessId;
	}
}
