/*
 * Mutable description of one file-storage entry, filled through setters: its id, whether it is a
 * directory, MIME type, title, a ready-made short size text, the size and an update time.
 */
package com.jaldevan.secure.email.confideskserverapi.models.filestorage;

import com.jaldevan.secure.email.confideskserverapi.CObject;

public class StorageObjectInfo implements CObject {

    private static final long serialVersionUID = 1L;

    private long id;
    private boolean dir;
    private String mimeType;
    private String title;
    private String shortSize;
    /**
     * Starts at -1 rather than 0, so a size that was never set differs from a real size of zero;
     * the other fields start at 0, false or null.
     */
    private int size = -1;
    private long updatedAt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortSize() {
        return shortSize;
    }

    public void setShortSize(String shortSize) {
        this.shortSize = shortSize;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
