package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;

/**
 * One page of event results together with the paging totals for the whole search.
 */
public class SearchResult implements Serializable {
    /**
     * Negative, so it cannot be mistaken for a real count or page number.
     */
    public static final int TOO_MANY_RESULTS_CODE = -2;
    private int page;
    private int numberOfPages;
    private int numberOfEvents;
    private EventSearchResult[] events;

    /**
     * Leaves events null; toString handles that case.
     */
    public SearchResult() {
    }

    public SearchResult(int page, int numberOfPages, int numberOfEvents, EventSearchResult[] events) {
        this.page = page;
        this.numberOfPages = numberOfPages;
        this.numberOfEvents = numberOfEvents;
        this.events = events;
    }

    /**
     * @return Returns the page.
     */
    public int getPage() {
        return page;
    }

    /**
     * @return Returns the numberOfPages.
     */
    public int getNumberOfPages() {
        return numberOfPages;
    }

    /**
     * @return Returns the numberOfEvents.
     */
    public int getNumberOfEvents() {
        return numberOfEvents;
    }

    /**
     * @param numberOfEvents The numberOfEvents to set.
     */
    public void setNumberOfEvents(int numberOfEvents) {
        this.numberOfEvents = numberOfEvents;
    }


    /**
     * @return Returns the events.
     */
    public EventSearchResult[] getEvents() {
        return events;
    }

    /**
     * @param page The page to set.
     */
    public void setPage(int page) {
        this.page = page;
    }

    /**
     * @param numberOfPages The numberOfPages to set.
     */
    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    /**
     * @param events The events to set.
     */
    public void setEvents(EventSearchResult[] events) {
        this.events = events;
    }

    /**
     * Each event is framed by separator lines. Gives an empty string when events is null or empty.
     */
    public String toString() {
        StringBuffer strBuffer = new StringBuffer();
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                strBuffer.append("\n------------------------\n");
                strBuffer.append(events[i].toString());
                strBuffer.append("\n------------------------\n");
            }
        }
        return strBuffer.toString();
    }
}
