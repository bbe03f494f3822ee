/*
 * Seven plain enum constants with no fields or methods.
 */
package com.evmefen.etarab.net;

public enum FilterType {

    NEW, TOP_DOWNLOAD, RECENTLY_DOWNLOADED, TOP_RATED, MOST_HEARD, RECENTLY_PLAYED, FOLLOWED;

}
