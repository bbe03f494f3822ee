/*
 * Pairs a download's numeric id and name with the DownloadTask handling it, which is attached
 * after construction through setTask.
 */
package com.evmefen.etarab.model;

import com.evmefen.etarab.core.DownloadTask;

public class DownloadableItem {

    private Long id;
    private String mName;

    private DownloadTask task;

    public DownloadableItem(final Long id, final String name) {
        this.id = id;
        this.mName = name;
    }

    public final Long getId() {
        return this.id;
    }

    /**
     * Equality depends on id alone, so items with different names or tasks but the same id are
     * equal.
     */
    @Override
    public boolean equals(final Object o) {
        DownloadableItem e = (DownloadableItem) o;
        return this.id.equals(e.getId());
    }

    public final DownloadTask getTask() {
        return this.task;
    }

    public final void setTask(final DownloadTask task) {
        this.task = task;
    }
}
