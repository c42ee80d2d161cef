/*
 * Keeps the in-memory state of a file tree: a root collection, a trash collection and the folder
 * currently selected, which starts out null.
 */
package com.jaldevan.secure.email.core.objects;

import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;

public class FileStorage {
    public final static long TRASH_FOLDER_ID = -1;

    private StorageObjectCollection root;
    private StorageObjectCollection trash;
    private StorageObject currentFolder;

    public FileStorage() {
        this.root = new StorageObjectCollection();
        this.trash = new StorageObjectCollection();

        this.trash.setParentFolderId(TRASH_FOLDER_ID);

        this.currentFolder = null;
    }

    public StorageObjectCollection getRoot() { return this.root; }
    public StorageObject getCurrentFolder() { return this.currentFolder; }
    public void setCurrentFolder(StorageObject currentFolder) { this.currentFolder = currentFolder; }
    public StorageObjectCollection getTrash() { return this.trash; }

    /**
     * Empties both collections in place instead of replacing them, so references already handed
     * out by getRoot and getTrash still point at the live, now empty, collections.
     */
    public void clear() {
        root.clear();
        trash.clear();
        currentFolder = null;
    }
}
