/*
 * Builds parts of SQL WHERE clauses by appending text to a StringBuffer owned by the caller, so a
 * caller builds one query by calling several appenders in turn. Every appender starts its part
 * with AND, so the buffer must already hold a WHERE with at least one condition before it. Band
 * filters turn localized labels into score ranges read from AppContext.applicationPropsAlt.
 * Custom-field and test-attribute filters group the descriptors of one type into a single subquery
 * whose HAVING requires every filter to match. parseExpressionParts splits a textual "field
 * operator 'value' AND ..." expression one condition at a time.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.type.descriptor.CCustomFieldIdTypeOperatorAndValueDescriptor;
import com.zenrano.xcommon.utils.CSqlUtils;
import com.zenrano.xcommon.utils.CTextUtils;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds no fields; every method is static and writes only into the buffer it is given, apart from
 * reading AppContext.
 */
public class SqlFilterBuilder {

	/**
	 * Appends "AND field IN ('a', 'b')", wrapping the text of each element in single quotes
	 * exactly as given; an empty Vector appends nothing, so an empty IN list never arises.
	 */
	public static void appendStringInClause(StringBuffer query_sb, String sql_field,
			Vector values)
	{
		int i;
		Object val;
		// is_first chooses the opening text for the first element, and found records that an IN
		// list was opened so that the closing parenthesis is written only then.
		boolean is_first = true;
		boolean found = false;
		for (i = 0; i < values.size(); i++) {
			val = values.get(i);
			
			if (is_first == true) {
				query_sb.append("AND " + sql_field + " IN ('" + val + "'");
				is_first = false;
				found = true;
			}
			else {
				query_sb.append(", '" + val + "'");
			}
		}
		if (found == true) {
			query_sb.append(")\n");
		}
	}

	/**
	 * Works like appendStringInClause but without quotes, so the text of each element must already
	 * be a valid SQL number; the values 3 and 7 give "AND field IN (3, 7)".
	 */
	public static void appendNumericInClause(StringBuffer query_sb, String sql_field,
			Vector values)
	{
		int i;
		Object val;
		boolean is_first = true;
		boolean found = false;
		for (i = 0; i < values.size(); i++) {
			val = values.get(i);
			
			if (is_first == true) {
				query_sb.append("AND " + sql_field + " IN (" + val );
				is_first = false;
				found = true;
			}
			else {
				query_sb.append(", " + val);
			}
		}
		if (found == true) {
			query_sb.append(")\n");
		}
	}
	
	/**
	 * Turns each localized risk-band label into a range on the risk column and OR-s the ranges
	 * inside one " AND ( ... )" group; labels are compared case-insensitively with the
	 * localization's terms, so they must be in the same language.
	 */
	public static void appendRiskBandClauses(StringBuffer query_sb, Vector risk_bands, 
			CLocalization localization)
	{	
		// set risk bands
		boolean is_first = true;
		boolean found = false;
		for (int i = 0; i < risk_bands.size(); i++) {
			
			// The first band opens the group and has no OR, and every later band is prefixed "OR
			// ". With the bands High then Maximum the result is " AND ((risk>=H AND risk<M) OR
			// (risk>=M) )", where H and M are the configured high and maximum limits.
			if (is_first == true) {
				query_sb.append(" AND (");
				// The ranges are half-open: Maximum runs from the maximum limit upward, High from
				// high up to maximum, Moderate from moderate up to high, and Minimum from 100 up
				// to moderate; any label that matches none of these falls to risk below 100.
				if (((String) risk_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Maximum_risk"))==true)
					query_sb.append("(risk>=" + AppContext.applicationPropsAlt.getRiskLimitMaximum() + ") ");
				else if (((String) risk_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.High_risk"))==true)
					query_sb.append("(risk>=" + AppContext.applicationPropsAlt.getRiskLimitHigh() +
							" AND risk<" + AppContext.applicationPropsAlt.getRiskLimitMaximum() + ") ");
				else if (((String) risk_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Moderate_risk"))==true)
					query_sb.append("(risk>=" + AppContext.applicationPropsAlt.getRiskLimitModerate() +
							" AND risk<" + AppContext.applicationPropsAlt.getRiskLimitHigh() + ") ");
				else if (((String) risk_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Minimum_risk"))==true)
					query_sb.append("(risk>=100 AND risk<" + 
							AppContext.applicationPropsAlt.getRiskLimitModerate() + ") ");
				else
					query_sb.append("(risk<100) ");
				is_first = false;
				found = true;
			}
			else {
				// set risk band
				if (((String) risk_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Maximum_risk"))==true)
					query_sb.append("OR (risk>=" + AppContext.applicationPropsAlt.getRiskLimitMaximum() + ") ");
				else if (((String) risk_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.High_risk"))==true)
					query_sb.append("OR (risk>=" + AppContext.applicationPropsAlt.getRiskLimitHigh() +
							" AND risk<" + AppContext.applicationPropsAlt.getRiskLimitMaximum() + ") ");
				else if (((String) risk_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Moderate_risk"))==true)
					query_sb.append("OR (risk>=" + AppContext.applicationPropsAlt.getRiskLimitModerate() +
							" AND risk<" + AppContext.applicationPropsAlt.getRiskLimitHigh() + ") ");
				else if (((String) risk_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Minimum_risk"))==true)
					query_sb.append("OR (risk>=100 AND risk<" + 
							AppContext.applicationPropsAlt.getRiskLimitModerate() + ") ");
				else
					query_sb.append("OR (risk<100) ");
			}
		}
		// Closing only when found is set keeps an empty band list from leaving an unbalanced
		// parenthesis or an empty group.
		if (found == true) {
			query_sb.append(")\n");
		}
	}

	/**
	 * Uses the same label-to-range scheme as the risk filter, but the scored column and its limits
	 * depend on the configured requirement scoring type.
	 */
	public static void appendQualityBandClauses(StringBuffer query_sb, Vector quality_bands,
			CLocalization localization)
	{		
		boolean is_first = true;
		boolean found = false;
		// "SMART" filters the smart column and "INVEST" the invest column; for any other type both
		// loops are skipped, found stays false and nothing is appended.
		if (AppContext.applicationPropsAlt.getRequirementScoringType().equals("SMART")) {
			for (int i = 0; i < quality_bands.size(); i++) {
				if (is_first == true) {
					query_sb.append(" AND (");
					// Excellent runs from the excellent limit upward, Good from good up to
					// excellent, Acceptable from acceptable up to good, and Poor from 100 up to
					// acceptable; any other label means a score below 100.
					if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Excellent_quality"))==true)
						query_sb.append("(smart>=" + 
								AppContext.applicationPropsAlt.getSmartLimitExcellent() + ") ");
					else if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Good_quality"))==true)
						query_sb.append("(smart>=" + AppContext.applicationPropsAlt.getSmartLimitGood() +
								" AND smart<" + AppContext.applicationPropsAlt.getSmartLimitExcellent() + ") ");
					else if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Acceptable_quality"))==true)
						query_sb.append("(smart>=" + AppContext.applicationPropsAlt.getSmartLimitAcceptable() +
								" AND smart<" + AppContext.applicationPropsAlt.getSmartLimitGood() + ") ");
					else if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Poor_quality"))==true)
						query_sb.append("(smart>=" + 100 +
								" AND smart<" + AppContext.applicationPropsAlt.getSmartLimitAcceptable() + ") ");
					else
						query_sb.append("(smart<100) ");
					is_first = false;
					found = true;
				}
				else {
					if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Excellent_quality"))==true)
						query_sb.append("OR (smart>=" + 
								AppContext.applicationPropsAlt.getSmartLimitExcellent() + ") ");
					else if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Good_quality"))==true)
						query_sb.append("OR (smart>=" + AppContext.applicationPropsAlt.getSmartLimitGood() +
								" AND smart<" + AppContext.applicationPropsAlt.getSmartLimitExcellent() + ") ");
					else if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Acceptable_quality"))==true)
						query_sb.append("OR (smart>=" + AppContext.applicationPropsAlt.getSmartLimitAcceptable() +
								" AND smart<" + AppContext.applicationPropsAlt.getSmartLimitGood() + ") ");
					else if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Poor_quality"))==true)
						query_sb.append("OR (smart>=" + 100 +
								" AND smart<" + AppContext.applicationPropsAlt.getSmartLimitAcceptable() + ") ");
					else
						query_sb.append("OR (smart<100) ");
				}
			}
		}
		else if (AppContext.applicationPropsAlt.getRequirementScoringType().equals("INVEST")) {
			for (int i = 0; i < quality_bands.size(); i++) {
				if (is_first == true) {
					query_sb.append(" AND (");
					if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Excellent_quality"))==true)
						query_sb.append("(invest>=" + 
								AppContext.applicationPropsAlt.getInvestLimitExcellent() + ") ");
					else if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Good_quality"))==true)
						query_sb.append("(invest>=" + AppContext.applicationPropsAlt.getInvestLimitGood() +
								" AND invest<" + AppContext.applicationPropsAlt.getInvestLimitExcellent() + ") ");
					else if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Acceptable_quality"))==true)
						query_sb.append("(invest>=" + AppContext.applicationPropsAlt.getInvestLimitAcceptable() +
								" AND invest<" + AppContext.applicationPropsAlt.getInvestLimitGood() + ") ");
					else if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Poor_quality"))==true)
						query_sb.append("(invest>=" + 100 +
								" AND invest<" + AppContext.applicationPropsAlt.getInvestLimitAcceptable() + ") ");
					else
						query_sb.append("(invest<100) ");
					is_first = false;
					found = true;
				}
				else {
					if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Excellent_quality"))==true)
						query_sb.append("OR (invest>=" + 
								AppContext.applicationPropsAlt.getInvestLimitExcellent() + ") ");
					else if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Good_quality"))==true)
						query_sb.append("OR (invest>=" + AppContext.applicationPropsAlt.getInvestLimitGood() +
								" AND invest<" + AppContext.applicationPropsAlt.getInvestLimitExcellent() + ") ");
					else if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Acceptable_quality"))==true)
						query_sb.append("OR (invest>=" + AppContext.applicationPropsAlt.getInvestLimitAcceptable() +
								" AND invest<" + AppContext.applicationPropsAlt.getInvestLimitGood() + ") ");
					else if (((String) quality_bands.get(i)).equalsIgnoreCase(localization.getTerm("label.Poor_quality"))==true)
						query_sb.append("OR (invest>=" + 100 +
								" AND invest<" + AppContext.applicationPropsAlt.getInvestLimitAcceptable() + ") ");
					else
						query_sb.append("OR (invest<100) ");
				}
			}
		}		
		if (found == true) {
			query_sb.append(")\n");
		}
	}
	
	/**
	 * EQUALS and DIFFERS insert value verbatim, so for a text column it must already be a quoted
	 * SQL literal; an operator other than the three handled here appends nothing.
	 */
	public static void appendStringCondition(StringBuffer query_sb, String field_name,
			String operator, String value)
	{
		if (operator.equalsIgnoreCase("EQUALS")==true)
			query_sb.append("AND " + field_name + "=" + value + "\n");
		else if (operator.equalsIgnoreCase("DIFFERS")==true)
			query_sb.append("AND " + field_name + "!=" + value + "\n");
		else if (operator.equalsIgnoreCase("CONTAINS")==true) {
			// The regex removes one leading and one trailing single quote before escaping, so the
			// quoted literal "'abc'" becomes "AND field LIKE '%abc%'".
			query_sb.append("AND " + field_name + " LIKE '%" +
					CTextUtils.escapeStringForDatabase(value.replaceAll("^'|'$", ""))
					+ "%'\n");
		}
		
	}
	
	/**
	 * Handles four comparison operators on an int and adds nothing for any other operator; GREATER
	 * with 5 gives "AND field>5".
	 */
	public static void appendIntCondition(StringBuffer query_sb, String field_name,
			String operator, int value)
	{
		if (operator.equalsIgnoreCase("EQUALS")==true)
			query_sb.append("AND " + field_name + "=" + value + "\n");
		else if (operator.equalsIgnoreCase("DIFFERS")==true)
			query_sb.append("AND " + field_name + "!=" + value + "\n");
		else if (operator.equalsIgnoreCase("GREATER")==true)
			query_sb.append("AND " + field_name + ">" + value + "\n");
		else if (operator.equalsIgnoreCase("LOWER")==true)
			query_sb.append("AND " + field_name + "<" + value + "\n");
	}
	
	/**
	 * CSqlUtils.dateTime turns the date text into a SQL value for AppContext.databaseType. EQUALS
	 * and DIFFERS add a time of day themselves, so for those operators value must be a date
	 * without a time.
	 */
	public static void appendDateCondition(StringBuffer query_sb, String field_name,
			String operator, String value)
	{
		// EQUALS keeps rows anywhere within that day by bounding the field from 00:00:00 to
		// 23:59:59 inclusive.
		if (operator.equalsIgnoreCase("EQUALS")==true) {
			query_sb.append("AND " + field_name + ">=" +
					CSqlUtils.dateTime(value + " 00:00:00",
							AppContext.databaseType) + "\n");
			query_sb.append("AND " + field_name + "<=" +
					CSqlUtils.dateTime(value + " 23:59:59",
							AppContext.databaseType) + "\n");
		}
		else if (operator.equalsIgnoreCase("DIFFERS")==true) {
			// DIFFERS is the complement, before the day starts or after it ends, and the
			// parentheses keep the OR inside this one AND condition.
			query_sb.append("AND (" + field_name + "<" +
					CSqlUtils.dateTime(value + " 00:00:00",
							AppContext.databaseType) + "\n");
			query_sb.append("OR " + field_name + ">" +
					CSqlUtils.dateTime(value + " 23:59:59",
							AppContext.databaseType) + ")\n");
		}
		else if (operator.equalsIgnoreCase("GREATER")==true)
			query_sb.append("AND " + field_name + ">" +
					CSqlUtils.dateTime(value, AppContext.databaseType) + "\n");
		else if (operator.equalsIgnoreCase("LOWER")==true)
			query_sb.append("AND " + field_name + "<" +
					CSqlUtils.dateTime(value, AppContext.databaseType) + "\n");
		else if (operator.equalsIgnoreCase("BETWEEN")==true) {
			// BETWEEN expects "from,to" and uses strict comparisons for both bounds; without a
			// comma the single date is used as both bounds.
			String [] dates;
			dates = value.split(",");
			query_sb.append("AND (" + field_name + ">" +
					CSqlUtils.dateTime(dates[0],
							AppContext.databaseType) + "\n");
			query_sb.append("AND " + field_name + "<" +
					CSqlUtils.dateTime(dates.length > 1 ? dates[1] : dates[0],
							AppContext.databaseType) + ")\n");
		}
	}
	
	/**
	 * Keeps defects whose id appears in table_def_int_sut rows of the given type for any of the
	 * sut ids; the Vector must hold Integer objects or the cast fails.
	 */
	public static void appendDefectSutFilter(StringBuffer query_sb, short type, Vector sut_ids) {
		int i;
		int sut_id;
		boolean is_first = true;
		boolean found = false;
		for (i = 0; i < sut_ids.size(); i++) {
			sut_id = ((Integer) sut_ids.get(i)).intValue();
			
			if (is_first == true) {
				query_sb.append("AND table_def_int.defect_id IN (\n");
				query_sb.append("   SELECT table_def_int_sut.defect_id\n");
				query_sb.append("   FROM table_def_int_sut\n");
				query_sb.append("   WHERE table_def_int_sut.type=" + type + "\n");
				// The ids are written as quoted strings, and both the IN list of the subquery and
				// the outer IN stay open until the loop ends.
				query_sb.append("   AND table_def_int_sut.sut_id IN ('" + sut_id + "'");
				is_first = false;
				found = true;
			}
			else {
				query_sb.append(", '" + sut_id + "'");
			}
		}
		// The doubled parenthesis closes the id list and then the subquery; an empty sut_ids
		// appends nothing.
		if (found == true) {
			query_sb.append("))\n");
		}
	}

	/**
	 * Returns true if the given descriptor for the given filter type
	 * should be rendered as a plain {@code NOT IN} subquery instead
	 * of going through the "count the matches" subquery path.
	 * Applies to types 7 and 8 with a {@code DIFFERS} operator and a
	 * non-empty value.
	 * @param descriptor
	 * the filter descriptor to inspect
	 * @param type
	 * the filter type being processed
	 * @return
	 * true if the descriptor should be rendered as {@code NOT IN}
	 */
	private static boolean isNotInSubqueryCase(
			CCustomFieldIdTypeOperatorAndValueDescriptor descriptor, short type) {
		return ((type == 7
						|| type == 8)
					&& descriptor.operator.equalsIgnoreCase("DIFFERS")
					&& descriptor.value.length() > 0);
	}

	/**
	 * Turns "3, 5" into "3,5" by parsing each comma-separated part as an int, so any part that is
	 * not an integer, including an empty one, throws NumberFormatException before it reaches the
	 * SQL.
	 */
	private static String toIntCsv(String value) {
		String[] values = value.split(",");
		StringBuffer int_value = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			int_value.append((i==0?"":",")).append(Integer.parseInt(values[i].trim()));
		}
		return int_value.toString();
	}

	private static String toNumber(String value) {
		// BigDecimal normalizes the number and toPlainString avoids exponent notation, so "1e3"
		// becomes "1000" while "2.50" stays "2.50"; text that is not a number throws
		// NumberFormatException.
		return new BigDecimal(value.trim()).toPlainString();
	}

	/**
	 * Appends custom-field filters of the given type without a
	 * reusability constraint. Delegates to
	 * {@link #appendCustomFieldFilterWithReuse} with a null
	 * reusability filter.
	 * @param query_sb
	 * the buffer to be appended with the filter subqueries
	 * @param filters
	 * the Vector of CCustomFieldIdTypeOperatorAndValueDescriptor
	 * selected by the user
	 * @param type
	 * the filter type to be processed
	 * @param entity_type
	 * the entity part of the {@code table_*_data} table name
	 */
	public static void appendCustomFieldFilter(StringBuffer query_sb, Vector filters,
			short type, String entity_type) {
		appendCustomFieldFilterWithReuse(query_sb, filters, type, entity_type, null);
	}

	/**
	 * Appends custom-field filters of the given type to the given query
	 * buffer, optionally constraining the matched custom field values to
	 * those whose reusability equals the given value. When {@code reusable}
	 * is null the reusability column is not considered.
	 * <p>
	 * Descriptors of types 7 and 8 with the {@code DIFFERS} operator and a
	 * non-empty value are rendered as a separate {@code NOT IN} subquery on
	 * {@code table_cust_*_value.value} (without any reusability constraint):
	 * <pre>
	 * AND table_&lt;entity_type&gt;_data.data_id NOT IN (
	 *     SELECT source_id
	 *     FROM table_cust_&lt;type&gt;_value
	 *     WHERE cust_&lt;type&gt;_id=&lt;field_id&gt; AND value IN (&lt;values&gt;)
	 * )
	 * </pre>
	 * All the other filters are rendered in a single "count the matches"
	 * subquery.
	 * @param query_sb
	 * the buffer to be appended with the filter subqueries
	 * @param filters
	 * the Vector of CCustomFieldIdTypeOperatorAndValueDescriptor
	 * selected by the user
	 * @param type
	 * the filter type to be processed
	 * @param entity_type
	 * the entity part of the {@code table_*_data} table name
	 * @param reusable
	 * if non-null, an additional constraint on the custom field
	 * {@code reusable} column is appended to the subquery
	 */
	public static void appendCustomFieldFilterWithReuse(StringBuffer query_sb, Vector filters,
			short type, String entity_type, Boolean reusable) {
		String cust_type;

		// cust_type is the name of the type, which forms the table and column names below, such as
		// table_cust_<name>_value.
		cust_type = ConnectionRecovery.getTypeName(type);
		
		CCustomFieldIdTypeOperatorAndValueDescriptor cf_fio;
		int cf_id;
		String value;
		boolean is_first = true;
		boolean is_first_cf = true;
		// cf_ids_sb collects the ids of this type's descriptors that go through the counting
		// subquery; it narrows that subquery's WHERE so that only the relevant custom fields are
		// grouped.
		StringBuffer cf_ids_sb = new StringBuffer();
		boolean found = false;
		// NOT IN clauses are collected apart and appended after the counting subquery, so they
		// never end up inside its HAVING.
		StringBuffer not_in_filter_sb = new StringBuffer();
		Enumeration en1 = filters.elements();
		// prepare custom field ids string
		// and collect the "not in" clauses to be rendered separately
		while (en1.hasMoreElements()) {
			cf_fio = (CCustomFieldIdTypeOperatorAndValueDescriptor) en1.nextElement();

			if (cf_fio.type == type) {
				// A DIFFERS on a type 7 or 8 field excludes every source that holds one of the
				// listed values. A separate NOT IN for each filter also keeps sources that have no
				// row for the field, which the grouped subquery cannot return.
				if (isNotInSubqueryCase(cf_fio, type)) {
					not_in_filter_sb.append("AND table_" + entity_type + "_data.data_id NOT IN ( \n");
					not_in_filter_sb.append("   SELECT source_id \n");
					not_in_filter_sb.append("   FROM table_cust_" + cust_type + "_value \n");
					not_in_filter_sb.append("   WHERE cust_" + cust_type + "_id=" + cf_fio.id +
							" AND value IN (" + toIntCsv(cf_fio.value) + ") \n");
					not_in_filter_sb.append(") \n");
					// continue keeps these descriptors out of cf_ids_sb.
					continue;
				}
				if (is_first == true) {
					cf_ids_sb.append(cf_fio.id);
					is_first = false;
				}
				else {
					cf_ids_sb.append("," + cf_fio.id);
				}
			}
		}
		// if all filters of this type are of the "not in" kind, only render them
		if (is_first == true) {
			// When this type has only NOT IN filters, or no filters at all, no counting subquery
			// is opened, so its empty id list is never written.
			query_sb.append(not_in_filter_sb);
			return;
		}
		// iterate over data to be filtered
		Enumeration en2 = filters.elements();
		while (en2.hasMoreElements()) {
			cf_fio = (CCustomFieldIdTypeOperatorAndValueDescriptor) en2.nextElement();
			if (cf_fio.type == type && !isNotInSubqueryCase(cf_fio, type)) {				
				cf_id = cf_fio.id;
				value = cf_fio.value;
				boolean not_supported = false;
				String value_filter = "";
				// Numeric values are normalized before the switch, so "1e3" is compared as 1000;
				// an empty value skips this step, and the case below compares against 0.
				if (type == 2 && value.length() > 0)
					value = toNumber(value);
				switch (type) {
					case 1:
						// For text fields an empty value turns EQUALS and CONTAINS into a match on
						// the empty string and DIFFERS into a test for a non-empty value.
						if (cf_fio.operator.equalsIgnoreCase("EQUALS")==true)
							value_filter = (value.length()>0?"='" + CTextUtils.escapeStringForDatabase(value) + "'":"=''");
						else if (cf_fio.operator.equalsIgnoreCase("DIFFERS")==true)
							value_filter = (value.length()>0?"!='" + CTextUtils.escapeStringForDatabase(value) + "'":"!=''");
						else if (cf_fio.operator.equalsIgnoreCase("CONTAINS")==true) 
							value_filter = (value.length()>0?" LIKE '%" + CTextUtils.escapeStringForDatabase(value) + "%'":"=''");
						else
							not_supported = true;
						break;
					case 2:
						if (cf_fio.operator.equalsIgnoreCase("EQUALS")==true)
							value_filter = (value.length()>0?"=" + value:"=0");
						else if (cf_fio.operator.equalsIgnoreCase("DIFFERS")==true)
							value_filter = (value.length()>0?"!=" + value:"!=0");
						else if (cf_fio.operator.equalsIgnoreCase("GREATER")==true)
							value_filter = (value.length()>0?">" + value:">0");
						else if (cf_fio.operator.equalsIgnoreCase("LOWER")==true)
							value_filter = (value.length()>0?"<" + value:"<0");
						else
							not_supported = true;
						break;
					// Boolean fields take "0" or "1" as they are and "true" in any case as 1; any
					// other text, or an empty value, is compared with 0.
					case 3:
						if (cf_fio.operator.equalsIgnoreCase("EQUALS")==true) {
							if (value.length() >0) {
								if ((value.equals("0")==true)||(value.equals("1")==true))
									value_filter = "=" + value;
								else if (value.equalsIgnoreCase("true")==true)
									value_filter = "=1";
								else
									value_filter = "=0";
							}
							else
								value_filter = "=0";
						}
						else
							not_supported = true;
						break;
					case 4:
						if (cf_fio.operator.equalsIgnoreCase("CONTAINS")==true)
							value_filter = (value.length()>0?" LIKE '%" + CTextUtils.escapeStringForDatabase(value) + "%'":"=''");
						else
							not_supported = true;
						break;
					case 5:
						// For list fields each comma-separated entry becomes its own LIKE test.
						if (cf_fio.operator.equalsIgnoreCase("IN")==true) {
							if (value.length() > 0) {
								// value is a commas separated string of values of the given list attribute, hence we need to match any of the values
								String[] list_values = value.split(",");
								value_filter = (" LIKE '%" + CTextUtils.escapeStringForDatabase(list_values[0]) + "%'");
								if ( list_values.length > 1 ) {
									for ( int i = 1; i < list_values.length; i++ ) {										
										// SQL AND binds tighter than OR, so "a,b" on field 9 gives
										// "cust_T_id=9 AND value LIKE '%a%' OR cust_T_id=9 AND
										// value LIKE '%b%'" inside the CASE, and a row that
										// matches either entry counts.
										value_filter += " OR cust_" + cust_type + "_id=" + cf_id + " AND value LIKE '%" + CTextUtils.escapeStringForDatabase(list_values[i]) + "%'";
									}
								}
							} else {
								value_filter = "=''";
							}
						} else
							not_supported = true;
						break;
					case 6:
						// Date fields with no value are not filtered. EQUALS and DIFFERS use the
						// whole day, and BETWEEN uses a single date for both bounds when no comma
						// is given.
						if (value.length() == 0)
							not_supported = true;
						else if (cf_fio.operator.equalsIgnoreCase("EQUALS")==true)
							value_filter = " BETWEEN " +
							CSqlUtils.dateTime(value + " 00:00:00",
									AppContext.databaseType) + " AND " +
							CSqlUtils.dateTime(value + " 23:59:59",
									AppContext.databaseType);
						else if (cf_fio.operator.equalsIgnoreCase("DIFFERS")==true)
							value_filter = " NOT BETWEEN " +
							CSqlUtils.dateTime(value + " 00:00:00",
									AppContext.databaseType) + " AND " +
							CSqlUtils.dateTime(value + " 23:59:59",
									AppContext.databaseType);
						else if (cf_fio.operator.equalsIgnoreCase("GREATER")==true)
							value_filter = ">" +
							CSqlUtils.dateTime(value, AppContext.databaseType);
						else if (cf_fio.operator.equalsIgnoreCase("LOWER")==true)
							value_filter = "<" +
							CSqlUtils.dateTime(value, AppContext.databaseType);
						else if (cf_fio.operator.equalsIgnoreCase("BETWEEN")==true) {
							String [] dates;
							dates = value.split(",");
							value_filter = " BETWEEN " +
							CSqlUtils.dateTime(dates[0], AppContext.databaseType) + " AND " +
							CSqlUtils.dateTime(dates.length > 1 ? dates[1] : dates[0], AppContext.databaseType);
						}
						else
							not_supported = true;
						break;
					case 7:
					case 8:
						// Only IN or EQUALS with a value reach this point, because a non-empty
						// DIFFERS was sent to the NOT IN path; "4, 6" becomes " IN (4,6)".
						if ((cf_fio.operator.equalsIgnoreCase("IN")==true
								|| cf_fio.operator.equalsIgnoreCase("EQUALS")==true) && value.length() > 0) {
							String[] values = value.split(",");
							StringBuffer value_sb = new StringBuffer();
							for (int i = 0; i < values.length; i++) {
								value_sb.append((i==0?"":",")).append(Integer.parseInt(values[i].trim()));
							}
							value_filter = " IN (" + value_sb + ")";
						} else
							not_supported = true;
						break;
					default:
						break;
				}
				// An unsupported descriptor adds no condition, although its id is still in the
				// subquery's WHERE list; if no descriptor is supported, found stays false and no
				// subquery is opened.
				if (not_supported == false) {
					if (is_first_cf == true) {
						// The subquery groups the rows of each source and keeps a source only if,
						// for every filter, some row of that field satisfies it: MAX of the CASE
						// is 1 exactly when at least one row matched.
						query_sb.append("AND table_" + entity_type + "_data.data_id IN ( \n");
						query_sb.append("   SELECT source_id \n");
						query_sb.append("   FROM table_cust_" + cust_type + "_value \n");
						query_sb.append("   WHERE cust_" + cust_type + "_id IN (" + cf_ids_sb + ") \n");
						// reusable is written only when it is given, as 1 for true and 0 for
						// false; appendCustomFieldFilter passes null, so there the column is
						// ignored.
						if (reusable != null)
							query_sb.append("   AND reusable=" + (reusable.booleanValue()?"1":"0")  + " \n");
						query_sb.append("   GROUP BY source_id \n");
						found = true;
						query_sb.append("   HAVING MAX(CASE WHEN cust_" + cust_type + "_id=" +
							cf_id + " AND value" + value_filter + " THEN 1 END) = 1 \n");
						is_first_cf = false;
					}
					else {
						// Later conditions join the HAVING with AND, so all filters must hold for
						// the same source.
						query_sb.append("   AND MAX(CASE WHEN cust_" + cust_type + "_id=" +
							cf_id + " AND value" + value_filter + " THEN 1 END) = 1 \n");
					}
				}
			}			
		}
		if (found == true) {
			query_sb.append(") \n");
		}
		// The NOT IN clauses come last and apply even when no counting subquery was written.
		query_sb.append(not_in_filter_sb);
	}

	/**
	 * Applies the counting-subquery scheme of appendCustomFieldFilterWithReuse to tests, through
	 * table_test_attr_<name> and its test_attr_<name>_value column, for attribute types 1 to 3 and
	 * with no NOT IN path.
	 */
	public static void appendTestAttributeFilter(StringBuffer query_sb, Vector filters,
			short type, String att_tables_entity_type) {
		String cust_type = ConnectionRecovery.getTypeName(type);

		CCustomFieldIdTypeOperatorAndValueDescriptor cf_fio;

		int cf_id;
		String value;
		boolean is_first = true;
		StringBuffer cf_ids_sb = new StringBuffer();
		Enumeration en1 = filters.elements();
		// prepare custom field ids string
		while (en1.hasMoreElements()) {
			cf_fio = (CCustomFieldIdTypeOperatorAndValueDescriptor) en1.nextElement();

			if (cf_fio.type == type) {
				if (is_first == true) {
					cf_ids_sb.append(cf_fio.id);
					is_first = false;
				}
				else {
					cf_ids_sb.append("," + cf_fio.id);
				}
			}
		}
		// no filter of this type, nothing to render
		if (is_first == true) {
			// Returning before the subquery keeps an empty attribute id list out of the SQL.
			return;
		}
		// iterate over data to be filtered
		boolean is_first_cf = true;
		boolean found = false;
		// once an unsupported filter is met, the following ones are skipped too
		boolean not_supported = false;
		Enumeration en2 = filters.elements();
		while (en2.hasMoreElements()) {
			cf_fio = (CCustomFieldIdTypeOperatorAndValueDescriptor) en2.nextElement();
			if (cf_fio.type == type) {				
				// The subquery opens at the first descriptor of this type whether or not it is
				// supported; if none is supported, it closes with only its GROUP BY and keeps
				// every test that has any of the listed attributes.
				if (found == false) {
					query_sb.append("AND tt.test_id IN ( \n");
					query_sb.append("   SELECT test_id \n");
					query_sb.append("   FROM table_test_attr_" + cust_type + " \n");
					query_sb.append("   WHERE attr_" + cust_type + "_id IN (" + cf_ids_sb + ") \n");
					query_sb.append("   GROUP BY test_id \n");
					found = true;
				}
				cf_id = cf_fio.id;
				value = cf_fio.value;
				String value_filter = "";
				// Numeric values are normalized here as for custom fields, and an empty value is
				// compared against 0.
				if (type == 2 && value.length() > 0)
					value = toNumber(value);
				switch (type) {
					case 1:
						if (cf_fio.operator.equalsIgnoreCase("EQUALS")==true)
							value_filter = (value.length()>0?"='" + CTextUtils.escapeStringForDatabase(value) + "'":"=''");
						else if (cf_fio.operator.equalsIgnoreCase("DIFFERS")==true)
							value_filter = (value.length()>0?"!='" + CTextUtils.escapeStringForDatabase(value) + "'":"!=''");
						else if (cf_fio.operator.equalsIgnoreCase("CONTAINS")==true)
							value_filter = (value.length()>0?" LIKE '%" + CTextUtils.escapeStringForDatabase(value) + "%'":"=''");
						else
							not_supported = true;
						break;
					case 2:
						if (cf_fio.operator.equalsIgnoreCase("EQUALS")==true)
							value_filter = (value.length()>0?"=" + value:"=0");
						else if (cf_fio.operator.equalsIgnoreCase("DIFFERS")==true)
							value_filter = (value.length()>0?"!=" + value:"!=0");
						else if (cf_fio.operator.equalsIgnoreCase("GREATER")==true)
							value_filter = (value.length()>0?">" + value:">0");
						else if (cf_fio.operator.equalsIgnoreCase("LOWER")==true)
							value_filter = (value.length()>0?"<" + value:"<0");
						else
							not_supported = true;
						break;
					case 3:
						if (cf_fio.operator.equalsIgnoreCase("EQUALS")==true) {
							if (value.length() >0) {
								if ((value.equals("0")==true)||(value.equals("1")==true))
									value_filter = "=" + value;
								else if (value.equalsIgnoreCase("true")==true)
									value_filter = "=1";
								else
									value_filter = "=0";
							}
							else
								value_filter = "=0";
						}
						else
							not_supported = true;
						break;
					default:
						break;
				}
				if (not_supported == false) {
					// The first supported condition starts the HAVING and each later one is AND-ed
					// to it, so a test must satisfy all of them.
					if (is_first_cf == true) {
						query_sb.append("   HAVING MAX(CASE WHEN attr_" + cust_type + "_id=" +
								cf_id + " AND test_attr_" + cust_type + "_value" + value_filter + " THEN 1 END) = 1 \n");
						is_first_cf = false;
					}
					else {
						query_sb.append("   AND MAX(CASE WHEN attr_" + cust_type + "_id=" +
							cf_id + " AND test_attr_" + cust_type + "_value" + value_filter + " THEN 1 END) = 1 \n");
					}
				}
			}			
		}
		if (found == true) {
			query_sb.append(") \n");
		}
	}
	
	/**
	 * Parses the first "field operator 'value'" condition of an expression into the three buffers
	 * and returns the text after the next AND, or null when there is none or the expression is
	 * malformed. Tracing "name EQUALS 'foo' AND prio GREATER '3'" gives name, EQUALS and foo and
	 * returns "prio GREATER '3'", which can be passed back in for the next condition.
	 */
	public static String parseExpressionParts(String expression, 
			StringBuffer parsed_field_name, StringBuffer parsed_operator,
			StringBuffer parsed_value) {
		int start_index;
		String field_name;
		String operator;
		String value;
		String operator_expression;
		
		// get field name
		start_index = expression.indexOf(" ");
		// A start_index of 0 or -1 means a leading space or no space at all, so there is no field
		// name; the error goes to standard error and the buffers are left untouched.
		if (start_index <= 0) {
			System.err.println("ERROR: invalid expression fieldName: \"" + expression + "\"");
			return null;
		}
		field_name = expression.substring(0,start_index).trim();
		expression = expression.substring(start_index+1,expression.length()).trim();
		// Kept so that the message for a missing first quote can show the operator together with
		// the value.
		operator_expression = expression;
		
		// get operator
		start_index = expression.indexOf(" ");
		if (start_index <= 0) {
			System.err.println("ERROR: invalid expression operator: \"" + expression + "\"");
			return null;
		}
		operator = expression.substring(0,start_index).trim();
		expression = expression.substring(start_index+1,expression.length()).trim();
		
		// get quoted value
		if (expression.startsWith("'")==false) {
			System.err.println("ERROR: invalid expression quoted value (missing first quote): \"" + operator_expression + "\"");
			return null;
		}
		// The search starts at 1 to skip the opening quote, and the value runs up to the next
		// quote, so a quote inside the value must arrive as &#39;.
		start_index = expression.indexOf("'",1);
		if (start_index <= 0) {
			System.err.println("ERROR: invalid expression quoted value (missing second quote): \"" + expression + "\"");
			return null;
		}
		
		value = expression.substring(1,start_index).trim();
		// Decoding happens after the closing quote has been found, so an encoded quote never ends
		// the value early.
		value = value.replaceAll("&#39;", "'");
		
		// set fields values
		parsed_field_name.append(field_name);
		parsed_operator.append(operator);
		parsed_value.append(value);
		
		// check expression is not over
		start_index = expression.indexOf("AND", start_index);
		// Searching from the index of the closing quote skips any "AND" inside the value. In the
		// trace above the closing quote is at 4 and "AND" is found at 6, so the text from index 9
		// on is returned trimmed.
		if (start_index < 0)
			return null;
		
		return expression.substring(start_index+3, expression.length()).trim();
	}
	
}
