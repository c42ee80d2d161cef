/*
 * Holds a tree of mailbox folders, where each folder carries its own subfolder collection and
 * message collection, and keeps that tree in step with fresh data. Folder ids compare
 * case-insensitively, and getById searches the whole tree depth-first, so update, updateFolder,
 * addMessages and removeById all reach nested folders. updateFolders merges a fresh list and then
 * drops the folders missing from it, recursing into subfolders through update. addMessages files
 * messages into their parent folders and can prune stale ones. getUnreadCount totals unread counts
 * while skipping a fixed set of folder names.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

import android.text.TextUtils;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MailboxFolderCollection extends ArrayList<MailboxFolder> implements CObject
{
    public MailboxFolderCollection() {}

    public MailboxFolderCollection(Collection<? extends MailboxFolder> c)
    {
        super(c);
    }

    public void addOrUpdate(MailboxFolder folder)
    {
        if(contains(folder.getId()))
            update(folder);
        else
            add(folder);
    }

    /**
     * Checks only the top level of this collection, matching ids case-insensitively.
     */
    public boolean contains(String id)
    {
        for(MailboxFolder folder : this)
            if(folder.getId().equalsIgnoreCase(id))
                return true;

        return false;
    }

    public MailboxFolder getById(String id)
    {
        MailboxFolder foundFolder = null;

        // Each top-level folder is tested first and then its whole subtree before the loop moves
        // on, so the first match in depth-first order wins.
        for(MailboxFolder folder : this)
        {
            if(folder.getId().equalsIgnoreCase(id))
            {
                foundFolder = folder;
                break;
            }

            if((foundFolder = folder.getSubfolders().getById(id)) != null)
                break;
        }

        return foundFolder;
    }

    public void update(MailboxFolder folder)
    {
        // The folder has to be found, because a null here makes the next line throw
        // NullPointerException; addOrUpdate calls this only after contains succeeds.
        MailboxFolder updatedFolder = getById(folder.getId());

        updatedFolder.setName(folder.getName());
        updatedFolder.setType(folder.getType());
        updatedFolder.setTotalCount(folder.getTotalCount());
        updatedFolder.setUnreadCount(folder.getUnreadCount());
        // Recurses, so the stored folder's subfolders are merged with and pruned against the
        // incoming folder's subfolders.
        updatedFolder.getSubfolders().updateFolders(folder.getSubfolders());
    }

    public void updateFolders(MailboxFolderCollection collection)
    {
        // Merging first and pruning second means a folder in both lists is kept and updated, a
        // folder only in collection is added, and a folder only here is removed.
        for(MailboxFolder folder : collection)
            addOrUpdate(folder);

        for(Iterator<MailboxFolder> iter = iterator(); iter.hasNext();)
        {
            MailboxFolder folder = iter.next();

            // Removal goes through the iterator so the loop stays valid, and collection.getById
            // searches collection's subfolders as well.
            if(collection.getById(folder.getId()) == null)
                iter.remove();
        }
    }

    public int getUnreadCount()
    {
        int totalUnreadCount = 0;

        // Only top-level names are checked against the exclusions, ignoring case. For example, a
        // top-level Inbox with 3 unread and a subfolder with 2 unread adds 5, while a Trash folder
        // adds nothing.
        for(MailboxFolder folder : this)
        {
            if(folder.getName().equalsIgnoreCase("IMPORTANT")
                    || folder.getName().equalsIgnoreCase("DRAFTS")
                    || folder.getName().equalsIgnoreCase("UNREAD")
                    || folder.getName().equalsIgnoreCase("JUNK")
                    || folder.getName().equalsIgnoreCase("TRASH"))
                continue;

            totalUnreadCount += getMailFolderUnreadCount(folder);
        }

        return totalUnreadCount;
    }

    /**
     * Adds the folder's own count to the counts of its direct subfolders only, so deeper levels
     * are not counted.
     */
    private int getMailFolderUnreadCount(MailboxFolder mailboxFolder)
    {
        int unreadCount = mailboxFolder.getUnreadCount();

        for(MailboxFolder folder : mailboxFolder.getSubfolders())
        {
            unreadCount += folder.getUnreadCount();
        }

        return unreadCount;
    }

    /**
     * Copies the totals from a page of messages onto the folder with that parent id, found
     * anywhere in the tree; an unknown id is ignored.
     */
    public void updateFolder(MailboxFolderMessageCollection fmc)
    {
        MailboxFolder folder = getById(fmc.getParentFolderId());

        if(folder != null)
        {
            folder.setTotalCount(fmc.getTotalCount());
            folder.setUnreadCount(fmc.getUnreadCount());
        }
    }

    public void addMessages(MailboxMessageCollection messageCollection, boolean clearFolder)
    {
        List<MailboxFolder> foldersCollection = new ArrayList<>();
        MailboxFolder parentFolder;
        // Messages whose parent folder is not found are skipped. Each folder that is touched is
        // recorded once, so it is pruned and sorted only once.
        for(MailboxMessage message : messageCollection)
            if((parentFolder = getById(message.getParentFolderId())) != null)
            {
                parentFolder.getMessages().addOrUpdate(message);
                if(!foldersCollection.contains(parentFolder))
                    foldersCollection.add(parentFolder);
            }

        for(MailboxFolder folder : foldersCollection)
        {
            if(clearFolder)
                for(Iterator<MailboxMessage> iter = folder.getMessages().iterator(); iter.hasNext(); )
                {
                    MailboxMessage message = iter.next();
                    MailboxMessage withId = messageCollection.getById(message.getId());
                    // With clearFolder set, a folder keeps only the messages that appear in
                    // messageCollection with this folder as their parent, so messages that moved
                    // elsewhere or are no longer listed are removed.
                    if(withId == null || !TextUtils.equals(withId.getParentFolderId(), folder.getId()))
                        iter.remove();
                }

            // Sorting runs whether clearFolder is set or not, and puts the newest messages first.
            folder.getMessages().sort();
        }
    }

    public void removeById(String folderId)
    {
        if(folderId == null || TextUtils.isEmpty(folderId))
            return;

        // Walks backwards so that remove(ii) does not shift entries still to be visited. At each
        // level the loop stops once it removes a match, and otherwise it descends into that
        // folder's subfolders.
        for(int ii = size() - 1; ii >= 0; -- ii)
        {
            if(get(ii).getId().equalsIgnoreCase(folderId))
            {
                remove(ii);
                break;
            }

            get(ii).getSubfolders().removeById(folderId);
        }
    }

    /**
     * Searches depth-first for any folder of type USER at any nesting level, and treats a null
     * collection as having none.
     */
    private static boolean hasUserFolders(MailboxFolderCollection folders)
    {
        if(folders == null)
            return false;

        for(MailboxFolder folder : folders)
            if(folder.getType() == MailboxFolder.FolderType.USER || hasUserFolders(folder.getSubfolders()))
                return true;

        return false;
    }

    public boolean hasUserFolders()
    {
        return hasUserFolders(this);
    }
}
