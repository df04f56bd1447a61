/*
 * Keeps an open JDBC result set for one event search alive under a lease and serves it page by
 * page. The constructor registers the object with the lease manager, each getPage call renews the
 * lease, and disposed closes the connection, statement and result set when the lease ends. Pages
 * are read forward only: asking for a page loads and caches every page up to it, so earlier pages
 * come from the cache.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.RMIServer;
import com.zenvalia.leasing.SingletonLeaseManager;
import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.RtbUtils;
import com.zenvalia.realtimebiz.Translator;
import com.zenvalia.realtimebiz.commons.Constants;
import com.zenvalia.realtimebiz.commons.domain.persistence.factory.CommonEntityManagerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

public class EventLeasedSearch extends LeasedSearch {
    static VLogger logger = VLogger.getVLogger(EventLeasedSearch.class);

    private String invoker;
    private String id;

    private String lang;
    private String searcherUsername;
    private SearchParams searchParams;
    private int numberOfPages;
    private int numberOfEvents;
    private Statement statement;
    private ResultSet resultSet;

    /**
     * Built pages keyed by page number starting at 1; lastLoadedPage is the highest page read so
     * far.
     */
    private Hashtable searchResults = new Hashtable();
    private int lastLoadedPage = 0;


    public EventLeasedSearch(String lang, String searcherUsername, SearchParams searchParams, int numberOfPages, int numberOfEvents, Statement statement, ResultSet resultSet) {
        invoker = RMIServer.getInvokerHost();
        this.lang = lang;
        this.searcherUsername = searcherUsername;
        this.searchParams = searchParams;
        this.numberOfPages = numberOfPages;
        this.numberOfEvents = numberOfEvents;
        this.statement = statement;
        this.resultSet = resultSet;
        id=generateId(searchParams);
        setDuration(Constants.MINUTEMILIS);

        SingletonLeaseManager.getInstance().register(this);
    }

    /**
     * Joins the invoker host with a hash of the search that ignores the page, so all pages of one
     * search from one host share one id.
     */
    public static String generateId(SearchParams searchParams){
        return RMIServer.getInvokerHost() + searchParams.hashSearchWithoutPage();
    }

    public String getInvoker() {
        return invoker;
    }

    public String getId() {
        return id;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public SearchResult getPage(int page){
    	renewLease();
        // Cached pages return without touching the result set; pages at or below zero are never
        // built by the loop and give null.
        SearchResult searchResult=(SearchResult) searchResults.get(new Integer(page));
        if(searchResult==null){
            try{
                // Reads forward from the cursor. For example, with lastLoadedPage 0 and page 3,
                // pages 1, 2 and 3 are built and cached in turn, each with up to getPageSize rows.
                while(lastLoadedPage<page){
                    ArrayList eventResults=new ArrayList();
                    for (int lines = 0; lines < searchParams.getPageSize(); lines++) {
                        if(!resultSet.next()){
                            break;
                        }
                        int eventTypeId=resultSet.getInt("event_type_id");
                        int eventId=resultSet.getInt("event_id");

                        EventSearchResult eventSearchResult=CommonEntityManagerFactory.getCommonEntityManager().getEvent(lang,searcherUsername,eventTypeId,eventId);

                        // For searches over all applications, each result also gets its
                        // application name under the translated "application" label.
                        if(Application.isAllApplications(searchParams.getApplication())){
                            String applicationName=CommonEntityManagerFactory.getCommonEntityManager().getApplicationFromEventId(eventId);
                            eventSearchResult.getProperties().put(Translator.translate("application"), applicationName);
                        }

                        eventResults.add(eventSearchResult);
                    }
                    // A page is cached even after the result set runs out, so later pages are
                    // stored as empty arrays and are not read again.
                    int cachingPage=lastLoadedPage+1;

                    searchResult=new SearchResult(
                            cachingPage,
                            numberOfPages,
                            numberOfEvents,
                            (EventSearchResult[]) eventResults.toArray(new EventSearchResult[eventResults.size()])
                    );

                    searchResults.put(new Integer(cachingPage),searchResult);
                    lastLoadedPage=cachingPage;
                }
            }catch (SQLException e) {
                // The error is only logged; the caller gets the last page built in this call, or
                // null if none was built.
                logger.error("Retrieving next search page", e);
            }
        }
        return searchResult;
    }

    @Override
    public void disposed() {
        try{
            if(statement!=null){
                RtbUtils.jdbcClose(statement.getConnection(), statement, resultSet);
            }
        }catch (SQLException e) {
            logger.debug("result set already closed");
        }
    }
}
