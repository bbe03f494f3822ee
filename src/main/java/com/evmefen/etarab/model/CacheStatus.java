/*
 * Lists the states a cached or downloaded track can be in.
 */
package com.evmefen.etarab.model;

public enum CacheStatus {

    NEW(), DELETED(), CACHED(), DOWNLOADING(), UNAVAILABLE (), DOWNLOAD_ERROR(), CANCEL(), PAUSED(), DOWNLOAD_COMPLETE();
    ;
}
