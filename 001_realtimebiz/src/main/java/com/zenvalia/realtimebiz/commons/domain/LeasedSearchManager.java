/*
 * Keeps a process-wide registry of leased searches keyed by id, held in one lazily created
 * instance whose synchronized map is reached only through static methods. Adding a search first
 * drops earlier searches of the same concrete class from the calling invoker host, then registers
 * the manager as a disposal listener so that the entry can leave the map once the search is
 * disposed.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.Disposable;
import com.zenvalia.kiron.DisposableObjectListener;
import com.zenvalia.kiron.rmi.RMIServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LeasedSearchManager implements DisposableObjectListener {

    private static LeasedSearchManager instance;

    private Map leasedSearches = Collections.synchronizedMap(new HashMap());

    private LeasedSearchManager() {
    }

    private static LeasedSearchManager getInstance() {
        if (instance == null) {
            instance = new LeasedSearchManager();
        }
        return instance;
    }

    public static void addLeasedSearch(LeasedSearch leasedSearch) {
        removeInvokerLeases(leasedSearch.getClass());
        leasedSearch.addListener(getInstance());
        getInstance().leasedSearches.put(leasedSearch.getId(), leasedSearch);
    }

    private static void removeInvokerLeases(Class type){
        String invoker = RMIServer.getInvokerHost();
        // Matches are collected first and removed afterwards, because removing from the map while
        // iterating its values view would fail the iterator.
        ArrayList toRemove = new ArrayList();
        Iterator it = getInstance().leasedSearches.values().iterator();
        while(it.hasNext()) {
            LeasedSearch leasedSearch = (LeasedSearch) it.next();
            if(invoker.equals(leasedSearch.getInvoker()) && type.equals(leasedSearch.getClass())) {
                toRemove.add(leasedSearch);
            }
        }
        for(int i=0;i<toRemove.size();i++) {
            removeLeasedSearch(((LeasedSearch) toRemove.get(i)).getId());
        }
    }

    public static LeasedSearch getLeasedSearch(String id) {
        return (LeasedSearch) getInstance().leasedSearches.get(id);
    }

    public static void removeLeasedSearch(String id) {
        LeasedSearch leasedSearch = getLeasedSearch(id);
        if(leasedSearch != null) {
            leasedSearch.disposed();
        }
        getInstance().leasedSearches.remove(id);
    }

    public void objectDisposed(Disposable object) {
        LeasedSearch candidateToRemove = (LeasedSearch) getInstance().leasedSearches.get(((LeasedSearch)object).getId());
        // Removes the entry only if the map still holds this very object under its id, so a newer
        // search registered under the same id is not dropped.
        if(candidateToRemove == object) {
            getInstance().leasedSearches.remove(((LeasedSearch)object).getId());
        }
    }

}
