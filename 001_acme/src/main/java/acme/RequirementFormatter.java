package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.awt.Color;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * This class takes care of formatting different types of requirement data in different styles.
 */
public class RequirementFormatter implements ReportExportable, IConstants {

	/**
	 * Filled only by the static block below, with the status codes 10, 20 and 30 used by
	 * getStatusName.
	 */
	static HashMap	codeByTerm = new HashMap	();
	static HashMap	termByCode = new HashMap	();
	/**
	 * Keyed by localization key (e.g. "report.status.New"), not by status code; read by
	 * localizeStatusKey.
	 */
	public static HashMap termOverrides = new HashMap ();

        static {
                 // Runs once at class load and reads the settings as they are then; later changes
                 // to the terminology settings are not picked up. A null or blank term adds no
                 // entry, so that status keeps its locale label. Terms are trimmed before use as
                 // keys and values.
                 if (AppContext.applicationPropsAlt.terminologyRequirementStatusNew != null && AppContext.applicationPropsAlt.terminologyRequirementStatusNew.trim().length() > 0) {
                         codeByTerm.put (AppContext.applicationPropsAlt.terminologyRequirementStatusNew.trim(), Short.valueOf((short)10));
                         termByCode.put (Short.valueOf((short)10), AppContext.applicationPropsAlt.terminologyRequirementStatusNew.trim());
                         termOverrides.put ("report.status.New", AppContext.applicationPropsAlt.terminologyRequirementStatusNew.trim());
                 }
                 if (AppContext.applicationPropsAlt.terminologyRequirementStatusAck != null && AppContext.applicationPropsAlt.terminologyRequirementStatusAck.trim().length() > 0) {
                         codeByTerm.put (AppContext.applicationPropsAlt.terminologyRequirementStatusAck.trim(), Short.valueOf((short)20));
                         termByCode.put (Short.valueOf((short)20), AppContext.applicationPropsAlt.terminologyRequirementStatusAck.trim());
                         termOverrides.put ("report.status.Acknowledged", AppContext.applicationPropsAlt.terminologyRequirementStatusAck.trim());
                 }
                 if (AppContext.applicationPropsAlt.terminologyRequirementStatusApproved != null && AppContext.applicationPropsAlt.terminologyRequirementStatusApproved.trim().length() > 0) {
                         codeByTerm.put (AppContext.applicationPropsAlt.terminologyRequirementStatusApproved.trim(), Short.valueOf((short)30));
                         termByCode.put (Short.valueOf((short)30), AppContext.applicationPropsAlt.terminologyRequirementStatusApproved.trim());
                         termOverrides.put ("report.status.Approved", AppContext.applicationPropsAlt.terminologyRequirementStatusApproved.trim());
                 }
        }
     
    /**
     * Returns the type (functional or non-functional) of a requirement.
     *
	 * @param	globalType
     * @return String The global type: either 'Functional' or 'Non-functional'.
     */
    public static String getGlobalTypeName (short globalType) {
		return getGlobalTypeName (globalType, AppContext.localization);
	}

    /**
     * Returns the type (functional or non-functional) of a requirement.
     *
	 * @param	globalType
	 * @param	localization
     * @return String The global type: either 'Functional' or 'Non-functional'.
     */
    public static String getGlobalTypeName (short globalType, CLocalization localization) {
		// Only codes 1 and 2 have a name; any other code yields "()".
		switch (globalType) {
			case 1 :
				return localization.getTerm("report.globaltype.Functional");
			case 2 :
				return localization.getTerm("report.globaltype.Non_Functional");
			default :
				return "()";
		}
    }

    /**
     * Returns the global type code from its string representation.
     *
	 * @param	strType
     * @return short The code (1: functional, 2: non-functional)
     */
    public static short parseGlobalType (String strType) {
		return parseGlobalType (strType, AppContext.localization);
	}

    /**
     * Returns the global type code from its string representation.
     *
	 * @param	strType
	 * @param	localization
     * @return short The code (1: functional, 2: non-functional)
     */
    public static short parseGlobalType (String strType, CLocalization localization) {
		// Exact, case-sensitive match against the localized terms. Any other string yields 1, and
		// a null strType throws NullPointerException.
		if (strType.equals(localization.getTerm("report.globaltype.Functional")))
			return (1);
		if (strType.equals(localization.getTerm("report.globaltype.Non_Functional")))
			return (2);
		return (1);
    }

    /**
     * Returns the type name of a requirement.
     *
	 * @param	type
	 * @param	localization
     * @return String The type name.
     */
    public static String getRequirementTypeName (int type, CLocalization localization) {
    	// With custom types the stored name is shown as is; otherwise it is a localization key.
    	// The result is never null: a missing term becomes "".
    	String name = (String) AppContext.requirementTypeNames.get(type);
    	if (AppContext.customRequirementTypes)
    		name = (name != null) ? name : localization.getTerm("requirement_type.Undefined");
    	else
    		name = (name != null) ? localization.getTerm(name, true) : localization.getTerm("requirement_type.Undefined");

		if (name == null) name = "";
    	return name;
    }

    /**
     * Returns the type code from its string representation.
     *
	 * @param	strType
     * @return int The type code (100 if not found)
     */
    public static int parseRequirementType (String strType) {
		return parseRequirementType (strType, AppContext.localization);
	}
    
    /**
     * Returns the type code from its string representation.
     *
	 * @param	strType
	 * @param	localization
     * @return int The type code (100 if not found)
     */
    public static int parseRequirementType (String strType, CLocalization localization) {
		// The first id whose name matches wins. Custom names are compared raw, built-in ones after
		// localization, both case-sensitive.
		Enumeration enumeration = AppContext.requirementTypeIds.elements();
		while (enumeration.hasMoreElements()) {
                    int type = (Integer)enumeration.nextElement();
                    if (AppContext.customRequirementTypes) {
                            if (((String) AppContext.requirementTypeNames.get(type)).equals(strType))
                                    return (type);
                    }
                    else if (localization.getTerm((String) AppContext.requirementTypeNames.get(type)).equals(strType))
                            return (type);
                }
       	return (100); // arbitrary
   	 }

    /**
     * Returns a formatted description of a requirement status identified by its code.
     *
	 * @param	status
     * @return String The formatted status name.
     */
    public static String getStatusName (short status) {
		return getStatusName (status, AppContext.localization);
	}
    
    /**
     * Returns a formatted description of a requirement status identified by its code.
     *
	 * @param	status
	 * @param	localization
     * @return String The formatted status name.
     */
    public static String getStatusName (short status, CLocalization localization) {
		// status is boxed to Short, which matches the Short keys of termByCode; an Integer key
		// would never be found.
		String name = (String) termByCode.get(status);
		if (name != null) return (name);
		
		switch (status) {
			case 10 :
				return localization.getTerm("report.status.New");
			case 20 :
				return localization.getTerm("report.status.Acknowledged");
			case 30 :
				return localization.getTerm("report.status.Approved");
			default :
				return "()";
		}
    }
    
    /**
     * Replaces any status labels from the locale with overrides from the terminology section in Settings.
     *
	 * @param	term          The status key (e.g. "report.status.New")
	 * @param   localization  The localization
     * @return String
     */
    public static String localizeStatusKey (String term, CLocalization localization) {
		// An override from the terminology settings takes precedence over the locale term.
		String label = (String) termOverrides.get(term);
		return (label != null) ? label : localization.getTerm(term);
    }

    /**
     * Returns the color of a requirement status identified by its code.
     *
	 * @param	status
     * @return Color The color.
     */
    public static Color getStatusColor (short status) {
	// Only 10, 20 and 30 have a colour; other codes yield null.
	Color color = null;

	switch (status) {
	case 10 :
	    color = IConstantsStyle.COLOR_STATUS_NEW;
	    break;
	case 20 :
	    color = IConstantsStyle.COLOR_STATUS_ACKNOWLEDGED;
	    break;
	case 30 :
	    color = IConstantsStyle.COLOR_STATUS_APPROVED;
	    break;
	}
	return (color);
    }

    /**
     * Serializes the requirement statuses (name, color, code and whether the
     * transition from the current status is allowed).
     *
     * @param   current   current status
     * @param   localization
     * @return String The serialized statuses
     *
     */
    public static String serializeStatusOrder (short current, CLocalization localization) {
		// Builds "name:rgb:code:allowed" per status, joined by ";" with no trailing separator.
		// getRGB includes the alpha bits, so an opaque colour is negative, e.g. 0xFF0000FF gives
		// -16776961.
		StringBuffer statusString = new StringBuffer();
	
		// getRGB is called on each colour, so every code in shortPresets must be 10, 20 or 30.
		for (int i = 0; i < PresetValues.shortPresets.length; ++i) {
	    	short requirementStatus = PresetValues.shortPresets[i];
	    
	    	// status name
	    	statusString.append(RequirementFormatter.getStatusName(PresetValues.shortPresets[i], localization));
	    	statusString.append(":");
	    
			// status color
			statusString.append(RequirementFormatter.getStatusColor(PresetValues.shortPresets[i]).getRGB());
			statusString.append(":");
	    
			// status code
			statusString.append(requirementStatus);
			statusString.append(":");

			// transition allowed?
			statusString.append((isTransitionAllowed(current, requirementStatus)) ? "1" : "0");
			
			// separator
			if (i < (PresetValues.shortPresets.length - 1)) {
		    	statusString.append(";");
			}
		}
        
    	return (statusString.toString());
    }
    
    /**
     * Determines whether a transition to target status is allowed from current status, given user
     * feature set.
     * @param current	current status
     * @param target	target status
     * @return	true if the transition is allowed
     */
    private static boolean isTransitionAllowed (short current, short target) {
        // Keeping the current status is always allowed. Each other direction needs its own
        // acceptsCode check, and an unknown current status allows no change.
        if (target == current) return (true);
        switch (current) {
        	case 10 :
            	if ((target == 20 && AppContext.acceptsCode(430)) || (target == 30 && AppContext.acceptsCode(429))) return (true);
            	break;
        	case 20 :
            	if ((target == 10 && AppContext.acceptsCode(431)) || (target == 30 && AppContext.acceptsCode(432))) return (true);
            	break;
        	case 30 :
            	if ((target == 10 && AppContext.acceptsCode(433)) || (target == 20 && AppContext.acceptsCode(434))) return (true);
            	break;
		}
        return (false);
   }
    
    /**
     * Maps the status of a requirement to its coverage level.
     *
	 * @param	status
     * @return short The level.
     */
    public static short getStatusCoveragePercent (short status) {
    	// When status coverage is disabled every status counts fully. An unknown code gets the
    	// Approved percentage, and the setting is truncated to short.
    	if (!AppContext.applicationPropsAlt.isCoverageRequirementStatusEnabled()) return (100);
    	
		switch (status) {
			case 10 :
			    return ((short) AppContext.applicationPropsAlt.getCoverageRequirementStatusNewPercent());
			case 20 :
			    return ((short) AppContext.applicationPropsAlt.getCoverageRequirementStatusAckPercent());
			case 30 :
			default:
			    return ((short) AppContext.applicationPropsAlt.getCoverageRequirementStatusApprovedPercent());
		}
    }

    /**
     * Returns a formatted description of a priority identified by its code.
     *
	 * @param	priority
     * @return String The formatted priority.
     */
    public static String getPriorityName (short priority) {
		return getPriorityName (priority, AppContext.localization);
	}

    /**
     * Returns a formatted description of a priority identified by its code.
     *
	 * @param	priority
	 * @param	localization
     * @return String The formatted priority.
     */
    public static String getPriorityName (short priority, CLocalization localization) {
		// An unknown priority yields "???", not the "()" used elsewhere.
		switch (priority) {
		    case 10 :
				return localization.getTerm("report.priority.High");
		    case 20 :
				return localization.getTerm("report.priority.Normal");
		    case 30 :
				return localization.getTerm("report.priority.Low");
		    default :
				return "???";
		}
    }

    /**
     * Returns the color associated with a priority identified by a code.
     *
	 * @param	priority
     * @return Color The corresponding color.
     */
    public static Color getPriorityColor (short priority) {
		// Only 10, 20 and 30 have a colour; other codes yield null.
		Color color = null;

		switch (priority) {
	    	case 10 :
				color = IConstantsStyle.COLOR_PRIORITY_HIGH;
				break;
	    	case 20 :
				color = IConstantsStyle.COLOR_PRIORITY_NORMAL;
				break;
	    	case 30 :
				color = IConstantsStyle.COLOR_PRIORITY_LOW;
				break;
		}
		return (color);
    }

    /**
     * Returns the repository priority order as a string.
     *
     */
  public static String serializePriorityOrder () {
		return serializePriorityOrder (AppContext.localization);
	}

    /**
     * Returns the repository priority order as a string.
     *
     */
    public static String serializePriorityOrder (CLocalization localization) {
	// Walks mediumPresets from last to first, so the output is in reverse array order. Entries are
	// "name:rgb:code" joined by ";", named and coloured through TextFormatter.
	StringBuffer priorityString = new StringBuffer();

	for (int i = PresetValues.mediumPresets.length - 1; i >= 0; --i) {
	    
	    // priority name
	    priorityString.append(getPriorityName(PresetValues.mediumPresets[i], localization));
	    priorityString.append(":");
	    
	    // priority color
	    priorityString.append(getPriorityColor(PresetValues.mediumPresets[i]).getRGB());
	    priorityString.append(":");
	    
	    // priority code
	    priorityString.append(PresetValues.mediumPresets[i]);
	    
	    // separator
	    if (i > 0)
		priorityString.append(";");
	}
        return (priorityString.toString());
    }

    /**
     * Maps the priority of a requirement to its coverage weight.
     *
	 * @param	priority
     * @return short The weight.
     */
    public static short getPriorityCoverageWeight (short priority) {
    	// When priority weighting is disabled every priority weighs 1. An unknown code shares the
    	// High weight through the default label.
    	if (!AppContext.applicationPropsAlt.isCoverageRequirementPriorityEnabled()) return (1);
    	
		switch (priority) {
			case 10 :
			default :
			    return ((short) AppContext.applicationPropsAlt.getCoverageRequirementPriorityHighWeight());
			case 20 :
			    return ((short) AppContext.applicationPropsAlt.getCoverageRequirementPriorityNormalWeight());
			case 30 :
			    return ((short) AppContext.applicationPropsAlt.getCoverageRequirementPriorityLowWeight());
		}
    }

    /**
     * Computes and returns the requirement risk score.
     * @param	usage		usage criticality
     * @param	impact		impact level
     * @return	the risk score
     */
    public static int computeRiskScore (int usage, int complexity, int maturity, int impact) {
		System.err.println ("- - - - usage      = " + usage);
		System.err.println ("- - - - complexity = " + complexity);
		System.err.println ("- - - - maturity   = " + maturity);
		System.err.println ("- - - - impact     = " + impact);
    	// prob is the weighted mean of usage, complexity and maturity. If the three weights sum to
    	// zero, double division gives NaN or infinity instead of throwing.
    	double	prob = ((double) AppContext.applicationPropsAlt.getRiskProbabilityUsageWeight() * usage
    					 + (double) AppContext.applicationPropsAlt.getRiskProbabilityComplexityWeight() * complexity
    					 + (double) AppContext.applicationPropsAlt.getRiskProbabilityMaturityWeight() * maturity)
    					 / ((double) AppContext.applicationPropsAlt.getRiskProbabilityUsageWeight()
    					 	+ AppContext.applicationPropsAlt.getRiskProbabilityComplexityWeight()
    					 	+ AppContext.applicationPropsAlt.getRiskProbabilityMaturityWeight() );
    	// Example: weights 1, 1, 1 with usage 3, complexity 2, maturity 1 gives prob 2.0 and
    	// prob100 200; with impact 3 the score is 600.
    	short	prob100 = (short) Math.round(prob * 100);
		System.err.println ("- - - - ==> prob = " + prob + " --> " + prob100);
		return (prob100 * impact);
    }

    /**
     * Maps a risk score to its equivalent label (e.g. "HIGH").
     * @param	risk	the score
     * @return	the label
     */
    public static String getRiskLabel (int risk) {
		return getRiskLabel (risk, AppContext.localization);
    }

    /**
     * Maps a risk score to its equivalent label (e.g. "HIGH").
     * @param	risk			the score
     * @param	localization
     * @return	the label
     */
    public static String getRiskLabel (int risk, CLocalization localization) {
    	// Limits are checked from highest to lowest, so they must satisfy Maximum >= High >=
    	// Moderate >= 100. The values 10, 20, 30 and 40 are also taken as level codes and map to
    	// their own level. 0 to 99 means not set; negatives yield "()".
    	if ((risk >= AppContext.applicationPropsAlt.getRiskLimitMaximum()) || (risk == 10))
    		return (localization.getTerm("report.risk.Maximum"));
    	else if ((risk >= AppContext.applicationPropsAlt.getRiskLimitHigh()) || (risk == 20))
    		return (localization.getTerm("report.risk.High"));
    	else if ((risk >= AppContext.applicationPropsAlt.getRiskLimitModerate()) || (risk == 30))
    		return (localization.getTerm("report.risk.Moderate"));
    	else if ((risk >= 100) || (risk == 40))
    		return (localization.getTerm("report.risk.Minimum"));
    	else if (risk >= 0)
    		return (localization.getTerm("report.risk.Not_set"));
		else
			return ("()");
    }

    /**
     * Maps a risk score to its equivalent level code (e.g. 20 for high).
     * @param	risk	the score
     * @return	the level
     */
    public static short getRiskCode (int risk) {
    	// Same thresholds as getRiskLabel, but a negative score maps to 50 (not set) instead of
    	// "()".
    	if ((risk >= AppContext.applicationPropsAlt.getRiskLimitMaximum()) || (risk == 10))
    		return (10);
    	else if ((risk >= AppContext.applicationPropsAlt.getRiskLimitHigh()) || (risk == 20))
    		return (20);
    	else if ((risk >= AppContext.applicationPropsAlt.getRiskLimitModerate()) || (risk == 30))
    		return (30);
    	else if ((risk >= 100) || (risk == 40))
    		return (40);
    	else
    		return (50);
    }

    /**
     * Returns a formatted description of a risk level identified by its code.
     *
	 * @param	risk
     * @return String The formatted risk.
     */
    public static String getRiskLevelName (short risk) {
		return getRiskLevelName (risk, AppContext.localization);
	}

    /**
     * Returns a formatted description of a risk level identified by its code.
     *
	 * @param	risk
	 * @param	localization
     * @return String The formatted risk.
     */
    public static String getRiskLevelName (short risk, CLocalization localization) {
		// Names the codes returned by getRiskCode.
		switch (risk) {
		    case 10 :
				return (localization.getTerm("report.risk.Maximum"));
		    case 20 :
				return localization.getTerm("report.risk.High");
		    case 30 :
				return localization.getTerm("report.risk.Moderate");
		    case 40 :
				return localization.getTerm("report.risk.Minimum");
		    case 50 :
				return localization.getTerm("report.risk.Not_set");
		    default :
				return "()";
		}
    }

    /**
     * Returns the color associated with a risk identified by a code.
     *
	 * @param	risk
     * @return Color The corresponding color.
     */
    public static Color getRiskColor (short risk) {
		// Only codes 10 to 50 have a colour; other codes yield null.
		Color color = null;

		switch (risk) {
	    	case 10 :
				color = IConstantsStyle.COLOR_RISK_MAXIMUM;
				break;
	    	case 20 :
				color = IConstantsStyle.COLOR_RISK_HIGH;
				break;
	    	case 30 :
				color = IConstantsStyle.COLOR_RISK_MODERATE;
				break;
	    	case 40 :
				color = IConstantsStyle.COLOR_RISK_MINIMUM;
				break;
	    	case 50 :
				color = IConstantsStyle.COLOR_RISK_NOT_SET;
				break;
		}
		return (color);
    }

    /**
     * Checks whether string argument represents a valid requirement risk code wrt reporting purposes
     * (a number between 0 and 5).
     * @param	strCode		string to check
     * @return	true if valid
     */
    public static boolean isValidRiskCode (String strCode) {
    	// Accepts 0 to 5 inclusive, a range distinct from the level codes 10 to 50. Null,
    	// non-numeric or out-of-short-range text throws NumberFormatException and yields false.
    	try {
    		short code = Short.parseShort(strCode);
    		return ((code < 0) || (code > 5)) ? false : true;
    	} catch (NumberFormatException e) {
    		return (false);
    	}
    }
    
    /**
     * Updates the status of a requirement based on the values of its custom fields, formerly known
     * as satisfaction form.
     * @param	specId			the requirement id
     * @param	satisfied		true to move a status of 0 to 100, false to move any other status to 0
     * @param	localization	the target locale
     * @param	labelResponse	passed on when fetching the requirement form
     * @return	the new status, the unchanged status, or -1 if an update failed
     */
    public static short updateRequirementStatus (int specId, boolean satisfied, CLocalization localization, String labelResponse) {
		// fetch spec in its satisfaction forms format
		Node node = ServiceLocator.getSelectEngine().getRequirementForm(""+specId, false, true, localization, labelResponse);
		
		// Each form item id is read into the variable named for it. Item 3 is read as element
		// text; the others are read from @value.
		String status = CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='7']/@value");
		String specName = CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='5']/@value");
		String specType = CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='4']/@value");
		String specAuthor = CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='3']");
		String globalType = CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='6']/@value");
		int specLinkedTests = CXmlDocumentFactory.getNodeIntegerValueFromXPath(node, "/form/formItem[@id='8']/@value");
		String params8 = CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='8']/@parameters");
		// The parameters of item 8 hold usage;complexity;maturity;impact in that order. Fewer
		// fields or non-numeric text throws, and the exception reaches the caller.
		String[] substrings8 = params8.split(";");
		short usage = Short.parseShort(substrings8[0]);
		short complexity = Short.parseShort(substrings8[1]);
		short maturity = Short.parseShort(substrings8[2]);
		short impact = Short.parseShort(substrings8[3]);
		// Scores stay 0 for the scoring scheme not in use, so the new version row stores zeros for
		// it.
		int specInvestScore = 0; // overall INVEST score
		short specInvestIndependent = 0;
		short specInvestNegotiable = 0;
		short specInvestValuable = 0;
		short specInvestEstimatable = 0;
		short specInvestSmall = 0;
		short specInvestTestable = 0;
		int specSmartScore = 0; // overall SMART score	
		String params10;
		String params11;
		short smart1 = 0;
		short smart2 = 0;
		short smart3 = 0;
		short smart4 = 0;
		short smart5 = 0;
		
		// Case-sensitive. Any other scoring type leaves both score sets at 0. Item 10 must hold
		// five fields and item 11 six.
		if (AppContext.applicationPropsAlt.getRequirementScoringType().equals("SMART")) {
			specSmartScore = CXmlDocumentFactory.getNodeIntegerValueFromXPath(node, "/form/formItem[@id='10']/@value");
			params10 = CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='10']/@parameters");
			String[] substrings10 = params10.split(";");	
			smart1 = Short.parseShort(substrings10[0]); // S
			smart2 = Short.parseShort(substrings10[1]); // M
			smart3 = Short.parseShort(substrings10[2]); // A
			smart4 = Short.parseShort(substrings10[3]); // R
			smart5 = Short.parseShort(substrings10[4]); // T
		}
		else if (AppContext.applicationPropsAlt.getRequirementScoringType().equals("INVEST")) {
			specInvestScore = CXmlDocumentFactory.getNodeIntegerValueFromXPath(node, "/form/formItem[@id='11']/@value");
			params11 = CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='11']/@parameters");
			String[] substrings11 = params11.split(";");	
			specInvestIndependent = Short.parseShort(substrings11[0]); // I
			specInvestNegotiable = Short.parseShort(substrings11[1]); // N
			specInvestValuable = Short.parseShort(substrings11[2]); // V
			specInvestEstimatable = Short.parseShort(substrings11[3]); // E
			specInvestSmall = Short.parseShort(substrings11[4]); // S
			specInvestTestable = Short.parseShort(substrings11[5]); // T
		}
		
		int result = -1;
		int type;
		// Compared case-insensitively, unlike parseGlobalType. A functional requirement always
		// gets type 10; otherwise the type comes from item 1.
		if (globalType.equalsIgnoreCase(localization.getTerm("report.globaltype.Functional"))) {
			type = 10;	
		}
		else {
			type = RequirementFormatter.parseRequirementType(CXmlDocumentFactory.getNodeStringValueFromXPath(node, "/form/formItem[@id='1']/@value"), localization);
		}
		
		Calendar now = CCalendarUtils.getTimezonedInstance();				
		// Only "0" changes when satisfied, and only a non-"0" status changes when not. Every other
		// case returns the current status unchanged.
		if (satisfied) {
			if (status.equals("0")) {
				// positive update
				int version = 1;
				// An unparsable version counts as 1, so the new version is 2. A current version 3
				// gives 4.
				try {
					version = Integer.parseInt(ServiceLocator.getSelectEngine().getRequirementVersion(""+specId));
				} catch (NumberFormatException e) {}
				int versionId = ServiceLocator.getAttachmentManager().
				insertRequirementContent(""+specId, specAuthor, ""+type, specType, specName, "100",
						""+usage, ""+complexity, ""+maturity, ""+impact, ""+specLinkedTests,
						""+smart1, ""+smart2, ""+smart3, ""+smart4, ""+smart5, ""+specSmartScore,
						""+specInvestIndependent, ""+specInvestNegotiable, ""+specInvestValuable,
						""+specInvestEstimatable, ""+specInvestSmall, ""+specInvestTestable, ""+specInvestScore,
						""+(version+1));
				// Steps run in order: insert version, make it current, log history, store form
				// values. A failure returns -1 and leaves the earlier steps in place.
				if (versionId <= 0) return (-1);
				if (ServiceLocator.getAttachmentManager().moveRequirementTimetag(""+specId, ""+versionId) <= 0) return (-1);
				ServiceLocator.getAttachmentManager().insertChange("4", ""+specId, CCalendarUtils.calendarToString(now), "10", "28", "0 -> 100");
				if (ConnectionRecovery.pushCustomFieldsFromForm(node, ""+versionId, false) <= 0) return (-1);
				return (100);
			}
		}
		else if (!status.equals("0")) {
			// negative update
			int version = 1;
			// An unparsable version counts as 1, so the new version is 2.
			try {
				version = Integer.parseInt(ServiceLocator.getSelectEngine().getRequirementVersion(""+specId));
			} catch (NumberFormatException e) {}
			int versionId = ServiceLocator.getAttachmentManager().
			insertRequirementContent(""+specId, specAuthor, ""+type, specType, specName, "0",
					""+usage, ""+complexity, ""+maturity, ""+impact, ""+specLinkedTests,
					""+smart1, ""+smart2, ""+smart3, ""+smart4, ""+smart5, ""+specSmartScore,
					""+specInvestIndependent, ""+specInvestNegotiable, ""+specInvestValuable,
					""+specInvestEstimatable, ""+specInvestSmall, ""+specInvestTestable, ""+specInvestScore,
					""+(version+1));
			// Same step order and failure handling as the positive update.
			if (versionId <= 0) return (-1);
			if (ServiceLocator.getAttachmentManager().moveRequirementTimetag(""+specId, ""+versionId) <= 0) return (-1);
			ServiceLocator.getAttachmentManager().insertChange("4", ""+specId, CCalendarUtils.calendarToString(now), "10", "28", status + " -> 0");
			if (ConnectionRecovery.pushCustomFieldsFromForm(node, ""+versionId, false) <= 0) return (-1);
			return (0);
		}
		// Non-numeric status text throws NumberFormatException here.
		return (Short.parseShort(status));
    }
    
    /**
     * Maps report world encoding (pseudo html) to tracker world encoding.
     * @param   type      tracker type
     * @param   content   string to format
     * @return  string formatted for the tracker
     */
     public static String convertToTrackerFormat (short type, String content) {
	// Tracker codes are the same as in getConnectorName: 8 VersionOne, 10 JIRA, 13 Redmine, 16
	// GitLab. Other trackers receive the content unchanged.
	if (type == 8)
	    return (CConversionUtils.pseudoHtmlToPlainTextFormatting (content));
	if (type == 10)
	    return (CConversionUtils.pseudoHtmlToJiraFormatting (content));
	if (type == 13)
	    return (CConversionUtils.pseudoHtmlToRedmineFormatting (content));
	if (type == 16)
	    return (CConversionUtils.pseudoHtmlToGitlabFormatting (content));
        return (content);
    }
        
    /**
     * Maps tracker world encoding to report world encoding.
     * @param   type      tracker type
     * @param   content   string to format
     * @return  string formated in pseudo html
     */
    public static String convertFromTrackerFormat (short type, String content) {
		// Mirrors convertToTrackerFormat, except that VersionOne content is returned as is.
		if (type == 8)
		    return (content);
		if (type == 10)
		    return (CConversionUtils.jiraToPseudoHtmlFormating (content, false));
		if (type == 13)
		    return (CConversionUtils.redmineToPseudoHtmlFormating (content, false));
		if (type == 16)
		    return (CConversionUtils.gitlabToPseudoHtmlFormating (content, false));
        return (content);
    }
        
    /**
     * Returns the tracker type of a requirement connector.
     * @param	connector	the connector index (0: first connector)
     * @return	the type (0 if a problem occurs)
     */
    public static short getConnectorType (int connector) {
    	// Any failure, including an out-of-range index, yields 0.
    	try {
    		return (AppContext.requirementConnectorTypes[connector]);
    	} catch (Exception e) {
    		return ((short) 0);
    	}
    }
    
    /**
     * Returns the tracker name of a connector.
     * @param	connector	the connector index (0: first connector)
     * @return	the name ("Unknown" for an unknown tracker type)
     */
    public static String getConnectorName (int connector) {
	// Indexes connectorTypes directly, so an out-of-range index throws, unlike getConnectorType.
	// For JIRA the name depends on the configured selection, and "JIRA (REST)" is reported as
	// 6.4+.
	switch (AppContext.requirementConnectorTypes[connector]) {
	    case 1 :
		return ("Integrated");
	    case 2 :
		return ("Generic");
	    case 8 :
		return ("VersionOne");
	    case 10 :
	    if (AppContext.requirementPropsAlt.requirementSelection[connector].equals("JIRA 6.4+ (REST)") || AppContext.requirementPropsAlt.requirementSelection[connector].equals("JIRA (REST)"))
		return ("JIRA 6.4+ (REST)");
	    else if (AppContext.requirementPropsAlt.requirementSelection[connector].equals("JIRA 11+ (REST)"))
		return ("JIRA 11+ (REST)");
	    else
		return ("JIRA?");
	    case 13 :
		return ("Redmine (REST)");
		case 16 :
		return ("GitLab (REST)");
	    default :
		return ("Unknown");
	}
    }

    /**
     * Returns the index of the integrated connector, if any; otherwise, -1.
     * @return	index or -1
     */
     public static int findIntegratedConnector () {
		// Returns the first matching index below nbConnectors and traces at level 1 when none is
		// found.
		for (int connector = 0; connector < AppContext.requirementPropsAlt.nbConnectors; ++connector)
			if (AppContext.requirementConnectorTypes[connector] == 1) return (connector);
		CTraceUtils.trace ((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Couldn't find requirement connector \"Integrated\"");
		return (-1);
    }

    /**
     * Returns the index of the generic connector, if any; otherwise, -1.
     * @return	index or -1
     */
     public static int findGenericConnector () {
		// Returns the first matching index below nbConnectors and traces at level 1 when none is
		// found.
		for (int connector =  0; connector < AppContext.requirementPropsAlt.nbConnectors; ++connector)
			if (AppContext.requirementConnectorTypes[connector] == 2) return (connector);
		CTraceUtils.trace ((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "Couldn't find requirement connector \"Generic\"");
		return (-1);
    }

}
