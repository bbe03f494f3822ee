/*
 * Serializable answer to a follow request whose boxed server values become primitives, with null
 * turning into false or 0.
 */
package com.evmefen.etarab.entities;

import java.io.Serializable;

/**
 * Answer of a follow request: whether the artist is followed, or how many followed artists have
 * news.
 */
public class Follow implements Serializable {
    private String id;
    private String version;
    private boolean followed;
    /**
     * Holds the number of followed artists with news. A missing count reads as 0, the same as no
     * news.
     */
    private int count;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isFollowed() {
        return followed;
    }

    /**
     * null counts as false.
     */
    public void setFollowed(Boolean followed) {
        this.followed = followed != null && followed;
    }

    public int getCount() {
        return count;
    }

    /**
     * null counts as 0.
     */
    public void setCount(Integer count) {
        this.count = count != null ? count : 0;
    }
}
