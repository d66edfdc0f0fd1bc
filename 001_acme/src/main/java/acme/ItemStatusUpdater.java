package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.utils.CCalendarUtils;

import org.w3c.dom.Node;

/**
 * Keeps the coverage of a SUT in step with its requirement links, as RequirementFormatter
 * .updateRequirementStatus does for a requirement: a SUT that gains links goes from 0 to 100, one
 * that loses them all goes back to 0, each time as a new version of its content.
 */
public class ItemStatusUpdater
{
	/**
	 * @return the new coverage, the unchanged coverage, or -1 if an update failed
	 */
	public static short updateStatus(int sutId, boolean covered, CLocalization localization, String timetag)
	{
		Node node = ServiceLocator.getSelectEngine().getSut("" + sutId, false, localization);
		if (node == null) return -1;
		String coverage = CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='3']/@value");
		if (covered == !coverage.equals("0")) return Short.parseShort(coverage);
		String newCoverage = covered ? "100" : "0";
		int version = 1;
		try {
			version = Integer.parseInt(ServiceLocator.getSelectEngine().getSutLatestVersion("" + sutId));
		} catch (NumberFormatException e) {}
		int versionId = ServiceLocator.getAttachmentManager().insertSutContent("" + sutId,
				CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='2']/@value"),
				dateOrNull(CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='7']/@value")),
				dateOrNull(CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='8']/@value")),
				CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='4']"),
				CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='5']"),
				CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='6']"),
				"" + (version + 1), newCoverage);
		if (versionId <= 0) return -1;
		if (ServiceLocator.getAttachmentManager().moveSutTimetag("" + sutId, "" + versionId) <= 0) return -1;
		ServiceLocator.getAttachmentManager().insertChange("11", "" + sutId, CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance()), "10", "28",
				coverage + " -> " + newCoverage);
		return Short.parseShort(newCoverage);
	}

	/** an unset date goes back as NULL */
	private static String dateOrNull(String date)
	{
		return date == null || date.length() == 0 ? null : date;
	}
}
