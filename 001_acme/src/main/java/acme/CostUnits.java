/*
 * Converts between numeric cost-unit codes and their localized labels. costUnitLabel maps 1, 2 and
 * 3 to the per-hour, per-day and per-month terms and any other code to "()". parseCostUnit
 * reverses that by comparing the label with each term in turn. The overloads without a
 * CLocalization use AppContext.localization, which must already be set.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.IConstants;

import java.util.Enumeration;

public class CostUnits implements ReportExportable,IConstants
{
    
    public static String costUnitLabel(short type)
    {
    	return costUnitLabel(type,AppContext.localization);
    }
    
    public static String costUnitLabel(short type,CLocalization loc)
    {
        switch(type)
        {
            case 1: return loc.getTerm("label.Cost_unit.per_hour");
            case 2: return loc.getTerm("label.Cost_unit.per_day");
            case 3: return loc.getTerm("label.Cost_unit.per_month");
            default: return "()";
        }
    }
    
    public static short parseCostUnit(String label)
    {
    	return parseCostUnit(label,AppContext.localization);
    }
    
    /**
     * Unmatched labels fall back to 1, so code 7 becomes "()" and parses back as 1; a null label
     * throws.
     */
    public static short parseCostUnit(String label,CLocalization loc)
    {
        if(label.equals(loc.getTerm("label.Cost_unit.per_hour")))
        {
            return 1;
        }
        else if(label.equals(loc.getTerm("label.Cost_unit.per_day")))
        {
            return 2;
        }
        else if(label.equals(loc.getTerm("label.Cost_unit.per_month")))
        {
            return 3;
        }
        else return 1; // default
    }

	/**
	 * Returns the first key of costUnitTerms, in its enumeration order, whose localized term
	 * equals the label, or -1 when none match.
	 */
	public static Integer findCostUnitKey(String label,CLocalization loc)
	{
		for(Enumeration e = AppContext.costUnitTerms.keys() ; e.hasMoreElements() ;) 
	    {
	    	int unitType = (Integer)e.nextElement();
			if(loc.getTerm(((String)AppContext.costUnitTerms.get(unitType)),true).equals(label))
			{
				return unitType;
			}
	    }
		return -1;
	}
	
}
