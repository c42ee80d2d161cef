/*
 * Merges shared storage objects from many calls into one collection and lets callers pull out the
 * objects under a given parent id. The two merge modes differ on an id already present:
 * addContentForOwner keeps the existing entry untouched, while addContent goes through
 * addOrUpdate.
 */
package com.jaldevan.secure.email.core.objects;

import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;

public class SharedData {
    private StorageObjectCollection objects;

    public SharedData() {
        this.objects = new StorageObjectCollection();
        this.objects.setParentFolderId(Integer.MIN_VALUE);
    }

    public void addContentForOwner(StorageObjectCollection objects) {
        for(StorageObject sharedObject : objects) {
            if(!this.objects.contains(sharedObject.getInfo().getId())) {
                this.objects.add(sharedObject);
            }
        }
    }

    public void addContent(StorageObjectCollection objects) {
        for(StorageObject sharedObject : objects) {
            this.objects.addOrUpdate(sharedObject);
        }
    }

    public StorageObjectCollection getObjects() {
        return this.objects;
    }

    /**
     * Builds a new collection on every call, matching on getParentId; an owner with nothing shared
     * gets an empty collection rather than null.
     */
    public StorageObjectCollection getForOwner(long ownerId) {
        StorageObjectCollection result = new StorageObjectCollection();

        for(StorageObject sharedObject : this.objects) {
            if(sharedObject.getParentId() == ownerId) {
                result.add(sharedObject);
            }
        }

        return result;
    }

    public void clear() {
        this.objects.clear();
    }
}
