/*
 * Serializable holder for an ad's video URL, its click-through page, and whether extra user
 * details are asked for first.
 */
package com.evmefen.etarab.entities;

import java.io.Serializable;

/**
 * Video ad to show: the video URL, the page it links to, and whether to ask for gender and birth
 * date first.
 */
public class AdMode implements Serializable {
    private String url;
    private String linkUrl;
    /**
     * Kept as a primitive so isGetMoreInfo never deals with a missing value; the boxed setter maps
     * null to false.
     */
    private boolean getMoreInfo;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public boolean isGetMoreInfo() {
        return getMoreInfo;
    }

    /**
     * null counts as false.
     */
    public void setGetMoreInfo(Boolean getMoreInfo) {
        this.getMoreInfo = getMoreInfo != null && getMoreInfo;
    }
}
