/*
 * Generates SQL Server SELECT text from the selector, condition, join, union and paging state
 * inherited from QueryBuilder. setDateFilterPattern picks a date-bucketing SQL expression and a
 * matching Java date pattern. buildQuery calls buildSelectors, which also records the expressions
 * to group by, then buildConditions, which refills the parameters list with one value per ?
 * placeholder in text order. buildGroupBy reads what the latest buildSelectors call recorded, so
 * it is only correct after that call. A paged query is wrapped in a ROW_NUMBER window and filtered
 * to an inclusive row range.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql.mssql;

import com.zenvalia.realtimebiz.commons.domain.persistence.sql.QueryBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class MSSQLQueryBuilder extends QueryBuilder {

    /**
     * Date-bucketing expression for the chosen granularity, with the token CODE standing for the
     * column; it stays empty until setDateFilterPattern assigns it.
     */
    private String mssqlDateFilter = "";
    public final static String mssqlFullDatePattern = "yyyy-mm-dd hh24:mi:ss";

    public MSSQLQueryBuilder(String table) {
        super(table);
    }

    /**
     * A null granularity keeps the current patterns, and any unrecognised value falls back to day
     * buckets. Style 120 renders a datetime as yyyy-mm-dd hh:mi:ss, and SQL Server's SUBSTRING
     * with start 0 returns one character fewer than the length. So (0,20) keeps 19 characters, the
     * full timestamp, and (0,11) keeps 10 characters, such as 2020-05-17.
     */
    public void setDateFilterPattern(String granularity) {
        if (granularity == null)
            return;

        // Matching lowercases the input, so "Hour" and "HOUR" select the same branch.
        if (granularity.toLowerCase().equals("second")) {
            mssqlDateFilter = "SUBSTRING(CONVERT(VARCHAR,CODE,120),0,20)";
            javaDateFilter = javaFullDatePattern;
        } else if (granularity.toLowerCase().equals("minute")) {
            // Keeps 16 characters, yyyy-mm-dd hh:mi, which lines up with the Java pattern
            // yyyy-MM-dd HH:mm.
            mssqlDateFilter = "SUBSTRING(CONVERT(VARCHAR,CODE,120),0,17)";
            javaDateFilter = "yyyy-MM-dd HH:mm";
        } else if (granularity.toLowerCase().equals("hour")) {
            mssqlDateFilter = "SUBSTRING(CONVERT(VARCHAR,CODE,120),0,14)";
            javaDateFilter = "yyyy-MM-dd HH";
        } else if (granularity.toLowerCase().equals("week")) {
            // Week and quarter buckets cannot be cut from the style 120 string, so year and part
            // number are joined with a single space, for example "2020 20".
            mssqlDateFilter = "CAST(DATEPART(YEAR,CODE) AS NVARCHAR)+space(1)+CAST(DATEPART(WEEK,CODE) AS NVARCHAR)";
            javaDateFilter = "yyyy w";
        } else if (granularity.toLowerCase().equals("month")) {
            mssqlDateFilter = "SUBSTRING(CONVERT(VARCHAR,CODE,120),0,8)";
            javaDateFilter = "yyyy-MM";
        } else if (granularity.toLowerCase().equals("quarter")) {
            mssqlDateFilter = "CAST(DATEPART(YEAR,CODE) AS NVARCHAR)+space(1)+CAST(DATEPART(QUARTER,CODE) AS NVARCHAR)";
            javaDateFilter = "yyyy Q";
        } else if (granularity.toLowerCase().equals("year")) {
            // Yields a number rather than a string, matched by the Java pattern yyyy.
            mssqlDateFilter = "datepart(year,CODE)";
            javaDateFilter = "yyyy";
        } else {
            // day is default
            mssqlDateFilter = "SUBSTRING(CONVERT(VARCHAR,CODE,120),0,11)";
            javaDateFilter = "yyyy-MM-dd";
        }
    }

    @Override
    protected String buildSelectors() {
        // A fresh list on every call, so buildGroupBy only sees the non-aggregate expressions of
        // the latest build.
        selectors = new ArrayList<String>();
        String queryPart = "";
        boolean first = true;

        for (int i = 0; i < dateSelectors.size(); i++) {
            if (!first) {
                queryPart += " , ";
            }
            first = false;
            String property = dateSelectors.get(i)[0];
            String alias = dateSelectors.get(i)[1];
            // replaceAll treats its second argument as a regex replacement, so a $ or backslash in
            // the property name would be read as a group reference or escape. With day granularity
            // and property created, this gives SUBSTRING(CONVERT(VARCHAR,created,120),0,11).
            String dateSelector = mssqlDateFilter.replaceAll("CODE", property);
            queryPart += dateSelector + " as " + alias;
            // The full expression is stored, not the alias, because SQL Server's GROUP BY cannot
            // refer to select-list aliases.
            selectors.add(dateSelector);
        }

        for (int i = 0; i < propertySelectors.size(); i++) {
            if (!first) {
                queryPart += " , ";
            }
            first = false;

            String property = propertySelectors.get(i)[0];
            String alias = propertySelectors.get(i)[1];
            queryPart += property + " as " + alias;
            selectors.add(property);
        }

        // Aggregate selectors are not added to selectors, so they never appear in the GROUP BY
        // clause.
        for (int i = 0; i < countSelectors.size(); i++) {
            if (!first) {
                queryPart += " , ";
            }
            first = false;
            String property = countSelectors.get(i)[0];
            String alias = countSelectors.get(i)[1];
            queryPart += " count_big(" + property + ") as " + alias;
        }

        for (int i = 0; i < sumSelectors.size(); i++) {
            if (!first) {
                queryPart += " , ";
            }
            first = false;
            String property = sumSelectors.get(i)[0];
            String alias = sumSelectors.get(i)[1];
            // Null values count as zero, and casting each value to bigint makes the sum bigint
            // rather than int.
            queryPart += " sum(cast(ISNULL(" + property + ",0) as bigint)) as " + alias;
        }

        for (int i = 0; i < avgSelectors.size(); i++) {
            if (!first) {
                queryPart += " , ";
            }
            first = false;
            String property = avgSelectors.get(i)[0];
            String alias = avgSelectors.get(i)[1];
            queryPart += " avg(" + property + ") as " + alias;
        }

        for (int i = 0; i < minSelectors.size(); i++) {
            if (!first) {
                queryPart += " , ";
            }
            first = false;
            String property = minSelectors.get(i)[0];
            String alias = minSelectors.get(i)[1];
            queryPart += " min(" + property + ") as " + alias;
        }

        for (int i = 0; i < maxSelectors.size(); i++) {
            if (!first) {
                queryPart += " , ";
            }
            first = false;
            String property = maxSelectors.get(i)[0];
            String alias = maxSelectors.get(i)[1];
            queryPart += " max(" + property + ") as " + alias;
        }
        return queryPart;
    }

    @Override
    protected String buildConditions() {
        String queryPart = "";
        boolean first = true;
        // Cleared first so a repeated build does not pile up values from earlier calls.
        parameters.clear();

        for (Iterator<Map.Entry<String, String>> itEntry = startDateConditions.entrySet().iterator(); itEntry.hasNext();) {
            if (!first)
                queryPart += " and ";
            first = false;
            Map.Entry<String, String> entryDateCondition = itEntry.next();
            String dateProperty = entryDateCondition.getKey();
            String startDate = entryDateCondition.getValue();
            // Start and end dates are written into the text as quoted literals, not bound as
            // parameters.
            queryPart += " "
                    + mainTable + "." + dateProperty + " >= '"
                    + startDate + "' ";
        }

        for (Iterator<Map.Entry<String, String>> itEntry = endDateConditions.entrySet().iterator(); itEntry.hasNext();) {
            if (!first)
                queryPart += " and ";
            first = false;
            Map.Entry<String, String> entryDateCondition = itEntry.next();
            String dateProperty = entryDateCondition.getKey();
            String endDate = entryDateCondition.getValue();
            // The end bound is exclusive, so start and end together form a half-open range.
            queryPart += " "
                    + mainTable + "." + dateProperty + " < '"
                    + endDate + "' ";
        }

        for (Iterator<String> itString = propertyConditions.keySet().iterator(); itString.hasNext();) {
            if (!first)
                queryPart += " and ";
            first = false;
            String property = itString.next();
            // All conditions under one key form a single parenthesised OR group, ANDed with the
            // other clauses.
            ArrayList<Condition> conditions = propertyConditions.get(property);
            queryPart += "(";
            for (int i = 0; i < conditions.size(); i++) {
                Condition condition = conditions.get(i);
                if (Condition.EQUALS_COND.equals(condition.getType())) {
                    // The clause takes table, column and value from the condition array; the map
                    // key is only used for grouping.
                    property = condition.getValue()[1];
                    String value = condition.getValue()[2];
                    queryPart += " "
                            + condition.getValue()[0]
                            + "." + property + " = ? ";
                    parameters.add(value);
                } else if (Condition.LIKE_COND.equals(condition.getType())) {
                    property = condition.getValue()[1];
                    String value = condition.getValue()[2];
                    queryPart += " "
                            + condition.getValue()[0]
                            + "." + property + " LIKE ?";
                    parameters.add(value);
                } else if (Condition.NUMBER_COND.equals(condition.getType())) {
                    // Number conditions add their first element as raw SQL text and bind nothing.
                    queryPart += " " + condition.getValue()[0];
                }
                if (i < conditions.size() - 1) {
                    queryPart += " or ";
                }
            }
            queryPart += ")";
        }

        for (Iterator<String[]> iter = propertyInConditions.iterator(); iter.hasNext();) {
            if (!first)
                queryPart += " and ";
            first = false;
            String[] conds = iter.next();
            String property = conds[1];
            String value = conds[2];
            // The value list is written into the parentheses as text, for example a.status in
            // (1,2), with no bound parameters.
            queryPart += " "
                    + conds[0] + "." + property + " in (" + value + ") ";
        }

        for (Iterator<String[]> iter = joinConditions.iterator(); iter.hasNext();) {
            if (!first) {
                queryPart += " and ";
            }
            first = false;
            String[] joinCondition = iter.next();

            // Both sides use the same column name, so {"a","b","id"} gives a.id = b.id.
            queryPart += " "
                    + joinCondition[0]
                    + "." + joinCondition[2]
                    + " = " + joinCondition[1]
                    + "." + joinCondition[2]
                    + " ";
        }

        for (Iterator<String> itString = customConditions.iterator(); itString.hasNext();) {
            if (!first) {
                queryPart += " and ";
            }
            first = false;
            String customConditionValue = itString.next();
            // Custom conditions are appended verbatim, relying on the " and " separator and the "
            // WHERE " prefix for spacing.
            queryPart += customConditionValue;
        }

        for (Iterator<String[]> iter = dateConditions.iterator(); iter.hasNext();) {
            if (!first) {
                queryPart += " and ";
            }
            first = false;
            String[] dateCondition = iter.next();
            String table = dateCondition[0];
            String field = dateCondition[1];
            String operator = dateCondition[2];
            String value = dateCondition[3];
            // Date conditions are bound, so these values follow the property condition values in
            // parameters, matching placeholder order.
            queryPart += table + "." + field + " " + operator + " ? ";
            parameters.add(value);
        }
        return queryPart;
    }

    @Override
    protected String buildGroupBy() {
        // " group by " is 10 characters long, so a length of 10 means no selector has been added
        // yet: no leading comma, and an empty result when nothing qualifies.
        String queryPart = " group by ";
        for (Iterator<String> selectorIt = selectors.iterator(); selectorIt.hasNext();) {
            String selector = selectorIt.next();
            // A selector ending in a quote is a string literal, which is not grouped.
            if (selector.endsWith("'")) {
                continue;
            }
            queryPart += (queryPart.length() == 10 ? "" : ",") + selector;
        }
        return queryPart.length() == 10 ? "" : queryPart;
    }

    @Override
    public String buildQuery() {
        String joinTablesString = "";
        for (Iterator<String> joinTableIterator = joinTables.iterator(); joinTableIterator.hasNext();) {
            // Extra tables are comma-joined, so their links must come from join conditions in the
            // WHERE clause.
            joinTablesString += ", " + joinTableIterator.next();
        }

        String topString = "";
        if (limit > 0) {
            topString += "TOP " + Integer.toString(limit) + " ";
        }

        String query = "";

        // Without any table no SELECT is emitted, and the query can only come from unions.
        boolean haveTables = joinTables.size() != 0 || (mainTable != null && !mainTable.equals(""));
        if (haveTables) {
            query += "SELECT " + topString + buildSelectors() + " FROM " + mainTable + joinTablesString;

            String buildConditionsQueryPart = buildConditions();
            if (buildConditionsQueryPart != null && !buildConditionsQueryPart.equals("")) {
                query += " WHERE " + buildConditionsQueryPart;
            }
        }

        // With no own SELECT, the unions are joined to each other; otherwise each one follows the
        // main SELECT.
        if (unions.size() > 0) {
            if (!haveTables) {
                for (int i = 0; i < unions.size(); i++) {
                    query += unions.get(i);
                    if (i < unions.size() - 1) {
                        query += " UNION ";
                    }
                }
            } else {
                for (int i = 0; i < unions.size(); i++) {
                    query += " UNION " + unions.get(i);
                }
            }
        }


        if (groupBy) {
            query += buildGroupBy();
        }
        // A paged query is ordered by its row numbers: a derived table takes ORDER BY only with TOP
        boolean paged = leftInterval != 0 && rightInterval != 0;
        if (orderBy != null && (!paged || limit > 0)) {
            query += " ORDER BY " + orderBy;
        }

        if (paged) {
            // With bounds 11 and 20, rows numbered 11 to 20 inclusive are kept, ten rows. Without
            // an orderBy, (SELECT NULL) satisfies ROW_NUMBER's required ORDER BY and leaves the
            // numbering order unspecified.
            query = "select * from (select paged.*, ROW_NUMBER() OVER (ORDER BY " + (orderBy != null ? orderBy : "(SELECT NULL)")
                    + ") as resrownum from (" + query + ") paged) numbered where resrownum >= " + leftInterval + " and resrownum <= " + rightInterval + " ORDER BY resrownum";
        }
        return query;
    }
}
