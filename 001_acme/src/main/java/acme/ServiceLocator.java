/*
 * Keeps process-wide service instances in static fields behind synchronized static getters, so
 * every caller shares one instance of each. register fills the fields, and the getters return null
 * until it has run. The reports and issueReports arrays are not created here; getReport,
 * getIssueReport and the setters index them directly and throw if an array is unassigned or the
 * index is out of range.
 */
package acme;

public class ServiceLocator implements ReportExportable
{
	private static SpecificationTreeBuilder specificationTreeBuilder;
	private static DefectQueryBuilder defectQueryBuilder;
	private static AttachmentManager attachmentManager;
	private static SqlDeleteQueries sqlDeleteQueries;
	private static ThreadUtils threadUtils;
	private static CampaignSessionTransactions campaignSessionTransactions;
	private static SelectEngine selectEngine;
	private static TuService tuService;

	/**
	 * Indexed by the int passed to getReport and setReport; the array's length fixes the valid
	 * indexes.
	 */
	public static RequirementEngine[] reports;

	public static AbstractIssueReport[] issueReports;

	public static synchronized SpecificationTreeBuilder getSpecificationTreeBuilder()
	{
		return specificationTreeBuilder;
	}

	public static synchronized AttachmentManager getAttachmentManager()
	{
		return attachmentManager;
	}

	public static synchronized SqlDeleteQueries getSqlDeleteQueries()
	{
		return sqlDeleteQueries;
	}

	public static synchronized DefectQueryBuilder getDefectQueryBuilder()
	{
		return defectQueryBuilder;
	}

	public static synchronized ThreadUtils getThreadUtils()
	{
		return threadUtils;
	}

	public static synchronized CampaignSessionTransactions getCampaignSessionTransactions()
	{
		return campaignSessionTransactions;
	}

	public static synchronized SelectEngine getSelectEngine()
	{
		return selectEngine;
	}

	public static synchronized TuService getTuService()
	{
		return tuService;
	}

	/**
	 * Called once by the server start with the engine instances.
	 */
	public static synchronized void register(SelectEngine select, AttachmentManager insert, ThreadUtils update, SqlDeleteQueries delete,
			CampaignSessionTransactions transactions, SpecificationTreeBuilder treeBuilder, TuService folders)
	{
		// Parameters are stored by type rather than by name: insert goes to attachmentManager,
		// update to threadUtils, delete to sqlDeleteQueries and folders to tuService.
		selectEngine = select;
		attachmentManager = insert;
		threadUtils = update;
		sqlDeleteQueries = delete;
		campaignSessionTransactions = transactions;
		specificationTreeBuilder = treeBuilder;
		tuService = folders;
	}

	public static synchronized RequirementEngine getReport(int i)
	{
		return reports[i];
	}

	public static synchronized AbstractIssueReport getIssueReport(int i)
	{
		return issueReports[i];
	}

	public static void setReport(RequirementEngine report,int i)
	{
		reports[i] = report;
	}

	public static void setIssueReport(AbstractIssueReport issueReport, int i)
    {
		issueReports[i] = issueReport;
    }

}
