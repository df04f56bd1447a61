package com.zenvalia.realtimebiz.commons.domain.persistence.sql.mssql;

import com.zenvalia.realtimebiz.commons.domain.persistence.sql.QueryBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class MSSQLQueryBuilder extends QueryBuilder {

    private String mssqlDateFilter = "";
    public final static String mssqlFullDatePattern = "yyyy-mm-dd hh24:mi:ss";

    public MSSQLQueryBuilder(String table) {
        super(table);
    }

    public void setDateFilterPattern(String granularity) {
        if (granularity == null)
            return;

        if (granularity.toLowerCase().equals("second")) {
            mssqlDateFilter = "SUBSTRING(CONVERT(VARCHAR,CODE,120),0,20)";
            javaDateFilter = "yyyy-MM-dd HH:mm:ss";
        } else if (granularity.toLowerCase().equals("minute")) {
            mssqlDateFilter = "SUBSTRING(CONVERT(VARCHAR,CODE,120),0,17)";
            javaDateFilter = "yyyy-MM-dd HH:mm";
        } else if (granularity.toLowerCase().equals("hour")) {
            mssqlDateFilter = "SUBSTRING(CONVERT(VARCHAR,CODE,120),0,14)";
            javaDateFilter = "yyyy-MM-dd HH";
        } else if (granularity.toLowerCase().equals("week")) {
            mssqlDateFilter = "CAST(DATEPART(YEAR,CODE) AS NVARCHAR)+space(1)+CAST(DATEPART(WEEK,CODE) AS NVARCHAR)";
            javaDateFilter = "yyyy w";
        } else if (granularity.toLowerCase().equals("month")) {
            mssqlDateFilter = "SUBSTRING(CONVERT(VARCHAR,CODE,120),0,8)";
            javaDateFilter = "yyyy-MM";
        } else if (granularity.toLowerCase().equals("quarter")) {
            mssqlDateFilter = "CAST(DATEPART(YEAR,CODE) AS NVARCHAR)+space(1)+CAST(DATEPART(QUARTER,CODE) AS NVARCHAR)";
            javaDateFilter = "yyyy Q";
        } else if (granularity.toLowerCase().equals("year")) {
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
        selectors = new ArrayList<String>();
        String _queryPart = "";
        boolean _first = true;

        for (int i = 0; i < dateSelectors.size(); i++) {
            if (_first != true) {
                _queryPart = new StringBuffer().append(_queryPart).append(" , ").toString();
            }
            _first = false;
            String property = dateSelectors.get(i)[0];
            String alias = dateSelectors.get(i)[1];
            String mssqldateFilter_ = mssqlDateFilter.replaceAll("CODE", property);
            _queryPart = new StringBuffer().append(_queryPart).append(mssqldateFilter_).append(" as ").append(alias).toString();
            selectors.add(mssqldateFilter_);
        }

        for (int i = 0; i < propertySelectors.size(); i++) {
            if (_first != true) {
                _queryPart = new StringBuffer().append(_queryPart).append(" , ").toString();
            }
            _first = false;

            String property = propertySelectors.get(i)[0];
            String alias = propertySelectors.get(i)[1];
            _queryPart = new StringBuffer().append(_queryPart).append(property).append(" as ").append(alias).toString();
            selectors.add(property);
        }

        for (int i = 0; i < countSelectors.size(); i++) {
            if (_first != true) {
                _queryPart = new StringBuffer().append(_queryPart).append(" , ").toString();
            }
            _first = false;
            String property = countSelectors.get(i)[0];
            String alias = countSelectors.get(i)[1];
            _queryPart = new StringBuffer().append(_queryPart).append(" count_big(").append(property).append(") as ").append(alias).toString();
        }

        for (int i = 0; i < sumSelectors.size(); i++) {
            if (_first != true) {
                _queryPart = new StringBuffer().append(_queryPart).append(" , ").toString();
            }
            _first = false;
            String property = sumSelectors.get(i)[0];
            String alias = sumSelectors.get(i)[1];
            _queryPart = new StringBuffer().append(_queryPart).append(" sum(cast(ISNULL(").append(property).append(",0) as bigint)) as ").append(alias).toString();
        }

        for (int i = 0; i < avgSelectors.size(); i++) {
            if (_first != true) {
                _queryPart = new StringBuffer().append(_queryPart).append(" , ").toString();
            }
            _first = false;
            String property = avgSelectors.get(i)[0];
            String alias = avgSelectors.get(i)[1];
            _queryPart = new StringBuffer().append(_queryPart).append(" avg(").append(property).append(") as ").append(alias).toString();
        }

        for (int i = 0; i < minSelectors.size(); i++) {
            if (_first != true) {
                _queryPart = new StringBuffer().append(_queryPart).append(" , ").toString();
            }
            _first = false;
            String property = minSelectors.get(i)[0];
            String alias = minSelectors.get(i)[1];
            _queryPart = new StringBuffer().append(_queryPart).append(" min(").append(property).append(") as ").append(alias).toString();
        }

        for (int i = 0; i < maxSelectors.size(); i++) {
            if (_first != true) {
                _queryPart = new StringBuffer().append(_queryPart).append(" , ").toString();
            }
            _first = false;
            String property = maxSelectors.get(i)[0];
            String alias = maxSelectors.get(i)[1];
            _queryPart = new StringBuffer().append(_queryPart).append(" max(").append(property).append(") as ").append(alias).toString();
        }
        return _queryPart;
    }

    @Override
    protected String buildConditions() {
        String _queryPart = "";
        boolean _first = true;

        for (Iterator<Map.Entry<String, String>> itEntry = startDateConditions.entrySet().iterator(); itEntry.hasNext();) {
            if (_first != true)
                _queryPart = new StringBuffer().append(_queryPart).append(" and ").toString();
            _first = false;
            Map.Entry<String, String> entryDateCondition = itEntry.next();
            String dateProperty = entryDateCondition.getKey();
            String startDate = entryDateCondition.getValue();
            _queryPart = new StringBuffer().append(_queryPart).append(" ")
                    .append(mainTable).append(".").append(dateProperty).append(" >= '")
                    .append(startDate).append("' ").toString();
        }

        for (Iterator<Map.Entry<String, String>> itEntry = endDateConditions.entrySet().iterator(); itEntry.hasNext();) {
            if (_first != true)
                _queryPart = new StringBuffer().append(_queryPart).append(" and ").toString();
            _first = false;
            Map.Entry<String, String> entryDateCondition = itEntry.next();
            String dateProperty = entryDateCondition.getKey();
            String endDate = entryDateCondition.getValue();
            _queryPart = new StringBuffer().append(_queryPart).append(" ")
                    .append(mainTable).append(".").append(dateProperty).append(" < '")
                    .append(endDate).append("' ").toString();
        }

        for (Iterator<String> itString = propertyConditions.keySet().iterator(); itString.hasNext();) {
            if (_first != true)
                _queryPart = new StringBuffer().append(_queryPart).append(" and ").toString();
            _first = false;
            String property = itString.next();
            ArrayList<Condition> conditions = propertyConditions.get(property);
            _queryPart = new StringBuffer().append(_queryPart).append("(").toString();
            for (int i = 0; i < conditions.size(); i++) {
                Condition condition = conditions.get(i);
                if ("eqc".equals(condition.getType())) {
                    property = condition.getValue()[1];
                    String value = condition.getValue()[2];
                    _queryPart = new StringBuffer().append(_queryPart).append(" ")
                            .append(condition.getValue()[0])
                            .append(".").append(property).append(" = '")
                            .append(value).append("' ").toString();
                } else if ("likec".equals(condition.getType())) {
                    property = condition.getValue()[1];
                    String value = condition.getValue()[2];
                    _queryPart = new StringBuffer().append(_queryPart).append(" ")
                            .append(condition.getValue()[0])
                            .append(".").append(property).append(" LIKE ")
                            .append(value).toString();
                } else if ("numberc".equals(condition.getType())) {
                    _queryPart = new StringBuffer().append(_queryPart).append(" ").append(condition.getValue()[0]).toString();
                }
                if (i < conditions.size() - 1) {
                    _queryPart = new StringBuffer().append(_queryPart).append(" or ").toString();
                }
            }
            _queryPart = new StringBuffer().append(_queryPart).append(")").toString();
        }

        for (Iterator<String[]> itString = propertyInConditions.iterator(); itString.hasNext();) {
            if (_first != true)
                _queryPart = new StringBuffer().append(_queryPart).append(" and ").toString();
            _first = false;
            String[] conds = itString.next();
            String property = conds[1];
            String value = conds[2];
            _queryPart = new StringBuffer().append(_queryPart).append(" ")
                    .append(conds[0]).append(".").append(property).append(" in (").append(value).append(") ").toString();
        }

        for (Iterator<String[]> itString = joinConditions.iterator(); itString.hasNext();) {
            if (_first != true) {
                _queryPart = new StringBuffer().append(_queryPart).append(" and ").toString();
            }
            _first = false;
            String[] joinCondition_ = itString.next();

            _queryPart = new StringBuffer().append(_queryPart).append(" ")
                    .append(joinCondition_[0])
                    .append(".").append(joinCondition_[2])
                    .append(" = ").append(joinCondition_[1])
                    .append(".").append(joinCondition_[2])
                    .append(" ").toString();
        }

        for (Iterator<String> itString = customConditions.iterator(); itString.hasNext();) {
            if (_first != true) {
                _queryPart = new StringBuffer().append(_queryPart).append(" and ").toString();
            }
            _first = false;
            String customConditionValue = itString.next();
            _queryPart = new StringBuffer().append(_queryPart).append(customConditionValue).toString();
        }

        for (Iterator<String[]> itString = dateConditions.iterator(); itString.hasNext();) {
            if (_first != true) {
                _queryPart = new StringBuffer().append(_queryPart).append(" and ").toString();
            }
            _first = false;
            String[] dateCondition_ = itString.next();
            String table = dateCondition_[0];
            String field = dateCondition_[1];
            String condition = dateCondition_[2];
            String value = dateCondition_[3];
            _queryPart = new StringBuffer().append(_queryPart).append(table).append(".").append(field).append(" ").append(condition).append(" ").append("'").append(value).append("' ").toString();
        }
        return _queryPart;
    }

    @Override
    protected String buildGroupBy() {
        String _queryPart = " group by ";
        for (Iterator<String> selectorIt = selectors.iterator(); selectorIt.hasNext();) {
            String selector = selectorIt.next();
            if (selector.endsWith("'")) {
                continue;
            }
            _queryPart = new StringBuffer().append(_queryPart).append(_queryPart.length() == 10 ? "" : ",").append(selector).toString();
        }
        return _queryPart.length() == 10 ? "" : _queryPart;
    }

    @Override
    public String buildQuery() {
        String joinTablesString = "";
        for (Iterator<String> joinTableIterator = joinTables.iterator(); joinTableIterator.hasNext();) {
            joinTablesString = new StringBuffer().append(joinTablesString).append(", ").append(joinTableIterator.next()).toString();
        }

        String topString = "";
        if (limit > 0) {
            topString = new StringBuffer().append(topString).append("TOP ").append(Integer.toString(limit)).append(" ").toString();
        }

        String query = "";

        boolean haveTables = joinTables.size() != 0 || (mainTable != null && !mainTable.equals(""));
        if (haveTables) {
            query = new StringBuffer().append(query).append("SELECT ").append
                    (topString).append(buildSelectors()).append(" FROM ").append(mainTable).append(joinTablesString).toString();

            String buildConditionsQueryPart = buildConditions();
            if (buildConditionsQueryPart != null && !buildConditionsQueryPart.equals("")) {
                query = new StringBuffer().append(query).append(" WHERE ").append(buildConditionsQueryPart).toString();
            }
        }

        if (unions.size() > 0) {
            if (!haveTables) {
                for (int i = 0; i < unions.size(); i++) {
                    query = new StringBuffer().append(query).append(unions.get(i)).toString();
                    if (i < unions.size() - 1) {
                        query = new StringBuffer().append(query).append(" UNION ").toString();
                    }
                }
            } else {
                for (int i = 0; i < unions.size(); i++) {
                    query = new StringBuffer().append(query).append(" UNION ").append(unions.get(i)).toString();
                }
            }
        }


        if (groupBy) {
            query = new StringBuffer().append(query).append(buildGroupBy()).toString();
        }
        // A paged query is ordered by its row numbers: a derived table takes ORDER BY only with TOP
        boolean paged = leftInterval != 0 && rightInterval != 0;
        if (orderBy != null && (!paged || limit > 0)) {
            query = new StringBuffer().append(query).append(" ORDER BY ").append(orderBy).toString();
        }

        if (paged) {
            query = new StringBuffer().append("select * from (select paged.*, ROW_NUMBER() OVER (ORDER BY ").append(orderBy != null ? orderBy : "(SELECT NULL)")
                    .append(") as resrownum from (").append(query).append
                    (") paged) numbered where resrownum >= ").append(leftInterval).append(" and resrownum <= ").append(rightInterval).append(" ORDER BY resrownum").toString();
        }
        return query;
    }
}
