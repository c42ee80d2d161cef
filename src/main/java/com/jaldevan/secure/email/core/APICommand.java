/*
 * Describes one request to the JSON backend: an integer command type from CommandType, optional
 * name/value parameters, an optional extra object and a list of serializable extras. getUrl turns
 * the type into a relative path. For some types the path ends with the extra's string form, so
 * setExtra must be called before getUrl for those types. The type is fixed at construction, while
 * params and extra can be replaced through setters at any time.
 */
package com.jaldevan.secure.email.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class APICommand {
    /**
     * One of the CommandType constants; it selects the path in getUrl, and there is no setter, so
     * it never changes after construction.
     */
    private int type;
    /**
     * May be null when the one-argument constructor is used and setParams is never called;
     * getParams hands it back unchanged.
     */
    private List<NameValuePair> params;
    /**
     * Starts as null and is read only by getUrl, which calls toString on it for the id-bearing
     * paths; for those types a null extra throws a NullPointerException.
     */
    private Object extra;
    /**
     * Always a non-null list created in the constructor with no setter, so callers add items to
     * the list that getSerializableExtras returns.
     */
    private ArrayList<Serializable> serializableExtras;

    /**
     * The list is stored by reference, so later changes the caller makes to it show up in
     * getParams.
     */
    public APICommand(int type, List<NameValuePair> params) {
        this.type = type;
        this.params = params;
        this.serializableExtras = new ArrayList<Serializable>();
    }

    /**
     * Leaves params null; callers that need parameters must call setParams afterwards.
     */
    public APICommand(int type) {
        this(type, null);
    }

    /**
     * Returns the path for the command type by switching over the CommandType constants. Several
     * types share one path, and the three verification cases below and VERIFICATION_CSE all map to
     * the same login-confirm path. Any type without a case, such as 57, gets an empty string
     * instead of an exception.
     */
    public String getUrl() {
        switch (this.type) {
            case CommandType.GET_DATACENTERS:
                return "/json/auth/get-datacenters/";
            case CommandType.REGISTER:
                return "/json/auth/register";
            case CommandType.LOGIN:
                return "/json/auth/login";
            case CommandType.VERIFICATION_IMAGE:
            case CommandType.VERIFICATION_SMS:
            case CommandType.VERIFICATION_SMS_IMAGE:
                return "/json/auth/login-confirm/";
            case CommandType.LOGOUT:
                return "/json/auth/logout";
            case CommandType.SESSION_REFRESH:
                return "/json/auth/session-refresh/";
            case CommandType.FILE_STORAGE_LIST_FILES:
                return "/json/file/index/";
            case CommandType.FILE_STORAGE_LIST_TRASH:
                return "/json/file/trash/";
            case CommandType.FILE_STORAGE_MOVE:
                return "/json/file/move/";
            case CommandType.FILE_STORAGE_COPY:
                return "/json/file/copy/";
            case CommandType.FILE_STORAGE_DELETE:
                return "/json/file/delete/";
            case CommandType.FILE_STORAGE_CREATE_DIR:
                return "/json/file/create/";
            case CommandType.FILE_STORAGE_EDIT:
                return "/json/file/edit/";
            case CommandType.FILE_STORAGE_DOWNLOAD_FILE:
            // The internal download type reuses the public download path; the two differ only in
            // their type value.
            case CommandType.FILE_STORAGE_DOWNLOAD_FILE_INTERNAL:
                return "/json/file/download/";
            case CommandType.FILE_STORAGE_UPLOAD_FILE:
                return "/json/file/upload/";
            case CommandType.FILE_STORAGE_INFO:
            // Both info types post to the same endpoint and differ only in their type value.
            case CommandType.FILE_STORAGE_FILE_DIR_INFO:
                return "/json/file/info/";
            case CommandType.MAIL_LIST_FOLDERS:
                return "/json/mail/labels/";
            case CommandType.MAIL_CREATE_FOLDER:
                return "/json/mail/create-label/";
            case CommandType.MAIL_EDIT_FOLDER:
                return "/json/mail/edit-label/";
            case CommandType.MAIL_DELETE_FOLDER:
                return "/json/mail/delete-label/";
            case CommandType.MAIL_LIST_FOLDER_MAILS:
                return "/json/mail/label/";
            case CommandType.MAIL_COPY_TO:
                return "/json/mail/copy-to/";
            case CommandType.MAIL_MOVE_TO:
                return "/json/mail/move-to/";
            case CommandType.MAIL_DELETE:
                return "/json/mail/delete/";
            case CommandType.MAIL_CHANGE_IMPORTANT:
                return "/json/mail/mark-important/";
            case CommandType.MAIL_CHANGE_READ:
                return "/json/mail/mark-read/";
            case CommandType.MAIL_VIEW_EMAIL:
                return "/json/mail/view/";
            case CommandType.MAIL_CREATE_MAIL_OR_EDIT_DRAFT:
                return "/json/mail/create/";
            case CommandType.MAIL_CHECK_EXTERNAL_MAIL_STATUS:
                return "/json/mail/ajax-check-external-mail/";
            case CommandType.MAIL_REPLY_TO:
                // Appends the extra's toString with no separator handling. For example, an extra
                // of Integer 42 gives "/json/mail/reply/id/42".
                return "/json/mail/reply/id/" + this.extra.toString();
            case CommandType.MAIL_FORWARD:
                // Like reply, the extra becomes the final path segment, so forwarding needs
                // setExtra first.
                return "/json/mail/forward/id/" + this.extra.toString();
            case CommandType.SIGNATURES_GET_ALL:
                return "/json/mail/signatures/";
            case CommandType.SETTINGS_GET:
                return "/json/settings/get";
            case CommandType.CONTACTS_LIST_GROUPS:
                return "/json/addressbook/view-groups/";
            case CommandType.CONTACTS_LIST_ITEMS:
                return "/json/addressbook/index/";
            case CommandType.CONTACTS_CREATE_ENTRY:
                return "/json/addressbook/create-entry/";
            case CommandType.CONTACTS_EDIT_ENTRY:
                // Needs the extra set to the entry id. For example, an extra of "7" gives
                // "/json/addressbook/edit-entry/id/7".
                return "/json/addressbook/edit-entry/id/" + this.extra.toString();
            case CommandType.CONTACTS_DELETE_ENTRY:
                return "/json/addressbook/delete-entry/";
            case CommandType.CONTACTS_SAVE_KEYS:
                // Needs the extra to hold the contact id whose keys are being saved.
                return "/json/addressbook/set-keys/id/" + this.extra.toString();
            case CommandType.CONTACTS_EDIT_GROUP:
                // Needs the extra to hold the id of the group being edited.
                return "/json/addressbook/edit-group/id/" + this.extra.toString();
            case CommandType.SETTINGS_SAVE:
                return "/json/settings/save";
            case CommandType.SIGNATURES_CREATE:
                return "/json/mail/create-signature/";
            case CommandType.SIGNATURES_EDIT:
                return "/json/mail/edit-signature/";
            case CommandType.SIGNATURES_DELETE:
                return "/json/mail/delete-signature/";
            case CommandType.CONTACTS_CREATE_GROUP:
                return "/json/addressbook/create-group/";
            case CommandType.CONTACTS_DELETE_GROUP:
                return "/json/addressbook/delete-group/";
            case CommandType.ALIASES_CREATE:
                return "/json/settings/create-alias";
            case CommandType.ALIASES_DELETE:
                return "/json/settings/delete-alias";
            case CommandType.FILE_STORAGE_SHARE_OWNERS:
                return "/json/file/shared";
            case CommandType.FILE_STORAGE_SHARED_FILES:
                // Needs the extra to hold the parent value; it follows "/parent/" in the path.
                return "/json/file/shared/parent/" + this.extra.toString();
            case CommandType.FILE_STORAGE_SHARE:
                return "/json/file/share";
            case CommandType.FILE_STORAGE_UNSHARE:
                return "/json/file/delete-share";
            case CommandType.PK_GET_IDS:
                // Needs the extra to hold the id whose key list is fetched.
                return "/json/addressbook/key-list/id/" + this.extra.toString();
            case CommandType.MAIL_EXTERNAL_COPY:
                return "/json/external-mailbox/copy-to/";
            case CommandType.SET_ALIASES_PUBLIC_KEYS:
                return "/json/auth/set-alias-keys/";
            case CommandType.VERIFICATION_CSE:
                // Shares the login-confirm path with the other verification types, so only the
                // parameters tell them apart.
                return "/json/auth/login-confirm/";
            case CommandType.CSE_CREATE_MAIL:
                return "/json/cse/mail-create";
            case CommandType.CSE_CREATE_DRAFT:
                return "/json/cse/mail-draft";
            case CommandType.CSE_SHARE_KEY:
                return "/json/cse/share-key";
            case CommandType.CSE_GET_SHARED_KEY:
                return "/json/cse/get-shared-key";
            case CommandType.REGISTER_NOTIFICATIONS:
                return "/json/auth/register-notifications";
            default:
                // An empty path here means the type has no case above.
                return "";
        }
    }

    /**
     * Returns the stored list itself, which may be null, and never a copy.
     */
    public List<NameValuePair> getParams() {
        return params;
    }

    /**
     * Replaces the whole list, which also allows passing null.
     */
    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns whatever was last set, or null if setExtra was never called.
     */
    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    /**
     * Returns the instance's own list, so items added through it stay with this command.
     */
    public ArrayList<Serializable> getSerializableExtras() {
        return serializableExtras;
    }

    /**
     * Holds the int codes for APICommand types. The constants serve as case labels in getUrl, so
     * they must stay compile-time constants with distinct values, since a duplicate value would
     * stop the switch from compiling.
     */
    public static final class CommandType {
        public static final int GET_DATACENTERS = 0;
        public static final int REGISTER = 1;
        public static final int LOGIN = 2;
        public static final int VERIFICATION_IMAGE = 3;
        public static final int VERIFICATION_SMS = 4;
        public static final int VERIFICATION_SMS_IMAGE = 5;
        public static final int LOGOUT = 6;
        public static final int SESSION_REFRESH = 7;

        public static final int FILE_STORAGE_LIST_FILES = 8;
        public static final int FILE_STORAGE_LIST_TRASH = 9;
        public static final int FILE_STORAGE_MOVE = 10;
        public static final int FILE_STORAGE_COPY = 11;
        public static final int FILE_STORAGE_DELETE = 12;
        public static final int FILE_STORAGE_CREATE_DIR = 13;
        public static final int FILE_STORAGE_EDIT = 14;
        public static final int FILE_STORAGE_DOWNLOAD_FILE = 15;
        public static final int FILE_STORAGE_UPLOAD_FILE = 16;
        public static final int FILE_STORAGE_FILE_DIR_INFO = 17;
        public static final int FILE_STORAGE_INFO = 18;

        public static final int MAIL_LIST_FOLDERS = 19;
        public static final int MAIL_CREATE_FOLDER = 20;
        public static final int MAIL_EDIT_FOLDER = 21;
        public static final int MAIL_DELETE_FOLDER = 22;
        public static final int MAIL_LIST_FOLDER_MAILS = 23;
        public static final int MAIL_COPY_TO = 24;
        public static final int MAIL_MOVE_TO = 25;
        public static final int MAIL_DELETE = 26;
        public static final int MAIL_CHANGE_IMPORTANT = 27;
        public static final int MAIL_CHANGE_READ = 28;
        public static final int MAIL_VIEW_EMAIL = 29;
        public static final int MAIL_CREATE_MAIL_OR_EDIT_DRAFT = 30;
        public static final int MAIL_CHECK_EXTERNAL_MAIL_STATUS = 31;
        public static final int MAIL_REPLY_TO = 32;
        public static final int MAIL_FORWARD = 33;

        public static final int SIGNATURES_GET_ALL = 34;
        public static final int SETTINGS_GET = 35;
        public static final int CONTACTS_LIST_GROUPS = 36;
        public static final int CONTACTS_LIST_ITEMS = 37;
        public static final int CONTACTS_CREATE_ENTRY = 38;
        public static final int CONTACTS_EDIT_ENTRY = 39;
        public static final int CONTACTS_DELETE_ENTRY = 40;
        public static final int SETTINGS_SAVE = 41;
        public static final int SIGNATURES_CREATE = 42;
        public static final int SIGNATURES_EDIT = 43;
        public static final int SIGNATURES_DELETE = 44;
        public static final int ALIASES_CREATE = 45;
        public static final int ALIASES_DELETE = 46;
        public static final int FILE_STORAGE_SHARE_OWNERS = 47;
        public static final int FILE_STORAGE_SHARED_FILES = 48;
        public static final int FILE_STORAGE_SHARE = 49;
        public static final int FILE_STORAGE_UNSHARE = 50;
        public static final int PK_GET_IDS = 51;
        public static final int CONTACTS_CREATE_GROUP = 52;
        public static final int CONTACTS_EDIT_GROUP = 53;
        public static final int CONTACTS_DELETE_GROUP = 54;
        public static final int MAIL_EXTERNAL_COPY = 55;
        public static final int SET_ALIASES_PUBLIC_KEYS = 56;


        public static final int VERIFICATION_CSE = 58;
        public static final int CSE_CREATE_MAIL = 59;
        public static final int CSE_CREATE_DRAFT = 60;
        public static final int CSE_SHARE_KEY = 61;
        public static final int CSE_GET_SHARED_KEY = 62;
        public static final int REGISTER_NOTIFICATIONS = 63;
        public static final int FILE_STORAGE_DOWNLOAD_FILE_INTERNAL = 64;


        public static final int CONTACTS_SAVE_KEYS = 70;

        /**
         * The private constructor keeps the class from being instantiated.
         */
        private CommandType() {
        }
    }
}
