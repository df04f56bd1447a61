/*
 * Turns the selector, condition, join, union, grouping, ordering and paging state held in the
 * QueryBuilder superclass into Oracle SQL text. setDateFilterPattern picks an Oracle date mask and
 * a matching Java mask for a granularity, so it must run before buildQuery for the chosen mask to
 * take effect. buildQuery calls buildSelectors, which also records the bare non-aggregate
 * expressions. It then calls buildConditions, which refills the bind parameter list. buildGroupBy
 * reuses the expressions that buildSelectors recorded. Any limit and paging are applied last by
 * wrapping the finished text in rownum filters.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql.oracle;

import com.zenvalia.realtimebiz.Locales;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.QueryBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class OracleQueryBuilder extends QueryBuilder{
	
	
	/**
	 * Day-level default mask; it stays in effect unless setDateFilterPattern matches one of the
	 * known granularities.
	 */
	private String oracleDateFilter = "yyyy-mm-dd";
	public static final String oracleFullDatePattern = "yyyy-mm-dd hh24:mi:ss";
	
	/**
	 * Stored even when null or unknown; buildSelectors compares it case-insensitively with "week"
	 * to switch from to_char to week_format.
	 */
	private String granularity;

	public OracleQueryBuilder(String mainTable) {
		super(mainTable);
	}
	
	public void setDateFilterPattern(String granularity){
		this.granularity = granularity;
		// A null granularity leaves both masks unchanged, and so does an unrecognised one,
		// although it is still stored.
		if( granularity == null)
			return;
			
			
		if(  granularity.toLowerCase().equals("second")){
			oracleDateFilter = oracleFullDatePattern;
			// The Java mask is kept parallel to the Oracle mask. For example, "hour" yields Oracle
			// "yyyy-mm-dd hh24" and Java "yyyy-MM-dd HH", so all times within one hour format to
			// the same string and fall into one group.
			javaDateFilter = javaFullDatePattern;
		}else 
			if(  granularity.toLowerCase().equals("minute")){
			oracleDateFilter = "yyyy-mm-dd hh24:mi";
			javaDateFilter = "yyyy-MM-dd HH:mm";
		}else
			if(  granularity.toLowerCase().equals("hour")){
			oracleDateFilter = "yyyy-mm-dd hh24";
			javaDateFilter = "yyyy-MM-dd HH";
		}else
			if( granularity.toLowerCase().equals("week")){
				// For week granularity buildSelectors does not use this Oracle mask and calls
				// week_format instead; the Java mask is still set.
				oracleDateFilter = "yyyy WW";
				javaDateFilter = "yyyy w";
		}else
			if( granularity.toLowerCase().equals("month")){
				oracleDateFilter = "yyyy-mm";	
				javaDateFilter = "yyyy-MM";
		}else
			if( granularity.toLowerCase().equals("quarter")){
				oracleDateFilter = "yyyy Q";
				javaDateFilter = "yyyy Q";
		}else
			if(  granularity.toLowerCase().equals("year")){
				oracleDateFilter = "yyyy";
				javaDateFilter = "yyyy";
		}
	}
	
	protected String buildSelectors(){	
		
		// Rebuilt on every call and filled only with date and plain property expressions, without
		// aliases, so aggregates never reach GROUP BY.
		selectors = new ArrayList();
		
		String queryPart = "";
		// One flag is shared by every loop, so a comma precedes each item except the very first,
		// whichever list that item came from.
		boolean first = true;
		
		for(int i = 0; i < dateSelectors.size(); i++){
			if( ! first ){ queryPart += " , "; }
			first = false;
			
			String dateProperty = dateSelectors.get(i)[0];
			String alias = dateSelectors.get(i)[1];
			
			if("week".equalsIgnoreCase(granularity)){
				queryPart += " week_format("+dateProperty+", "+ Locales.getFirstDayOfWeek() +") as "+alias;
				selectors.add("week_format("+dateProperty+", "+Locales.getFirstDayOfWeek() + ")");
			}else{
				queryPart += " to_char("+dateProperty+", '" + oracleDateFilter + "') as "+alias;
				selectors.add("to_char("+dateProperty+", '" + oracleDateFilter + "')");
			}
		}
		
		for(int i = 0; i < propertySelectors.size(); i++){
			if( ! first ){ queryPart += " , "; }
			first = false;
			
			String property = propertySelectors.get(i)[0];
			String alias = propertySelectors.get(i)[1];
			// Unlike the other items this one has no leading space; as the first item it follows
			// "SELECT " directly.
			queryPart += property+" as "+alias;
			selectors.add(property);
		}
		
	
		
		for(int i = 0; i < countSelectors.size(); i++){
			if( ! first ){ queryPart += " , "; }
			first = false;
			
			String property = countSelectors.get(i)[0];
			String alias = countSelectors.get(i)[1];
			queryPart += " count("+property+") as "+alias;
			
		}
		
		for(int i = 0; i < sumSelectors.size(); i++){
			if(!first){ queryPart += " , "; }
			first = false;
			
			String property = sumSelectors.get(i)[0];
			String alias = sumSelectors.get(i)[1];
			queryPart += " sum("+property+") as "+alias;
		}
		
		for(int i = 0; i < avgSelectors.size(); i++){
			if(!first){ queryPart += " , "; }
			first = false;
			
			String property = avgSelectors.get(i)[0];
			String alias = avgSelectors.get(i)[1];
			queryPart += " avg("+property+") as "+alias;
		}
		
		for(int i = 0; i < minSelectors.size(); i++){
			if(!first){ queryPart += " , "; }
			first = false;
			
			String property = minSelectors.get(i)[0];
			String alias = minSelectors.get(i)[1];
			queryPart += " min("+property+") as "+alias;
		}
		
		for(int i = 0; i < maxSelectors.size(); i++){
			if(!first){ queryPart += " , "; }
			first = false;
			
			String property = maxSelectors.get(i)[0];
			String alias = maxSelectors.get(i)[1];
			queryPart += " max("+property+") as "+alias;
		}
		
		return queryPart;
	}
	
	protected String buildConditions(){
		String queryPart = "";
		
		boolean first = true;
		// Cleared so the bind values line up, in order, with this build's ? placeholders: EQUALS
		// and LIKE values first, then date conditions.
		parameters.clear();
		Iterator iter = startDateConditions.entrySet().iterator();
			//dateProperty,startDate
		while(iter.hasNext()){
			if(!first) queryPart += " and ";
			first = false;
			Map.Entry entry = (Map.Entry)iter.next();
			String dateProperty = (String) entry.getKey();
			String startDate = (String) entry.getValue();
			// The start bound is inclusive and the end bound in the next loop is exclusive; both
			// dates are spliced in as literals rather than bound.
			queryPart += " "+mainTable+"."+dateProperty+" >= to_date('"+startDate+"', '"+oracleFullDatePattern+"') ";
			
		}
		
		iter = endDateConditions.entrySet().iterator();
		//dateProperty,endDate
		while(iter.hasNext()){
			if(!first) queryPart += " and ";
			first = false;
			Map.Entry entry = (Map.Entry)iter.next();
			String dateProperty = (String) entry.getKey();
			String endDate = (String) entry.getValue();
			queryPart += " "+mainTable+"."+dateProperty+" < to_date('"+endDate+"', '"+oracleFullDatePattern+"') ";
			
		}
		
		iter = propertyConditions.keySet().iterator();
		//propertyName,conditions
		while(iter.hasNext()){
			if(!first) queryPart += " and ";
			first = false;
			String property = (String) iter.next();
			
			// The map key only selects the list, because each condition carries its own alias and
			// column. Conditions in one list are joined with or inside parentheses, so two EQUALS
			// entries give "( t.a = ? or t.a = ? )" and add two parameters. NUMBER_COND inserts
			// its first value as raw text.
			ArrayList<Condition> entries = propertyConditions.get(property);
			queryPart += "(";
			Condition entry;
			for(int i = 0; i < entries.size(); i++){
				entry = entries.get(i);
				if(Condition.EQUALS_COND.equals( entry.getType())){
					property = entry.getValue()[1];
					String value = entry.getValue()[2];
					queryPart += " "+entry.getValue()[0]+"."+property+" = ? ";
					parameters.add(value);
				}else if(Condition.LIKE_COND.equals( entry.getType())){
					property = entry.getValue()[1];
					String value = entry.getValue()[2];
					queryPart += " "+entry.getValue()[0]+"."+property+" LIKE ?";
					parameters.add(value);
				}else if(Condition.NUMBER_COND.equals( entry.getType())){
					queryPart += " "+entry.getValue()[0];
				}
				if(i < entries.size() - 1) queryPart += " or ";
				
			}
			queryPart += ")";
		}
			//tableAlias,propertyName,values
		iter = propertyInConditions.iterator();
		while(iter.hasNext()){
			if(!first) queryPart += " and ";
			first = false;
			String[] entry = (String[]) iter.next();
			
			String property = entry[1];String value=entry[2];
			// The value goes into in(...) unchanged, so it must already be a comma-separated list.
			queryPart += " "+entry[0]+"."+property+" in ("+value+") ";
		}
//		tableName1,tableName2,propertyName
		iter = joinConditions.iterator();
		while(iter.hasNext()){
			if(!first) queryPart += " and ";
			first = false;
			String[] entry = (String[]) iter.next();
			// Joins the two tables on a column of the same name in each.
			queryPart += " "+entry[0]+"."+entry[2]+" = "+entry[1]+"."+entry[2]+" ";
		}
		
//		tableName,propertyName,operator,date
		iter = dateConditions.iterator();
		while(iter.hasNext()){
			if(!first) queryPart += " and ";
			first = false;
			String[] entry = (String[]) iter.next();
			String table = entry[0]; String property = entry[1];
			String operator = entry[2]; String date = entry[3];
			// Unlike the start and end bounds, this date is bound through a placeholder and
			// recorded in parameters.
			queryPart += table+"."+property+" "+operator+" "+"to_date(?, '"+oracleFullDatePattern+"') ";
			parameters.add(date);
		}
		
		iter = customConditions.iterator();
		while(iter.hasNext()){
			if(!first) queryPart += " and ";
			first = false;
			// Custom conditions are appended verbatim, with no added spacing.
			queryPart += (String)iter.next();
		}
		
		return queryPart;
			
	}
	
	protected String buildGroupBy(){
		// Uses the selectors from the latest buildSelectors call; an empty list yields a bare "
		// GROUP BY ".
		String queryPart = " GROUP BY ";
		
		Iterator iter = selectors.iterator();
		while(iter.hasNext()){
			queryPart += (String) iter.next();
			if( iter.hasNext() ) queryPart += ",";
		}
		return queryPart;
	}
	 
	public String buildQuery() {
		
		String joinTablesString = "";
		
		Iterator iter = joinTables.iterator();
		while(iter.hasNext()){
			joinTablesString += ", "+ iter.next();			
		}
		
				
		String query = "";
		
		boolean haveTables = true;
		// With no main table and no joined tables, no SELECT is emitted and the query consists
		// only of the unions.
		if(  joinTables.size() == 0  && ( mainTable == null || mainTable.equals("") ) ){
			haveTables = false;
		}
		
		if(  haveTables ) {
			query +=  "SELECT "+ buildSelectors() +" FROM "+mainTable + joinTablesString;
			
			String buildConditionsQueryPart = buildConditions();
			
			if( buildConditionsQueryPart != null && !buildConditionsQueryPart.equals("") ){
				query += " WHERE "+ buildConditionsQueryPart; 
			}			
		}
		
		if( unions.size() > 0 ){
			
			if( !haveTables )
				for(int i = 0; i < unions.size(); i++){
					query += unions.get(i); 
					if(i < unions.size() -1) query += " UNION ";
				}
			else
				for(int i = 0; i < unions.size(); i++){
				// When a main select exists, each union is appended after it.
				query += " UNION "+unions.get(i); 
				
			}
			
		}
		
		
		
		// GROUP BY and ORDER BY are appended after any unions, so they follow the last union
		// branch in the text.
		if(groupBy){
			query += buildGroupBy();
		}
		
		if( orderBy != null)
			query += " ORDER BY "+orderBy;
		
		if( limit > 0 ){
			// Wrapping the whole ordered query makes rownum count rows after ordering; for
			// example, a limit of 10 keeps the first ten ordered rows.
			query = "select * from ("+query+") where rownum <= "+limit;
		}
		
		// Paging applies only when both bounds are non-zero. The bounds are 1-based and inclusive,
		// so 11 and 20 return rows 11 to 20. Because this wraps any limit wrapper, the page is
		// taken from the limited rows.
		if(leftInterval != 0 && rightInterval != 0){
			query ="select * from (select paged.*, rownum as resrownum from ("+query+") paged) where resrownum >= "+leftInterval+
					" and resrownum <= "+ rightInterval;
		}
		
		return query;
	}
	
}
