/*
 * Holds one download's title and its done, total and progress values as display-ready strings.
 * They are fixed at construction and read through getters only. The class is Serializable, so an
 * instance can be passed in an Intent extra or a Bundle.
 */
package com.evmefen.etarab.model;

import java.io.Serializable;

public class DownloadProgress implements Serializable {

    private String mTitle, mDone, mTotal, mProgress;

    public DownloadProgress(final String title, final String done, final String total, final String progress) {
        mTitle      = title;
        mDone       = done;
        mTotal      = total;
        mProgress   = progress;

    }

    public final String getDone() {
        return this.mDone;
    }

    public final String getTotal() {
        return this.mTotal;
    }

    public final String getProgress() {
        return this.mProgress;
    }

    public final String getTitle() { return this.mTitle; }

    /**
     * Builds a bracketed line of all four fields for logging; a null field prints as "null".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("DownloadProgress [");
        sb.append("mTitle=");
        sb.append(mTitle);
        sb.append(", mDone=");
        sb.append(mDone);
        sb.append(", mTotal=");
        sb.append(mTotal);
        sb.append(", mProgress=");
        sb.append(mProgress);
        sb.append("]");

        return sb.toString();
    }
}
