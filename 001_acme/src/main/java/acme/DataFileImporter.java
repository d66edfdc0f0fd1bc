/*
 * Reads result rows from one sheet of an Excel workbook and records each row as a testcase result
 * of a campaign session, counting successes and failures in two public counters. importRows opens
 * the workbook, then finds the agent's instance in the session, attaching the agent first when it
 * has none. Each row's test name is resolved through the campaign's test list, and its testcase
 * name within that test. The row's status is then recorded with a single execution step.
 * Afterwards every test that got a recorded result has its consolidated result read back and set.
 * Callers read insertedCount and failedCount after importRows returns.
 */
package acme;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

/**
 * Imports the results of a campaign session from one sheet of a workbook. Row 0 holds headers;
 * columns 0 to 3 hold the test name (a test of the session's campaign), the testcase name, the
 * result (a label of the user's language) and a comment. The results are recorded on the first
 * instance of the agent in the session (added when missing), then each test's result is
 * consolidated from its testcases. Failures are logged and counted, never thrown.
 */
public class DataFileImporter implements ReportExportable {
	private final int sessionId;
	private final File file;
	private final int sheetIndex;
	/**
	 * Rows 1 to rowCount inclusive are read. When the workbook or the agent instance cannot be
	 * obtained, the whole count becomes failedCount.
	 */
	private final int rowCount;
	private final String userId;
	private final String agentId;
	private final CLocalization localization;
	/**
	 * Both counters start at 0 and grow only in importRows. In the row loop each row adds to
	 * exactly one of them.
	 */
	public int insertedCount;
	public int failedCount;

	public DataFileImporter(int sessionId, File file, int sheetIndex, int rowCount, String userId, String agentId, CLocalization localization, String label) {
		this.sessionId = sessionId;
		this.file = file;
		this.sheetIndex = sheetIndex;
		this.rowCount = rowCount;
		this.userId = userId;
		this.agentId = agentId;
		this.localization = localization;
	}

	public void importRows() {
		Sheet sheet;
		Workbook workbook = null;
		try {
			WorkbookSettings workbookSettings = new WorkbookSettings();
			// The same encoding ExcelSheetCounter uses when it counts the rows of the sheet.
			workbookSettings.setEncoding("Cp1252");
			workbook = Workbook.getWorkbook(this.file, workbookSettings);
			sheet = workbook.getSheet(this.sheetIndex);
		} catch (Exception exception) {
			exception.printStackTrace();
			if (workbook != null)
				workbook.close();
			// No row was read, so every announced row counts as failed.
			this.failedCount = this.rowCount;
			return;
		}
		// An empty id means the agent has no instance "0" in this session. The agent is then
		// attached with value 1 and sync type 0, and the lookup is repeated once.
		String instanceId = ServiceLocator.getSelectEngine().getInstanceId("" + this.sessionId, this.agentId, "0");
		if (instanceId.length() == 0) {
			Hashtable agents = new Hashtable();
			Hashtable syncTypes = new Hashtable();
			agents.put(Integer.valueOf(this.agentId), 1);
			syncTypes.put(Integer.valueOf(this.agentId), (short) 0);
			ServiceLocator.getAttachmentManager().insertCampaignSessionAgents("" + this.sessionId, agents, syncTypes, false);
			instanceId = ServiceLocator.getSelectEngine().getInstanceId("" + this.sessionId, this.agentId, "0");
		}
		if (instanceId.length() == 0) {
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "no instance of agent " + this.agentId + " in session " + this.sessionId);
			workbook.close();
			this.failedCount = this.rowCount;
			return;
		}
		String campaignId = ServiceLocator.getSelectEngine().getCampaignIdOfSession("" + this.sessionId);
		Hashtable testIds = CConversionUtils.xmlListToStringStringHashtable(ServiceLocator.getSelectEngine().getCampaignXml(campaignId), "name", "id");
		Vector resultTestIds = new Vector();
		// Starting at 1 skips the header row. A sheet counted with 5 data rows is read from row 1
		// to row 5.
		for (int row = 1; row <= this.rowCount; row++) {
			String testName = sheet.getCell(0, row).getContents().trim();
			String testcaseName = sheet.getCell(1, row).getContents().trim();
			// A negative status means the label matched no result term of the given localization.
			short status = ConnectionRecovery.parseExecutionStatusLocalized(this.localization, sheet.getCell(2, row).getContents().trim());
			String comment = sheet.getCell(3, row).getContents().trim();
			String testId = (String) testIds.get(testName);
			// A test name absent from the campaign gives -1. Otherwise the testcase is looked up
			// by name among that test's rows, and a non-positive id means it was not found.
			int testcaseId = testId == null ? -1 : ServiceLocator.getSelectEngine().findIdByNameInParent("table_case", "testcase_name", testcaseName, "test_id", testId);
			if (testcaseId <= 0 || status < 0) {
				CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "row " + row + ": unknown test/testcase " + testName + "/" + testcaseName + " or result");
				this.failedCount++;
				continue;
			}
			Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
			steps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), status, comment));
			// A positive return counts as inserted. The test id is kept once, however many of its
			// testcases succeed, so each test is consolidated a single time after the loop.
			if (ServiceLocator.getAttachmentManager().recordTestcaseResult(this.sessionId, testcaseId, Integer.parseInt(instanceId), new CReturnStatus(status, steps),
					CCalendarUtils.getCurrentTimeMillis(), this.userId) > 0) {
				this.insertedCount++;
				if (!resultTestIds.contains(testId))
					resultTestIds.add(testId);
			} else {
				this.failedCount++;
			}
		}
		// The sheet is no longer read past this point. Consolidation only queries the stored
		// results.
		workbook.close();
		for (int i = 0; i < resultTestIds.size(); i++) {
			// A consolidated value of -1 leaves that test's result as it was.
			short result = Short.parseShort(ServiceLocator.getSelectEngine().getConsolidatedTestResult((String) resultTestIds.get(i), "" + this.sessionId, instanceId));
			if (result != -1)
				TestResultPresetter.setTestResult(this.sessionId, Integer.parseInt(instanceId), result, Integer.parseInt((String) resultTestIds.get(i)),
						CCalendarUtils.getTimezonedInstance().getTimeInMillis());
		}
	}
}
