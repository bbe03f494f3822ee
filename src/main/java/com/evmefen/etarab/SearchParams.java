/*
 * Serializable holder for one search request: the query text plus the viewAll and byPrefix flags,
 * of which only viewAll can change after construction.
 */
package com.evmefen.etarab;

import java.io.Serializable;

public class SearchParams implements Serializable {
    private String query;
    private boolean viewAll;
    private boolean byPrefix;

    public SearchParams(String query, boolean viewAll, boolean byPrefix) {
        this.query = query;
        this.viewAll = viewAll;
        this.byPrefix = byPrefix;
    }

    public String getQuery() {
        return query;
    }

    public boolean isViewAll() {
        return viewAll;
    }

    public void setViewAll(boolean viewAll) {
        this.viewAll = viewAll;
    }

    public boolean isByPrefix() {
        return byPrefix;
    }
}
