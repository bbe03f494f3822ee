/*
 * Pairs an item type with an id. Only createEntity sets them, and the object has no setters, so it
 * cannot change afterwards.
 */
package com.evmefen.etarab.entities;

/**
 * A purchased song or album to download again.
 */
public class DownloadEntity {
    private ItemType type;
    private String id;

    public static DownloadEntity createEntity(ItemType type, String id) {
        DownloadEntity entity = new DownloadEntity();
        entity.type = type;
        entity.id = id;
        return entity;
    }

    public ItemType getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
