/*
 * Builds MySQL SELECT text from the selector, condition, join and ordering collections inherited
 * from QueryBuilder. buildQuery calls buildSelectors first, and that call refills selectors with
 * the raw date and property expressions; buildGroupBy then reads selectors, so it depends on that
 * order. buildConditions clears parameters and refills it in the same order as the ? placeholders
 * it writes, so the list matches the text only after a build. setDateFilterPattern picks the
 * DATE_FORMAT pattern that buckets date selectors, together with a matching Java pattern in the
 * inherited javaDateFilter.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql.mysql;

import com.zenvalia.realtimebiz.commons.domain.persistence.sql.QueryBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class MySQLQueryBuilder extends QueryBuilder {

	/**
	 * The day-level default gives an eight-digit year, month, day key for each date selector.
	 */
	private String mysqlDateFilter = "%Y%m%d";

	// DATE_FORMAT has no quarter: the year is followed by QUARTER()
	private boolean quarter = false;

	public static final String mysqlFullDatePattern = "yyyy-mm-dd hh24:mi:ss";

	public MySQLQueryBuilder(String mainTable) {
		super(mainTable);
	}

	/**
	 * MySQL date filters are set, by default, to the day.
	 */
	public void setDateFilterPattern(String granularity) {
		// A null granularity changes nothing. Matching ignores case, and an unrecognised value
		// keeps the current patterns but still clears quarter.
		if (granularity == null)
			return;
		// quarter is set before the chain runs, so any non-null granularity other than quarter
		// turns the flag off.
		this.quarter = granularity.toLowerCase().equals("quarter");
		if (granularity.toLowerCase().equals("second")) {
			this.mysqlDateFilter = "%Y-%m-%d %H:%i:%s" ;
			this.javaDateFilter = javaFullDatePattern;
		} else if (granularity.toLowerCase().equals("minute")) {
			this.mysqlDateFilter = "%Y-%m-%d %H:%i" ;
			this.javaDateFilter = "yyyy-MM-dd HH:mm" ;
		} else if (granularity.toLowerCase().equals("hour")) {
			this.mysqlDateFilter = "%Y%m%d%H" ;
			this.javaDateFilter = "yyyy-MM-dd HH" ;
		} else if (granularity.toLowerCase().equals("week")) {
			// %v is MySQL's week-of-year number, placed after the four-digit year.
			this.mysqlDateFilter = "%Y%v";
			this.javaDateFilter = "yyyy w" ;
		} else if (granularity.toLowerCase().equals("month")) {
			this.mysqlDateFilter = "%Y%m";
			this.javaDateFilter = "yyyy-MM" ;
		} else if (granularity.toLowerCase().equals("quarter")) {
			// Only the year is formatted here; buildSelectors appends QUARTER() because quarter is
			// now true.
			this.mysqlDateFilter = "%Y";
			this.javaDateFilter = "yyyy Q" ;
		} else if (granularity.toLowerCase().equals("year")) {
			this.mysqlDateFilter = "%Y";
			this.javaDateFilter = "yyyy" ;
		}
	}
	
	/**
	 * Appends the selector groups in a fixed order, separated by " , ": date, property, count,
	 * sum, avg, min, max. Only date and property expressions are recorded in selectors, so
	 * aggregates stay out of GROUP BY. For example, date selector {"created","d"} with quarter set
	 * gives CONCAT(DATE_FORMAT(created, '%Y'), ' ', QUARTER(created)) as d.
	 */
	protected String buildSelectors() {
		// The list is reset on each call, so repeated builds do not add duplicate GROUP BY
		// entries.
		selectors = new ArrayList();
		String buildSelectorsQueryPart = "";
		// One flag covers all the loops, so a separator is placed only between items, whichever
		// groups are empty.
		boolean first = true;
		for (int i = 0; i < dateSelectors.size(); i++) {
			if (!first) {
				buildSelectorsQueryPart = buildSelectorsQueryPart + " , ";
			}
			first = false;
			// dateProperty
			String dateProperty = dateSelectors.get(i)[0];
			String alias = dateSelectors.get(i)[1];
			String dateSelector = "DATE_FORMAT(" + dateProperty + ", '"
					+ this.mysqlDateFilter + "')";
			if (quarter)
				dateSelector = "CONCAT(" + dateSelector + ", ' ', QUARTER(" + dateProperty + "))";
			buildSelectorsQueryPart = buildSelectorsQueryPart + " "
					+ dateSelector + " as " + alias;
			// Add to the list of raw selectors
			selectors.add(dateSelector);
		}
		for (int i = 0; i < propertySelectors.size(); i++) {
			if (!first) {
				buildSelectorsQueryPart = buildSelectorsQueryPart + " , ";
			}
			first = false;
			String property = propertySelectors.get(i)[0];
			String alias = propertySelectors.get(i)[1];
			buildSelectorsQueryPart = buildSelectorsQueryPart + property
					+ " as " + alias;
			// Add to the list of raw selectors
			selectors.add(property);
		}
		for (int i = 0; i < countSelectors.size(); i++) {
			if (!first) {
				buildSelectorsQueryPart = buildSelectorsQueryPart + " , ";
			}
			first = false;
			String property = countSelectors.get(i)[0];
			String alias = countSelectors.get(i)[1];
			buildSelectorsQueryPart = buildSelectorsQueryPart
					+ " count(" + property + ") as " + alias;

		}
		// sum
		for (int i = 0; i < sumSelectors.size(); i++) {
			if (!first) {
				buildSelectorsQueryPart = buildSelectorsQueryPart + " , ";
			}
			first = false;
			String property = sumSelectors.get(i)[0];
			String alias = sumSelectors.get(i)[1];
			buildSelectorsQueryPart = buildSelectorsQueryPart + " sum("
					+ property + ") as " + alias;

		}
		// avg
		for (int i = 0; i < avgSelectors.size(); i++) {
			if (!first) {
				buildSelectorsQueryPart = buildSelectorsQueryPart + " , ";
			}
			first = false;
			String property = avgSelectors.get(i)[0];
			String alias = avgSelectors.get(i)[1];
			buildSelectorsQueryPart = buildSelectorsQueryPart + " avg("
					+ property + ") as " + alias;

		}
		// min
		for (int i = 0; i < minSelectors.size(); i++) {
			if (!first) {
				buildSelectorsQueryPart = buildSelectorsQueryPart + " , ";
			}
			first = false;
			String property = minSelectors.get(i)[0];
			String alias = minSelectors.get(i)[1];
			buildSelectorsQueryPart = buildSelectorsQueryPart + " min("
					+ property + ") as " + alias;

		}
		// max
		for (int i = 0; i < maxSelectors.size(); i++) {
			if (!first) {
				buildSelectorsQueryPart = buildSelectorsQueryPart + " , ";
			}
			first = false;
			String property = maxSelectors.get(i)[0];
			String alias = maxSelectors.get(i)[1];
			buildSelectorsQueryPart = buildSelectorsQueryPart + " max("
					+ property + ") as " + alias;

		}
		return buildSelectorsQueryPart;
	}

	/**
	 * Joins all condition groups with " and ". Within one property, its conditions are joined with
	 * " or " inside parentheses. EQUALS and LIKE conditions and dateConditions add bound
	 * parameters; start and end dates, in-lists, joins, NUMBER conditions and custom conditions go
	 * into the text as given.
	 */
	protected String buildConditions() {
		String buildConditionsQueryPart = "";
		// Cleared first, so parameters from an earlier build cannot shift the placeholder
		// positions.
		parameters.clear();
		// Process conditions
		boolean first = true;
		Iterator it = startDateConditions.entrySet().iterator();
		while (it.hasNext()) {
			if (!first) {
				buildConditionsQueryPart = buildConditionsQueryPart + " and ";
			}
			first = false;
			Map.Entry entry = (Map.Entry) it.next();
			String field = (String) entry.getKey();
			String date = (String) entry.getValue();
			// Start bounds use >= and end bounds use <, which makes the range half-open: a row
			// exactly at the end date is excluded.
			buildConditionsQueryPart = buildConditionsQueryPart + " "
					+ mainTable + "." + field + " >= cast('" + date
					+ "' as datetime) ";
		}

		it = endDateConditions.entrySet().iterator();
		while (it.hasNext()) {
			if (!first) {
				buildConditionsQueryPart = buildConditionsQueryPart + " and ";
			}
			first = false;
			Map.Entry entry = (Map.Entry) it.next();
			String field = (String) entry.getKey();
			String date = (String) entry.getValue();
			buildConditionsQueryPart = buildConditionsQueryPart + " "
					+ mainTable + "." + field + " < cast('" + date
					+ "' as datetime) ";
		}

		// *******************************************
		// Conditions
		// *******************************************
		Iterator propertyIT = propertyConditions.keySet().iterator();
		while (propertyIT.hasNext()) {
			if (!first) {
				buildConditionsQueryPart = buildConditionsQueryPart + " and ";
			}
			first = false;
			String propertyName = (String) propertyIT.next();
			ArrayList conditions = propertyConditions
					.get(propertyName);
			// Condition values are laid out as [table, property, value]. For example, an EQUALS on
			// (t, status, A) followed by a LIKE on (t, name, x%) gives "( t.status = ?  or  t.name
			// LIKE ?)" and adds A, then x%, to parameters.
			buildConditionsQueryPart = buildConditionsQueryPart + "(";
			for (int i = 0; i < conditions.size(); i++) {
				QueryBuilder.Condition condition = (QueryBuilder.Condition) conditions
						.get(i);
				if (Condition.EQUALS_COND.equals(condition.getType())) {
					String property = condition.getValue()[1];
					String value = condition.getValue()[2];
					// field = value
					buildConditionsQueryPart = buildConditionsQueryPart + " "
							+ condition.getValue()[0] + "."
							+ property + " = ? ";
					parameters.add(value);
				} else if (Condition.LIKE_COND.equals(condition
						.getType())) {
					String property = condition.getValue()[1];
					String pattern = condition.getValue()[2];
					// field LIKE value
					buildConditionsQueryPart = buildConditionsQueryPart + " "
							+ condition.getValue()[0] + "."
							+ property + " LIKE ?";
					parameters.add(pattern);
				} else if (Condition.NUMBER_COND.equals(condition.getType())) {
					// raw numeric condition expression
					buildConditionsQueryPart = buildConditionsQueryPart + " "
							+ condition.getValue()[0];
				}
				if (i < conditions.size() - 1) {
					buildConditionsQueryPart = buildConditionsQueryPart
							+ " or ";
				}
			}
			buildConditionsQueryPart = buildConditionsQueryPart + ")";
		}
		// In conditions (segment and group lists)
		for (Iterator iter = propertyInConditions.iterator(); iter.hasNext();) {
			if (!first) {
				buildConditionsQueryPart = buildConditionsQueryPart + " and ";
			}
			first = false;
			String[] condition = (String[]) iter.next();
			// condition[2] must already be a comma-separated SQL list, because it is placed inside
			// "in (...)" without change.
			buildConditionsQueryPart = buildConditionsQueryPart + " "
					+ condition[0] + "." + condition[1] + " in (" + condition[2] + ") ";
		}
		// *******************************************
		// Join conditions
		// *******************************************
		for (Iterator iter = joinConditions.iterator(); iter.hasNext();) {
			if (!first) {
				buildConditionsQueryPart = buildConditionsQueryPart + " and ";
			}
			first = false;
			String[] condition = (String[]) iter.next();
			// Both tables are joined on the same column name, condition[2]; condition[0] and
			// condition[1] are the two tables.
			buildConditionsQueryPart = buildConditionsQueryPart + " "
					+ condition[0] + "." + condition[2] + " = "
					+ condition[1] + "." + condition[2] + " ";
		}

		// *******************************************
		// Date conditions
		// *******************************************
		for (Iterator iter = dateConditions.iterator(); iter.hasNext();) {
			if (!first) {
				buildConditionsQueryPart = buildConditionsQueryPart + " and ";
			}
			first = false;
			// The array is [table, field, operator, date]. The operator is written into the text,
			// and the date is bound and cast to datetime by MySQL.
			String[] condition = (String[]) iter.next();
			String field = condition[1];
			String table = condition[0];
			String operation = condition[2];
			String date = condition[3];
			buildConditionsQueryPart = buildConditionsQueryPart + table
					+ "." + field + " " + operation + " "
					+ "cast(? as datetime) ";
			parameters.add(date);
		}

		// *******************************************
		// Custom conditions
		// *******************************************
		for (Iterator iter = customConditions.iterator(); iter.hasNext();) {
			if (!first) {
				buildConditionsQueryPart = buildConditionsQueryPart + " and ";
			}
			first = false;
			String customCondition = (String) iter.next();
			// Added verbatim with no leading space; the " and " before it supplies the spacing.
			buildConditionsQueryPart = buildConditionsQueryPart
					+ customCondition;
		}

		return buildConditionsQueryPart;
	}

	/**
	 * Lists the raw date and property expressions rather than their aliases, so it is only correct
	 * after buildSelectors has filled selectors during the same build.
	 */
	protected String buildGroupBy() {
		String result = " GROUP BY ";
		for (Iterator iter = selectors.iterator(); iter.hasNext();) {
			String sel = (String) iter.next();
			result = result + sel;
			if (iter.hasNext()) {
				result = result + ",";
			}
		}
		return result;
	}

	/**
	 * Extra tables are listed after the main table, separated by commas, and joinConditions supply
	 * the matching WHERE terms. WHERE is added only when buildConditions returns text. A positive
	 * limit wraps the whole query: with limit 10 it becomes "(SELECT ... LIMIT 0,10)"; zero or a
	 * negative value adds no limit.
	 */
	public String buildQuery() {

		// Joint Tables
		String tablesJoined = "";
		for (Iterator iter = joinTables.iterator(); iter.hasNext();) {
			tablesJoined = tablesJoined + ", " + iter.next();
		}


		// buildSelectors must run here, before buildGroupBy below, because it fills selectors.
		String query = "SELECT " + buildSelectors() + " FROM " + mainTable
				+ tablesJoined;

		String buildConditionsQueryPart = buildConditions();
		if (buildConditionsQueryPart != null&& !buildConditionsQueryPart.equals(""))
			query = query + " WHERE " + buildConditionsQueryPart;
		if (groupBy)
			query = query + buildGroupBy();
		if (orderBy != null)
			query = query + " ORDER BY " + orderBy;
		if (limit>0) {
			query = "(" + query + " LIMIT 0,"+limit + ")";
		}
		return query;
	}
}
