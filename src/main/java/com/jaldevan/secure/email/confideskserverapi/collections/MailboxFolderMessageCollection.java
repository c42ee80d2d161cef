/*
 * Adds a parent folder id, an offset and unread and total counts to the inherited message
 * collection, all as plain fields with getters and setters.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

/**
 * One page of a folder's messages, with the folder's counts.
 */
public class MailboxFolderMessageCollection extends MailboxMessageCollection
{
    private String parentFolderId;
    /**
     * Nothing ties offset, unreadCount and totalCount together. Each setter stores any int,
     * including negative values.
     */
    private int offset;
    private int unreadCount;
    private int totalCount;

    public String getParentFolderId()
    {
        return parentFolderId;
    }

    public void setParentFolderId(String parentFolderId)
    {
        this.parentFolderId = parentFolderId;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public int getUnreadCount()
    {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount)
    {
        this.unreadCount = unreadCount;
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    public void setTotalCount(int totalCount)
    {
        this.totalCount = totalCount;
    }
}
