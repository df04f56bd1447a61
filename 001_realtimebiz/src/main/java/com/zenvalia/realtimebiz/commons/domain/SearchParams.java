/*
 * Holds the criteria of an event search as plain mutable fields with defaults: page 1 of size 10,
 * no event types, no properties, no sort, and the global segment. hashSearchWithoutPage turns
 * those criteria into one string that stays the same for every page of the same search.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;
import com.zenvalia.realtimebiz.commons.Constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SearchParams implements Serializable {
    private String startDate;
    private String endDate;
    private String application;
    /**
     * Defaults to an empty array rather than null because hashSearchWithoutPage passes it to
     * Arrays.asList with no null check. The same holds for sortBy.
     */
    private String[] eventTypes = new String[0];
    private Map properties = new HashMap();
    private int page = 1;
    private int pageSize = 10;
    private String[][] sortBy = new String[0][];
    private String segments = Constants.GLOBAL_SEGMENT;
    private boolean useCache;
    private boolean suppressWarnings;

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String[] getEventTypes() {
        return eventTypes;
    }

    public void setEventTypes(String[] eventTypes) {
        this.eventTypes = eventTypes;
    }

    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String[][] getSortBy() {
        return sortBy;
    }

    public void setSortBy(String[][] sortBy) {
        this.sortBy = sortBy;
    }

    public String getSegments() {
        return segments;
    }

    public void setSegments(String segments) {
        this.segments = segments;
    }

    public boolean useCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    // read as a getter by its callers
    public boolean setSuppressWarnings() {
        return suppressWarnings;
    }

    public void setSuppressWarnings(boolean suppressWarnings) {
        this.suppressWarnings = suppressWarnings;
    }

    /**
     * Joins the criteria with '|' and leaves out page, useCache and suppressWarnings; null strings
     * print as "null". Take startDate "a", endDate null, application "Web", eventTypes
     * {"Purchase"}, empty properties and sortBy {{"date","desc"}}: the key starts
     * a|null|Web|[Purchase]|{}|[date, desc]| and then adds the segments and |10. Sort entries get
     * no separator, so two entries give [date, desc][name, asc].
     */
    public String hashSearchWithoutPage() {
        StringBuffer hash = new StringBuffer();
        hash.append(startDate).append('|').append(endDate).append('|').append(application).append('|')
            .append(Arrays.asList(eventTypes)).append('|').append(properties).append('|');
        for (int i = 0; i < sortBy.length; i++) {
            hash.append(Arrays.asList(sortBy[i]));
        }
        hash.append('|').append(segments).append('|').append(pageSize);
        return hash.toString();
    }
}
