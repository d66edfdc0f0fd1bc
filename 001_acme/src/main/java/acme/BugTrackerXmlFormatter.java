package acme;

import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The issues of a third-party tracker project as the defect XML of the bug-tracking export
 * (BugTrackerIssues), in the form of the integrated and generic defects.
 */
public class BugTrackerXmlFormatter
{
	/** issues: Integer id to IssueRecord; the url is the connector's url pattern with the issue key in place of bug_id */
	public static String defectsToXml(int connectorIndex, Hashtable issues)
	{
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = issues.elements(); e.hasMoreElements();)
		{
			IssueRecord issue = (IssueRecord) e.nextElement();
			sb.append("<defect cId=\"" + AppContext.bugTrackingConnectorTypes[connectorIndex] + "\" id=\"" + issue.id + "\" externalId=\"" + CTextUtils.escapeAttributeString(issue.key)
					+ "\" name=\"" + CTextUtils.escapeAttributeString(issue.name) + "\" priority=\"" + issue.priority + "\" severity=\"" + issue.severity
					+ "\" reporter=\"" + CTextUtils.escapeAttributeString(issue.reporter) + "\" status=\"" + issue.status
					+ "\" url=\"" + CTextUtils.escapeAttributeString(AppContext.bugTrackingPropsAlt.urlPattern[connectorIndex].replaceFirst("bug_id", issue.key)) + "\">\n");
			sb.append("<description><![CDATA[" + CTextUtils.escapeStringForCDATA(CConversionUtils.pseudoHtmlToHtml(issue.description, false)) + "]]></description>\n");
			sb.append("</defect>\n");
		}
		return sb.toString();
	}
}
