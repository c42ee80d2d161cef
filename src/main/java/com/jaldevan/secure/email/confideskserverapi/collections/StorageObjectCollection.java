/*
 * Holds the contents of one storage folder, named by parentFolderId, where each directory entry
 * carries its own nested collection, so the whole forms a tree. addOrUpdate places an object in
 * whichever folder in the tree has its parent id, and getByIdRecursively finds an object at any
 * depth. sort puts directories before files and orders each group by title, ignoring case. Ids are
 * read from each object's info.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class StorageObjectCollection extends ArrayList<StorageObject> implements CObject
{
    /**
     * Id of the folder this collection lists, which addOrUpdate compares against each object's
     * parent id; it is 0 until set.
     */
    private long parentFolderId;
    private StorageComparator comparator = new StorageComparator();

    public StorageObjectCollection() {}

    public StorageObjectCollection(Collection<? extends StorageObject> c)
    {
        super(c);
    }

    public long getParentFolderId()
    {
        return parentFolderId;
    }

    public void setParentFolderId(long parentFolderId)
    {
        this.parentFolderId = parentFolderId;
    }

    public boolean addOrUpdate(StorageObject storageObject)
    {
        // An object whose parent is this folder is merged or appended here. Otherwise each
        // subdirectory tries in turn, depth-first, and the first one that accepts it ends the
        // search. Nested collections match only when their own parentFolderId has been set. When
        // nothing matches, the method returns false and the object is not stored.
        if(storageObject.getParentId() == parentFolderId)
        {
            if(contains(storageObject.getInfo().getId()))
                update(storageObject);
            else
                add(storageObject);

            return true;
        }

        for(StorageObject object : this)
        {
            if(object.getInfo().isDir())
                if(object.getContent().addOrUpdate(storageObject))
                    return true;
        }

        return false;
    }

    public boolean contains(long id)
    {
        for(StorageObject storageObject : this)
            if(id == storageObject.getInfo().getId())
                return true;

        return false;
    }

    public StorageObject getById(long id)
    {
        for(StorageObject storageObject : this)
            if(id == storageObject.getInfo().getId())
                return storageObject;

        return null;
    }

    public StorageObject getByIdRecursively(long id)
    {
        // Checks this level first and then searches the non-empty subdirectories depth-first,
        // returning null when the id is found nowhere.
        if(contains(id))
            return getById(id);

        for(StorageObject storageObject : this)
        {
            if(storageObject.getInfo().isDir() && !storageObject.getContent().isEmpty())
            {
                StorageObject object = storageObject.getContent().getByIdRecursively(id);
                if(object != null)
                    return object;
            }
        }

        return null;
    }

    /**
     * Matches only directories at this level, and compares titles case-sensitively.
     */
    public StorageObject getFolderByName(String title)
    {
        for(StorageObject storageObject : this)
        {
            if(storageObject.getInfo().isDir())
                if(storageObject.getInfo().getTitle().equals(title))
                    return storageObject;
        }

        return null;
    }

    public void sort()
    {
        Collections.sort(this, comparator);
    }

    public void removeById(long id)
    {
        // Removes at most one entry, the last one with this id, and only at this level.
        for(int ii = size() - 1; ii >= 0; -- ii)
            if(id == get(ii).getInfo().getId())
            {
                remove(ii);
                break;
            }
    }

    public void removeByIds(long[] ids)
    {
        for(long id : ids)
            removeById(id);
    }

    public void update(StorageObject updatedObject)
    {
        // Replaces the parent id, info and sharing data on the stored object, and ignores an id
        // that is not at this level; the nested content is left as it is.
        StorageObject object = getById(updatedObject.getInfo().getId());

        if(object != null)
        {
            object.setParentId(updatedObject.getParentId());
            object.setInfo(updatedObject.getInfo());
            object.setSharedWith(updatedObject.getSharedWith());
            object.setSharedIds(updatedObject.getSharedIds());
        }
    }

    private class StorageComparator implements Comparator<StorageObject>, Serializable
    {
        @Override
        public int compare(StorageObject item1, StorageObject item2)
        {
            // Two directories or two files compare by title, ignoring case, and a directory sorts
            // before a file. For example, [b.txt, Docs, a.txt] becomes [Docs, a.txt, b.txt].
            if((item1.getInfo().isDir() && item2.getInfo().isDir())
                    || (!item1.getInfo().isDir() && !item2.getInfo().isDir()))
                return item1.getInfo().getTitle().compareToIgnoreCase(item2.getInfo().getTitle());
            else if(item1.getInfo().isDir() && !item2.getInfo().isDir())
                return -1;
            else if(!item1.getInfo().isDir() && item2.getInfo().isDir())
                return 1;
            else
                return 0;
        }
    }
}
