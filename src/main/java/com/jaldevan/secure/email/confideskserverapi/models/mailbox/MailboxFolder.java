/*
 * Models one mailbox folder node: id, name, parent id, total and unread counts, a type code and an
 * external flag. The message and subfolder collections are created in the constructor and have no
 * setters, so callers fill these same instances in place to build a folder tree. FolderType turns
 * a server type string into the int stored in type.
 */
package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxMessageCollection;

public class MailboxFolder implements CObject {

    private String id;
    private String name;
    private String parentId;
    private int totalCount;
    private int unreadCount;
    /**
     * Holds a FolderType code, SYSTEM (0) or USER (1).
     */
    private int type;
    private boolean isExternal;

    private MailboxMessageCollection messages;
    private MailboxFolderCollection subfolders;

    public MailboxFolder() {
        this.messages = new MailboxMessageCollection();
        this.subfolders = new MailboxFolderCollection();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public MailboxMessageCollection getMessages() {
        return messages;
    }

    public MailboxFolderCollection getSubfolders() {
        return subfolders;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean external) {
        isExternal = external;
    }

    /**
     * Folder type codes; the private constructor keeps this a holder of constants and the parse
     * helper.
     */
    public static class FolderType {

        public final static int SYSTEM = 0;
        public final static int USER = 1;

        private FolderType() {}

        /**
         * Exact, case-sensitive match: "system" gives 0 and "user" gives 1, while anything else,
         * such as "User" or "shared", falls back to SYSTEM. str must not be null, since a switch
         * on a null String throws NullPointerException.
         */
        public static int parse(String str) {
            switch (str) {
                case "system":
                    return SYSTEM;
                case "user":
                    return USER;
            }
            return SYSTEM;
        }
    }

}
