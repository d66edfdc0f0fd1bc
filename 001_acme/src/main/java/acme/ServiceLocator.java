package acme;

/**
 * Static registry. Each getter returns null until its field has been assigned.
 */
public class ServiceLocator implements ReportSource
{
	private static DataManager dataManager;
	private static SpecificationTreeBuilder specificationTreeBuilder;
	private static TestReportExporter testReportExporter;
	private static ExportManager exportManager;
	private static SpecificationXmlBuilder specificationXmlBuilder;
	private static ImportManager importManager;
	private static SutReportExporter sutReportExporter;
	private static RequirementXmlExporter requirementXmlExporter;
	private static BugTrackerIssues bugTrackerIssues;
	private static DefectQueryBuilder defectQueryBuilder;
	private static AttachmentManager attachmentManager;
	private static SqlDeleteQueries sqlDeleteQueries;
	private static ThreadUtils threadUtils;
	private static ReportManager reportManager;
	private static CampaignSessionTransactions campaignSessionTransactions;

	/**
	 * Both arrays are public and start as null. getReport, getIssueReport and the setters throw
	 * NullPointerException until the arrays are allocated, and ArrayIndexOutOfBoundsException for
	 * an index outside their length.
	 */
	public static AbstractReport[] reports;

	public static AbstractIssueReport[] issueReports;

	private static UserManager userManager;

	public static synchronized DataManager getDataManager()
	{
		return dataManager;
	}

	public static synchronized SpecificationTreeBuilder getSpecificationTreeBuilder()
	{
		return specificationTreeBuilder;
	}

	public static synchronized TestReportExporter getTestReportExporter()
	{
		return testReportExporter;
	}

	public static synchronized ExportManager getExportManager() 
	{
		return exportManager;
	}

	public static synchronized SutReportExporter getSutReportExporter()
	{
		return sutReportExporter;
	}

	public static synchronized RequirementXmlExporter getRequirementXmlExporter() 
	{
		return requirementXmlExporter;
	}

	public static synchronized SpecificationXmlBuilder getSpecificationXmlBuilder()
	{
		return specificationXmlBuilder;
	}

	public static synchronized ImportManager getImportManager()
	{
		return importManager;
	}

	public static synchronized BugTrackerIssues getBugTrackerIssues()
	{
		return bugTrackerIssues;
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

	public static synchronized ReportManager getReportManager()
	{
		return reportManager;
	}

	public static synchronized CampaignSessionTransactions getCampaignSessionTransactions()
	{
		return campaignSessionTransactions;
	}

	public static synchronized UserManager getUserManager()
	{
		return userManager;
	}

	public static synchronized AbstractReport getReport(int i)
	{
		return reports[i];
	}

	public static synchronized AbstractIssueReport getIssueReport(int i)
	{
		return issueReports[i];
	}

	public static void setReport(AbstractReport report,int i)
	{
		reports[i] = report;
	}

	public static void setIssueReport(AbstractIssueReport issueReport, int i)
    {
		issueReports[i] = issueReport;
    }

}
