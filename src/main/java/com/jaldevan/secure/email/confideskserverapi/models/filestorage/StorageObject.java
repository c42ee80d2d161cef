/*
 * Models one file-storage entry: its info record, parent id, sharing and offline flags, share
 * details and a child collection. setInfo stamps the child collection with the info's id as its
 * parent folder id, so setInfo must run before the contents are relied on and before toString,
 * which reads the title from info.
 */
package com.jaldevan.secure.email.confideskserverapi.models.filestorage;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;

public class StorageObject implements CObject {

    private StorageObjectInfo info;
    private int parentId;
    private boolean shared = false;
    private boolean offline = false;
    private long shareId;
    private String[] sharedWith;
    private int[] sharedIds;
    private StorageObjectCollection content;

    /**
     * The child collection is created once here and never replaced, so getContent always hands out
     * this same instance for callers to fill.
     */
    public StorageObject(){
        this.content = new StorageObjectCollection();
    }

    public StorageObjectInfo getInfo() {
        return info;
    }

    /**
     * info must not be null, since its id is read at once; each call re-points the content
     * collection's parent folder id to the new info.
     */
    public void setInfo(StorageObjectInfo info) {
        this.info = info;
        this.content.setParentFolderId(info.getId());
    }

    public String[] getSharedWith() {
        return sharedWith;
    }

    public void setSharedWith(String[] sharedWith) {
        this.sharedWith = sharedWith;
    }

    public int[] getSharedIds() {
        return sharedIds;
    }

    public void setSharedIds(int[] sharedIds) {
        this.sharedIds = sharedIds;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public StorageObjectCollection getContent() {
        return content;
    }

    @Override
    public String toString() {
        // Reads the title through info, so this needs setInfo to have been called.
        return info.getTitle();
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public long getShareId() {
        return shareId;
    }

    public void setShareId(long shareId) {
        this.shareId = shareId;
    }
}
