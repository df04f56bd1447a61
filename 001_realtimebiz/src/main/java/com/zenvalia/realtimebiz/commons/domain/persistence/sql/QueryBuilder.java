/*
 * Collects the pieces of a SQL query against a main table: joined tables, join conditions,
 * selectors, property and date conditions, grouping, ordering, limits and unions. A subclass
 * renders these in its own database's dialect. Callers register everything through the add and set
 * methods and then call buildQuery, whose helpers buildSelectors, buildConditions and buildGroupBy
 * are abstract. The group and segment filters are shortcuts that add the join tables, join
 * conditions and name condition needed to restrict rows to sessions in that group or segment.
 * Names placed in IN lists have their single quotes doubled by escapeSQLQuote.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql;

import com.zenvalia.realtimebiz.commons.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class QueryBuilder {

	/**
	 * The table that the condition and join methods use when no table is given.
	 */
	protected String mainTable;

	/**
	 * A non-static inner class, so each instance needs an enclosing QueryBuilder. For equals and
	 * like conditions, value holds {table, property, value}; for number conditions it holds a
	 * single ready-made SQL fragment.
	 */
	public class Condition {
		public static final String EQUALS_COND = "eqc";
		public static final String LIKE_COND = "likec";
		public static final String NUMBER_COND = "numberc";

		protected String type;
		protected String[] value;

		public Condition(String type, String[] condition) {
			this.type = type;
			value = condition;
		}

		public String getType() {
			return type;
		}

		public String[] getValue() {
			return value;
		}
	}

	/**
	 * joinTable keeps this list free of duplicates, while joinConditions is appended to without
	 * any such check.
	 */
	protected ArrayList joinTables = new ArrayList();
	protected ArrayList joinConditions = new ArrayList();
	protected ArrayList<String[]> dateSelectors = new ArrayList<String[]>();
	protected ArrayList<String[]> propertySelectors = new ArrayList<String[]>();
	protected ArrayList<String[]> countSelectors = new ArrayList<String[]>();
	protected ArrayList<String[]> sumSelectors = new ArrayList<String[]>();
	protected ArrayList<String[]> avgSelectors = new ArrayList<String[]>();
	protected ArrayList<String[]> minSelectors = new ArrayList<String[]>();
	protected ArrayList<String[]> maxSelectors = new ArrayList<String[]>();
	protected ArrayList selectors = new ArrayList();
	protected ArrayList customConditions = new ArrayList();
	/**
	 * Keyed by property name alone, so conditions on the same column name in different tables
	 * share one list.
	 */
	protected Hashtable<String, ArrayList<Condition>> propertyConditions = new Hashtable<String, ArrayList<Condition>>();
	protected ArrayList propertyInConditions = new ArrayList();
	/**
	 * One date per property: a second call for the same property replaces the first.
	 */
	protected Hashtable startDateConditions = new Hashtable();
	protected Hashtable endDateConditions = new Hashtable();
	protected ArrayList dateConditions = new ArrayList();
	protected ArrayList unions = new ArrayList();
	// the values bound to the ? of the last built conditions, in their order
	protected ArrayList parameters = new ArrayList();

	// default values
	protected boolean groupBy = false;
	protected String orderBy;
	protected int limit = 0;
	protected int leftInterval = 0;
	protected int rightInterval = 0;
	protected String javaDateFilter = "yyyy-MM-dd";

	public final static String javaFullDatePattern = "yyyy-MM-dd HH:mm:ss";

	public QueryBuilder(String table) {
		mainTable = table;
	}

	public abstract void setDateFilterPattern(String pattern);

	public void addDateCondition(String table, String field, String op,
			String date) {
		// Stored as {table, field, op, date}; unlike the start and end date conditions, one field
		// can have several of these.
		dateConditions.add(new String[] { table, field, op, date });
	}

	public String getJavaDateFilter() {
		return javaDateFilter;
	}

	public void joinTable(String table) {
		if (!joinTables.contains(table)) {
			joinTables.add(table);
		}
	}

	public void addDateSelector(String dateProperty, String alias) {
		dateSelectors.add(new String[] { dateProperty, alias });
	}

	public void addPropertySelector(String property, String alias) {
		propertySelectors.add(new String[] { property, alias });
	}

	public void addCountSelector(String property, String alias) {
		countSelectors.add(new String[] { property, alias });
	}

	public void addSumSelector(String property, String alias) {
		sumSelectors.add(new String[] { property, alias });
	}

	public void addAvgSelector(String property, String alias) {
		avgSelectors.add(new String[] { property, alias });
	}

	public void addMinSelector(String property, String alias) {
		minSelectors.add(new String[] { property, alias });
	}

	public void addMaxSelector(String property, String alias) {
		maxSelectors.add(new String[] { property, alias });
	}

	/**
	 * Clears every selector list but leaves conditions, joins, grouping and limits as they are.
	 */
	public void removeAllSelectors() {
		dateSelectors.clear();
		propertySelectors.clear();
		countSelectors.clear();
		sumSelectors.clear();
		avgSelectors.clear();
		minSelectors.clear();
		maxSelectors.clear();
		selectors.clear();
	}

	/**
	 * Adds an equality condition on mainTable; repeated calls for one property add to its list
	 * rather than replacing it.
	 */
	public void addCondition(String property, String value) {
		ArrayList entries = propertyConditions.get(property);
		if (entries == null) {
			entries = new ArrayList();
			propertyConditions.put(property, entries);
		}
		entries.add(new Condition(Condition.EQUALS_COND, new String[] {
				mainTable, property, value }));
	}

	public void removeAllConditions(String property) {
		propertyConditions.remove(property);
	}

	public void addCondition(String table, String property, String value) {
		ArrayList entries = propertyConditions.get(property);
		if (entries == null) {
			entries = new ArrayList();
			propertyConditions.put(property, entries);
		}
		entries.add(new Condition(Condition.EQUALS_COND, new String[] { table,
				property, value }));
	}

	public void addLikeCondition(String table, String property, String pattern) {
		ArrayList entries = propertyConditions.get(property);
		if (entries == null) {
			entries = new ArrayList();
			propertyConditions.put(property, entries);
		}
		entries.add(new Condition(Condition.LIKE_COND, new String[] { table,
				property, pattern }));
	}

	public void addInCondition(String property, String value) {
		propertyInConditions.add(new String[] { mainTable, property, value });
	}

	public void addInCondition(String table, String property, String value) {
		propertyInConditions.add(new String[] { table, property, value });
	}

	public void addJoinCondition(String tableL, String tableR, String variable) {
		joinConditions.add(new String[] { tableL, tableR, variable });
	}

	public void addCustomCondition(String customCondition) {
		customConditions.add(customCondition);
	}

	public void addStartDateCondition(String dateProperty, String startDate) {
		startDateConditions.put(dateProperty, startDate);
	}

	public void addEndDateCondition(String dateProperty, String endDate) {
		endDateConditions.put(dateProperty, endDate);
	}

	public void setGroupBy(boolean b) {
		groupBy = b;
	}

	public void setOrderBy(String selector) {
		orderBy = selector;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Uses the same GLOBAL_SEGMENT constant as setSegment to mean "no filter". Calling it twice
	 * adds the join conditions twice, because only joinTable skips duplicates.
	 */
	public void setGroup(String groupName) {
		// the Global group ignores the selection
		if ((groupName == null) || (groupName.equals(Constants.GLOBAL_SEGMENT))) {
			return;
		}

		joinTable("tbusersessiongroup");
		joinTable("tbusergroup");
		addCondition("tbusergroup", "group_name", groupName);
		addJoinCondition("tbusersessiongroup", "tbusergroup", "user_group_id");
		addJoinCondition(mainTable, "tbusersessiongroup", "user_session_id");
	}

	public void setSegment(String segmentName) {
		// the Global segment ignores the selection
		if ((segmentName == null) || (segmentName.equals(Constants.GLOBAL_SEGMENT))) {
			return;
		}

		joinTable("tbsegment");
		joinTable("tbusersessionsegment");
		addCondition("tbsegment", "segment_name", segmentName);
		addJoinCondition("tbsegment", "tbusersessionsegment", "segment_id");
		addJoinCondition(mainTable, "tbusersessionsegment", "user_session_id");
	}

	/**
	 * Instead of filtering by only one segment, use a list of segments
	 * 
	 * @param segments
	 */
	public void setSegments(Collection segments) {
		// For {"a", "it's"} the loop builds "'a','it''s'," and the trailing comma is then cut,
		// giving "'a','it''s'"; an empty collection adds nothing.
		String csvsegments = "";
		Iterator it = segments.iterator();
		while (it.hasNext()) {
			String segmentName = (String) it.next();
			csvsegments += "'" + escapeSQLQuote(segmentName) + "',";
		}
		if (!csvsegments.equals("")) {
			csvsegments = csvsegments.substring(0, csvsegments.length() - 1);
			joinTable("tbusersessionsegment");
			joinTable("tbsegment");
			addInCondition("tbsegment", "segment_name", csvsegments);
			addJoinCondition("tbusersessionsegment", "tbsegment", "segment_id");
			addJoinCondition(mainTable, "tbusersessionsegment", "user_session_id");
		}
	}

	/**
	 * Instead of filtering by only one group, use a list of groups
	 * 
	 * @param groups
	 *            Collection
	 */
	public void setGroups(Collection groups) {
		String csvgroups = "";
		Iterator it = groups.iterator();
		while (it.hasNext()) {
			String groupName = (String) it.next();
			csvgroups += "'" + escapeSQLQuote(groupName) + "',";
		}
		if (!csvgroups.equals("")) {
			csvgroups = csvgroups.substring(0, csvgroups.length() - 1);
			joinTable("tbusersessiongroup");
			joinTable("tbusergroup");
			addInCondition("tbusergroup", "group_name", csvgroups);
			addJoinCondition("tbusersessiongroup", "tbusergroup",
					"user_group_id");
			addJoinCondition(mainTable, "tbusersessiongroup", "user_session_id");
		}
	}

	protected abstract String buildSelectors();

	protected abstract String buildConditions();

	protected abstract String buildGroupBy();

	public abstract String buildQuery();

	public ArrayList getParameters() {
		return parameters;
	}

	public void setInterval(int left, int right) {
		leftInterval = left;
		rightInterval = right;

	}

	public void union(String sql) {
		unions.add(sql);
	}

	public void addNumberFormatCondition(String property, String value) {
		// "e12.amount" splits into table e12 and property amount. A name without a dot uses
		// mainTable, and any parts after the second are dropped.
		String[] aux = property.split("\\.");
		if (aux.length == 0) {
			addNumberFormatCondition(mainTable, property, value);
		} else if (aux.length == 1) {
			addNumberFormatCondition(mainTable, aux[0], value);
		} else {
			addNumberFormatCondition(aux[0], aux[1], value);
		}
	}

	public void addNumberFormatCondition(String table, String property, String value) {
		ArrayList entries = propertyConditions.get(property);
		if (entries == null) {
			entries = new ArrayList();
			propertyConditions.put(property, entries);
		}
		// The markers are tested in the order >, <, =, Between, and > and < become the inclusive
		// >= and <=. For example, ">10" on table t, property p gives "t.p >= 10". A value with
		// none of these markers adds no condition, although an empty list has already been
		// registered for the property.
		if (value.indexOf(">") != -1) {
			value = value.replaceAll(">", "").trim();
			// A value that is not a number throws NumberFormatException here, before any condition
			// is added.
			Double.parseDouble(value);// in order to test if the value is
										// correct, we don't care the return
										// value
			entries.add(new Condition(Condition.NUMBER_COND, new String[] { 
					table+"."+property+" >= "+value }));
		} else if (value.indexOf("<") != -1) {
			value = value.replaceAll("<", "").trim();
			Double.parseDouble(value);
			entries.add(new Condition(Condition.NUMBER_COND, new String[] { 
					table+"."+property+" <= "+value }));
		} else if (value.indexOf("=") != -1) {
			value = value.replaceAll("=", "").trim();
			Double.parseDouble(value);
			entries.add(new Condition(Condition.NUMBER_COND, new String[] { 
					table+"."+property+" = "+value }));
		} else if (value.indexOf("Between") != -1) {
			// "Between 3 7" yields values {"3", "7"} and the fragment "((t.p >= 3) AND (t.p <=
			// 7))". Extra spaces between the numbers produce empty parts that fail to parse, and a
			// single number throws ArrayIndexOutOfBoundsException at values[1].
			String[] values = value.replaceAll("Between", "").trim().split(" ");
			// check that the values are valid
			Double.parseDouble(values[0].trim());
			Double.parseDouble(values[1].trim());
			entries.add(new Condition(Condition.NUMBER_COND, new String[] { 
					"("+
					"("+table+"."+property+" >= "+values[0]+") AND "+
					"("+table+"."+property+" <= "+values[1]+")"+
					")" }));
		}
	}
	
	/**
	 * Doubles every single quote, so it's becomes it''s, the SQL literal form; all other
	 * characters pass through unchanged.
	 */
	public static String escapeSQLQuote(String text) {
		return text.replaceAll("'", "''");
	}
}
