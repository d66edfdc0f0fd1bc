/*
 * Maps specification status codes 10, 20, 30 and priority codes 10, 20, 30 to display text,
 * colors, coverage percentages and weights. Status text comes first from terminology in
 * AppContext.applicationPropsAlt, copied into static maps at class initialization, and otherwise
 * from the localization. Legend and summary builders join "text:rgb:code" entries with ';'.
 * processSpecificationForm stores a new content revision for a not yet analyzed specification and
 * returns its status.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.utils.CCalendarUtils;

import java.awt.Color;
import java.util.Calendar;
import java.util.HashMap;

import org.w3c.dom.Node;

public class SpecificationStatusUtils implements ReportExportable, IConstants {

	static HashMap statusByText = new HashMap();
	/**
	 * Status code as a Short to its configured term; Short compares by value, so a fresh new
	 * Short(status) finds the entry.
	 */
	static HashMap textByStatus = new HashMap();
	public static HashMap textByKey = new HashMap();


	// configured terminology for the specification statuses
	static {
		// Runs once, on first use of the class, so AppContext.applicationPropsAlt must be set by
		// then and later term changes are not seen. Each term is stored trimmed and only when
		// non-blank; otherwise that status keeps its localized text.
		if (AppContext.applicationPropsAlt.terminologySpecificationStatusNew!=null && 
				AppContext.applicationPropsAlt.terminologySpecificationStatusNew.trim().length()>0) {
			
			statusByText.put( AppContext.applicationPropsAlt.terminologySpecificationStatusNew.trim() , new Short((short) 10)               );         
			textByStatus.put( new Short((short) 10) , AppContext.applicationPropsAlt.terminologySpecificationStatusNew.trim()               );

			textByKey.put( "report.status.New" , AppContext.applicationPropsAlt.terminologySpecificationStatusNew.trim()               );		
		}
		
		if (AppContext.applicationPropsAlt.terminologySpecificationStatusAck!=null && 
				AppContext.applicationPropsAlt.terminologySpecificationStatusAck.trim().length()>0) {
			
			statusByText.put( AppContext.applicationPropsAlt.terminologySpecificationStatusAck.trim() , new Short((short) 20) );
			textByStatus.put( new Short((short) 20) , AppContext.applicationPropsAlt.terminologySpecificationStatusAck.trim() );
		
			textByKey.put( "report.status.Acknowledged" , AppContext.applicationPropsAlt.terminologySpecificationStatusAck.trim())  ;	
		}
		
		if (AppContext.applicationPropsAlt.terminologySpecificationStatusApproved!=null && 
				AppContext.applicationPropsAlt.terminologySpecificationStatusApproved.trim().length()>0) {
			
			statusByText.put( AppContext.applicationPropsAlt.terminologySpecificationStatusApproved.trim() , new Short((short) 30) );
			textByStatus.put( new Short((short) 30) , AppContext.applicationPropsAlt.terminologySpecificationStatusApproved.trim() );

			textByKey.put( "report.status.Approved" , AppContext.applicationPropsAlt.terminologySpecificationStatusApproved.trim()) ;	
		}
		
	}
 
	
	// status text from localized value + configured terminology
	static public String getStatusText(short status) {
		return getLocalizedStatusText(status,AppContext.localization);
	}		// getStatusText
	/**
	 * A configured term wins over the localization key, and codes other than 10, 20 and 30 give
	 * "()". Example: with the acknowledged term " Reviewed ", status 20 yields "Reviewed"; without
	 * it, the "report.status.Acknowledged" text.
	 */
	static public String getLocalizedStatusText ( short status, CLocalization localization ) {
		String // return terminology configured term, if has any...
			term = (String)textByStatus.get(new Short(status) );
		if (term != null) {
			return term ;
		}
		
		// status text from localized keys
		switch(status) {
		case 10 :
			return localization.getTerm("report.status.New");
		case 20 :
			return localization.getTerm("report.status.Acknowledged");
		case 30	:
			return localization.getTerm("report.status.Approved");
		default :
			return "()";
		}
	} // getLocalizedStatusText 
	
	
	/**
	 * Same override-first rule for any key, but only the three report.status keys filled above can
	 * be overridden.
	 */
	static public String getLocalizedTermByKey (String key, CLocalization localization ) {
		String // return terminology value is configured,if has any...
			term = (String)textByKey.get(key );
		if (term != null) {
			return term ;
		}		
		return localization.getTerm(key);
	
	}   // getLocalizedTermByKey 
	
	
	
	/**
	 * Null for codes other than 10, 20 and 30, so callers reading getRGB need one of those codes.
	 */
	static public Color getStatusColor(short status) {
		Color color = null;
		switch(status) {
		case 10 :
			color = IConstantsStyle.COLOR_STATUS_NEW;
			break;
		case 20 :
			color = IConstantsStyle.COLOR_STATUS_ACKNOWLEDGED;
			break;
		case 30	:
			color = IConstantsStyle.COLOR_STATUS_APPROVED;
			break;
		default :
		}
		return color;
	}		// getStatusColor


	static public String getStatusSummary(short category) {
		return buildStatusSummary(category, AppContext.localization);
	}
	
	/**
	 * One "text:rgb:code:flag" entry per LevelTable.LEVELS element, in array order, joined by ';'
	 * with none after the last. rgb is Color.getRGB with alpha, so negative for opaque colors.
	 * Example: status 10 with levels 10, 20, 30 gives a first entry ending ":10:1", since staying
	 * put is allowed; the other flags depend on codes 530 and 529.
	 */
	static public String buildStatusSummary(short status, CLocalization localization) {
		StringBuffer buffer = new StringBuffer();
		for (int i=0 ; i < LevelTable.LEVELS.length; i++) {
			short xx = LevelTable.LEVELS[i];
			buffer.append(getLocalizedStatusText(LevelTable.LEVELS[i].shortValue(),localization));
			buffer.append(":");
			buffer.append(getStatusColor(LevelTable.LEVELS[i].shortValue()).getRGB());
			buffer.append(":");
			buffer.append(xx);
			buffer.append(":");   // whether the transition from the given status is allowed
			buffer.append(isStatusTransitionAllowed(status, xx)?"1":"0");
			if (i<LevelTable.LEVELS.length-1){
				buffer.append(";");
			}
		}
		return buffer.toString();
	}

	/**
	 * Keeping the same status is always allowed; each of the six moves between 10, 20 and 30 needs
	 * its own code from AppContext.acceptsCode, and any other source status is refused.
	 */
	private static boolean isStatusTransitionAllowed(short sourceStatus, short targetStatus) {
		// is applied permisionControl on the link
		if (targetStatus == sourceStatus) {
			return true;
		}
		
		boolean localSetC = acme.AppContext.acceptsCode(805);
		
		switch(sourceStatus) {
		case 10 :
			// && binds tighter than ||, so each target is checked only against its own code.
			if ((targetStatus==20) && acme.AppContext.acceptsCode(530) 
					|| (targetStatus==30) && acme.AppContext.acceptsCode(529) ) {
				return true;
			}
			break;
		case 20 :
			if ((targetStatus==10) && acme.AppContext.acceptsCode(531) 
					|| (targetStatus==30) && acme.AppContext.acceptsCode(532) ) {
				return true;
			}
			break;
		case 30	:
			if ((targetStatus==10) && acme.AppContext.acceptsCode(533) 
					|| (targetStatus==20) && acme.AppContext.acceptsCode(534) ) {
				return true;
			}
			break;
		}
		return false;
	}
	
	/**
	 * With status coverage off every status counts 100 percent; an unknown status uses the
	 * approved percentage, narrowed to short by the cast.
	 */
	static public short getStatusCoveragePercent(short status) {
		
		if (!AppContext.applicationPropsAlt.isCoverageSpecificationStatusEnabled()) {
			return 100;
		} else {
			switch(status) {
			case 10 :
				return (short) AppContext.applicationPropsAlt.getCoverageSpecificationStatusNewPercent();
			case 20 :
				return (short) AppContext.applicationPropsAlt.getCoverageSpecificationStatusAckPercent();
			case 30	:
				return (short) AppContext.applicationPropsAlt.getCoverageSpecificationStatusApprovedPercent();
			default :
				return (short) AppContext.applicationPropsAlt.getCoverageSpecificationStatusApprovedPercent();
			}
		}
	}


	static public String getPriorityText(short priority) {
		return getLocalizedPriorityText (priority, AppContext.localization);
	}				// getPriorityText
	static public String getLocalizedPriorityText(short priority , CLocalization localization) {
		// priority text from localized keys
		switch(priority) {
		case 10 :
			return localization.getTerm("report.priority.High");
		case 20 :
			return localization.getTerm("report.priority.Normal");
		case 30 :
			return localization.getTerm("report.priority.Low");
		default :
			return "()";
		}
	} // getLocalizedPriorityText

	static public Color getPriorityColor(short priority) {
		Color color = null;
		switch(priority) {
		case 10 :
			color = IConstantsStyle.COLOR_PRIORITY_HIGH;
			break;
		case 20 :
			color = IConstantsStyle.COLOR_PRIORITY_NORMAL;
			break;
		case 30 :
			color = IConstantsStyle.COLOR_PRIORITY_LOW;
			break;
		default :
		}
		return color;
	}				// getPriorityColor

	static public String getPriorityLegend() {
		return buildPriorityLegend(AppContext.localization);
	}					// getPriorityLegend

	/**
	 * Walks LevelTable.LEVEL_ALIASES from last to first, so entries appear in reverse array order,
	 * each "text:rgb:code", with no ';' after index 0. Example: aliases 10, 20, 30 list the low
	 * priority first. Priority text has no configured-term override.
	 */
	static public String buildPriorityLegend(CLocalization localization) {
		// as any other legend : as string with ; separated elements
		StringBuffer buffer = new StringBuffer();
		for (int i=LevelTable.LEVEL_ALIASES.length-1 ; i >= 0; i--) {
			
			buffer.append(getLocalizedPriorityText(LevelTable.LEVEL_ALIASES[i].shortValue(),localization));
			
			buffer.append(":");
			buffer.append(getPriorityColor(LevelTable.LEVEL_ALIASES[i].shortValue()).getRGB());
			buffer.append(":");
			buffer.append(LevelTable.LEVEL_ALIASES[i]);
			if (i>0){
				buffer.append(";");
			}
		}
		return buffer.toString();
	}	// buildPriorityLegend
	
	
	
	/**
	 * With priority coverage off every priority weighs 1; an unknown priority takes the high
	 * weight.
	 */
	static public short getPriorityWeight(short priority) {
		
		if (!AppContext.applicationPropsAlt.isCoverageSpecificationPriorityEnabled()) {
			return 1;
		} else {
			switch(priority) {
			case 10 :
				return (short) AppContext.applicationPropsAlt.getCoverageSpecificationPriorityHighWeight();
			case 20 :
				return (short) AppContext.applicationPropsAlt.getCoverageSpecificationPriorityNormalWeight();
			case 30 :
				return (short) AppContext.applicationPropsAlt.getCoverageSpecificationPriorityLowWeight();
			default :
				return (short) AppContext.applicationPropsAlt.getCoverageSpecificationPriorityHighWeight();
			}
		}
	}


	/**
	 * Reads status, title, priority and type from form items 6, 1, 4 and 5 and item 3's text;
	 * status "0" means not analyzed. Any other status is returned parsed without writes on both
	 * paths. For "0", a full analysis stores a revision with status "100" and returns 100, a quick
	 * one stores "0" and returns 0; a failed step returns -1.
	 */
	static public short processSpecificationForm(int specId, boolean complete,
			CLocalization localization, String user) {

		String formId = ""+specId;
		long rc = -1;
		
		Node form = ServiceLocator.getSelectEngine().fetchForm(formId, false, true, localization, user);
		String status = CXmlDocumentFactory.getNodeStringValueFromXPath(form, "/form/formItem[@id='6']/@value");
		String titlu = CXmlDocumentFactory.getNodeStringValueFromXPath(form, "/form/formItem[@id='1']/@value");
		String description = CXmlDocumentFactory.getNodeStringValueFromXPath(form, "/form/formItem[@id='3']");
		String priority = CXmlDocumentFactory.getNodeStringValueFromXPath(form, "/form/formItem[@id='4']/@value");
		String type = CXmlDocumentFactory.getNodeStringValueFromXPath(form, "/form/formItem[@id='5']/@value");

		// scoring method
		short[] values = {0, 0, 0, 0, 0};
		int score = 0;
		short[] vals = {0, 0, 0, 0, 0, 0};
		int iScore = 0;
		// SMART reads five ';'-separated numbers from item 10, INVEST six from item 11, each with
		// its score; fewer parts or a non-numeric part throws, and any other type stores zeros.
		if (AppContext.applicationPropsAlt.getSpecificationScoringType().equals("SMART")) {
			score = CXmlDocumentFactory.getNodeIntegerValueFromXPath(form, "/form/formItem[@id='10']/@value");
			String smartValues = CXmlDocumentFactory.getNodeStringValueFromXPath(form, "/form/formItem[@id='10']/@parameters");
			String[] tmp = smartValues.split(";");

			values[0] = Short.parseShort(tmp[0]);
			values[1] = Short.parseShort(tmp[1]);
			values[2] = Short.parseShort(tmp[2]);
			values[3] = Short.parseShort(tmp[3]);
			values[4] = Short.parseShort(tmp[4]);
		} else if (AppContext.applicationPropsAlt.getSpecificationScoringType().equals("INVEST")) {
			iScore = CXmlDocumentFactory.getNodeIntegerValueFromXPath(form, "/form/formItem[@id='11']/@value");
			String investValues = CXmlDocumentFactory.getNodeStringValueFromXPath(form, "/form/formItem[@id='11']/@parameters");
			String[] tmp = investValues.split(";");

			vals[0] = Short.parseShort(tmp[0]);
			vals[1] = Short.parseShort(tmp[1]);
			vals[2] = Short.parseShort(tmp[2]);
			vals[3] = Short.parseShort(tmp[3]);
			vals[4] = Short.parseShort(tmp[4]);
			vals[5] = Short.parseShort(tmp[5]);
		}

		Calendar calendar = CCalendarUtils.getTimezonedInstance();

		if (complete) {
			// from full analysis

			// check status
			if (status.equals("0")) {
				// Falls back to 1 when the stored revision is not an integer, null included, so
				// the record gets revision 2; a stored "3" gives "4".
				int oldRev = 1;
				try {
					oldRev = Integer.parseInt(ServiceLocator.getSelectEngine().getRevision(formId));
				} catch (NumberFormatException nfe) {}


				// create record
				int recId = ServiceLocator.getAttachmentManager().insertSpecificationContent(formId, titlu, description, type, priority,
					"" + values[0],
					"" + values[1],
					"" + values[2],
					"" + values[3],
					"" + values[4],
					"" + score,
					"" + vals[0],
					"" + vals[1],
					"" + vals[2],
					"" + vals[3],
					"" + vals[4],
					"" + vals[5],
					"" + iScore,
					"" + (oldRev+1),
					"100");

				// Steps run in order: insert the record, link it to the specification, log the
				// change, push custom fields; the first failure stops the rest.
				if (recId <= 0) {
					return -1;
				}

				// link the record to the specification
				rc = ServiceLocator.getAttachmentManager().moveSpecTimetag(formId, "" + recId);
				// On this path a failed link or custom-field push also calls
				// promptRestartOnSqlError; a failed insert does not.
				if (rc <= 0) {
					acme.ConnectionRecovery.promptRestartOnSqlError();
					return -1;
				}
				ServiceLocator.getAttachmentManager().insertChange("5", formId, com.zenrano.xcommon.utils.CCalendarUtils.calendarToString(calendar),
					"10", "28", "0 -> 100");

				// push extended attributes, if any
				rc = acme.ConnectionRecovery.pushCustomFieldsFromForm(form, "" + recId, false);
				if (rc <= 0) {
					acme.ConnectionRecovery.promptRestartOnSqlError();
					return -1;
				}
				return 100;
			}
			// Already analyzed: returned without writing; a non-numeric status throws
			// NumberFormatException.
			return Short.parseShort(status);
		}
		else {
			// from quick analysis

			if (!status.equals("0")) {
				// analyzed
				return Short.parseShort(status);
			}
			else {
				// not analyzed yet
				int oldRev = 1;
				try {
					oldRev = Integer.parseInt(ServiceLocator.getSelectEngine().getRevision(formId));
				} catch (NumberFormatException nfe) {}

				int recId = ServiceLocator.getAttachmentManager().insertSpecificationContent(formId, titlu, description, type, priority,
					"" + values[0], "" + values[1], "" + values[2], "" + values[3], "" + values[4], "" + score,
					"" + vals[0], "" + vals[1], "" + vals[2], "" + vals[3], "" + vals[4], "" + vals[5], "" + iScore,
					"" + (oldRev+1), "0");

				if (recId <= 0) {
					return -1;
				}

				// link the record to the specification
				rc = ServiceLocator.getAttachmentManager().moveSpecTimetag(formId, "" + recId);
				// Here failures return -1 without the restart prompt.
				if (rc <= 0) {
					return -1;
				}

				// status is always "0" here, so the logged move reads "0 -> 0".
				ServiceLocator.getAttachmentManager().insertChange(
					"5",
					formId,
					com.zenrano.xcommon.utils.CCalendarUtils.calendarToString(calendar),
					"10",
					"28", status + " -> 0");

				// push extended attributes, if any
				rc = acme.ConnectionRecovery.pushCustomFieldsFromForm(form, "" + recId, false);
				if (rc <= 0) {
					return -1;
				}
				return 0;
			}
		}
	}		// processSpecificationForm

}
