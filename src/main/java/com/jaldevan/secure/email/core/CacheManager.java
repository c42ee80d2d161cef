/*
 * Keeps one process-wide session cache of the login answer, user, datacenters, file tree,
 * contacts, groups, signatures, mail settings, mailbox folders and full message data, and mirrors
 * parts of it into a per-user JaldevanDatabase. Server results come in through add, which picks a
 * branch by type in addNow and, while a database is open, also writes folders, messages, message
 * data, files and the root folder id to it. openOnlineDatabase or openOfflineDatabase needs the
 * user's name and password set first; each then fills the cache through loadDatabase. clear resets
 * the session and closes the database.
 */
package com.jaldevan.secure.email.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.collections.ContactCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.DatacenterCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.GroupCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderMessageCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.SharedOwnerCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.SignatureCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.LoginResponse;
import com.jaldevan.secure.email.confideskserverapi.models.MailSettings;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessageData;
import com.jaldevan.secure.email.core.objects.FileStorage;
import com.jaldevan.secure.email.core.objects.SharedData;
import com.jaldevan.secure.email.core.objects.User;
import com.jaldevan.secure.email.locker.PasswordLocker;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The in-memory state of the session, and the local encrypted database that keeps it for offline use.
 * The state is changed on the main thread only: {@link #add} from another thread waits for the main thread.
 */
public class CacheManager {

    private static final CacheManager instance = new CacheManager();

    /**
     * Null until a login answer arrives and again after clear; isOffline reads exactly this.
     */
    private LoginResponse loginResponse;
    private User user = new User();
    private DatacenterCollection datacenters = new DatacenterCollection();
    /**
     * fileStorage, sharedData, mailbox and messageData are final and emptied in place by clear,
     * never replaced, so references obtained through their getters stay valid across sessions.
     */
    private final FileStorage fileStorage = new FileStorage();
    private final SharedData sharedData = new SharedData();
    private SharedOwnerCollection sharedOwners = new SharedOwnerCollection();
    /**
     * Unlike the final fields, this and the other collections are replaced by add and clear, so a
     * reference taken earlier from a getter keeps the old collection.
     */
    private ContactCollection contacts = new ContactCollection();
    private GroupCollection groups = new GroupCollection();
    private SignatureCollection signatures = new SignatureCollection();
    private MailSettings mailSettings = new MailSettings();
    private final MailboxFolderCollection mailbox = new MailboxFolderCollection();
    /**
     * Full message content by message id, filled by add; getMessageData reads it before the
     * database and does not put database results here.
     */
    private final Map<String, MailboxMessageData> messageData = new HashMap<>();
    private boolean mailboxSynchronized;
    /**
     * Null while no database is open; each database call in addNow, addFiles and getMessageData
     * checks for null, so the memory cache works without one.
     */
    private JaldevanDatabase database;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return instance;
    }

    /**
     * Runs addNow directly on the main thread; from any other thread it posts a FutureTask to the
     * main looper and waits for it, so every cache change happens on the main thread.
     */
    public void add(final CObject object) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            addNow(object);
            return;
        }
        FutureTask<Void> task = new FutureTask<>(() -> {
            addNow(object);
            return null;
        });
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // The calling thread blocks until the main thread has run the task, so the main thread
            // must not be waiting on this thread meanwhile; an interrupt ends the wait with
            // InterruptedException.
            task.get();
        } catch (ExecutionException e) {
            // Rethrows what addNow threw instead of the ExecutionException wrapper, so callers see
            // the same exception from any thread.
            throw (Exception) e.getCause();
        }
    }

    /**
     * Takes the first branch whose instanceof matches and ignores any other type; datacenters,
     * signatures, mail settings, groups, contacts and shared owners only replace the cached object
     * and are not written to the database.
     */
    private void addNow(CObject object) throws GeneralSecurityException {
        if (object instanceof DatacenterCollection) {
            datacenters = (DatacenterCollection) object;
        } else if (object instanceof LoginResponse) {
            loginResponse = (LoginResponse) object;
            // Only for an authenticated login is the root folder id taken from the settings; it
            // becomes the root listing's parent id, which addFiles uses to route listings to the
            // root.
            if (loginResponse.getAuthenticate() == LoginResponse.AuthType.YES) {
                long rootId = loginResponse.getSettings().getRootFolder();
                fileStorage.getRoot().setParentFolderId(rootId);
                // Without an open database the id stays in memory only; openOnlineDatabase saves
                // it when it opens one.
                if (database != null) {
                    database.saveRootFolderId(rootId);
                }
            }
        } else if (object instanceof StorageObjectCollection) {
            addFiles((StorageObjectCollection) object);
        } else if (object instanceof MailboxFolderCollection) {
            MailboxFolderCollection folders = (MailboxFolderCollection) object;
            // The mailbox gets the folders nested into a tree, the database the flat list;
            // loadDatabase nests the stored list again.
            mailbox.updateFolders(nest(folders));
            if (database != null) {
                database.setMailFolders(folders);
            }
        } else if (object instanceof MailboxFolderMessageCollection) {
            MailboxFolderMessageCollection messages = (MailboxFolderMessageCollection) object;
            mailbox.updateFolder(messages);
            // The flag is true only for offset 0, the first page of a listing, and the same flag
            // goes to the database; e.g. offset 50 gives false.
            mailbox.addMessages(messages, messages.getOffset() == 0);
            if (database != null) {
                database.addMailMessages(messages, messages.getOffset() == 0);
            }
        } else if (object instanceof MailboxMessageData) {
            MailboxMessageData data = (MailboxMessageData) object;
            messageData.put(data.getId(), data);
            if (database != null) {
                database.addMailMessageData(data);
            }
        } else if (object instanceof SignatureCollection) {
            signatures = (SignatureCollection) object;
        } else if (object instanceof MailSettings) {
            mailSettings = (MailSettings) object;
        } else if (object instanceof GroupCollection) {
            groups = (GroupCollection) object;
        } else if (object instanceof ContactCollection) {
            contacts = (ContactCollection) object;
        } else if (object instanceof SharedOwnerCollection) {
            sharedOwners = (SharedOwnerCollection) object;
        }
    }

    /** Merges a folder listing into the cached folder, keeping the objects that the screens hold. */
    private void addFiles(StorageObjectCollection listing) throws GeneralSecurityException {
        StorageObjectCollection target;
        // Routes by parent id: the trash id goes to the trash, the root's parent id to the root,
        // and any other id to that folder's content found anywhere under the root.
        if (listing.getParentFolderId() == FileStorage.TRASH_FOLDER_ID) {
            target = fileStorage.getTrash();
        } else if (listing.getParentFolderId() == fileStorage.getRoot().getParentFolderId()) {
            target = fileStorage.getRoot();
        } else {
            StorageObject folder = fileStorage.getRoot().getByIdRecursively(listing.getParentFolderId());
            // A listing for a folder not in the cached tree is dropped, and nothing of it reaches
            // the database.
            if (folder == null) {
                return;
            }
            target = folder.getContent();
        }
        List<Long> offlineIds = database != null ? database.getFileAutodownloadList() : null;
        for (StorageObject object : listing) {
            // Entries match by info id; e.g. with id 42 already in target and 43 new, 42 is
            // updated in place and 43 appended.
            if (target.contains(object.getInfo().getId())) {
                target.update(object);
            } else {
                target.add(object);
            }
            if (offlineIds != null) {
                // getById finds the entry just updated or added; its offline flag is true exactly
                // when the autodownload list holds its id, and without a database flags are left
                // as they are.
                target.getById(object.getInfo().getId()).setOffline(offlineIds.contains(object.getInfo().getId()));
            }
        }
        // Entries whose ids are missing from the listing are removed through the iterator, so
        // target ends with the listing's ids; an empty listing empties the folder.
        for (Iterator<StorageObject> iter = target.iterator(); iter.hasNext(); ) {
            if (!listing.contains(iter.next().getInfo().getId())) {
                iter.remove();
            }
        }
        // The locker folder is searched again after each merge, so its id is passed on once the
        // root holds it.
        findLockerFolder();
        if (database != null) {
            database.addFiles(listing, true);
        }
    }

    /**
     * Searches the root for the folder named PasswordLocker.LOCKER_DIRECTORY and hands its id to
     * the PasswordLocker singleton; when none is found, the id PasswordLocker has is left alone.
     */
    private void findLockerFolder() {
        StorageObject lockerFolder = fileStorage.getRoot().getFolderByName(PasswordLocker.LOCKER_DIRECTORY);
        if (lockerFolder != null) {
            PasswordLocker.getInstance().setLockerFolderId(lockerFolder.getInfo().getId());
        }
    }

    /** Puts the server's flat folder list into a tree by the folders' parent ids. */
    private static MailboxFolderCollection nest(MailboxFolderCollection flat) {
        MailboxFolderCollection tree = new MailboxFolderCollection();
        // Each folder scans the whole list for its parent; if several folders share the parent id,
        // the last one wins.
        for (MailboxFolder folder : flat) {
            MailboxFolder parent = null;
            for (MailboxFolder candidate : flat) {
                if (candidate.getId().equals(folder.getParentId())) {
                    parent = candidate;
                }
            }
            (parent != null ? parent.getSubfolders() : tree).add(folder);
        }
        return tree;
    }

    /**
     * Ends the session: replaceable fields get fresh objects, final containers are emptied, the
     * root's parent id goes back to 0, and an open database is closed and dropped; the datacenters
     * and the locker folder id held by PasswordLocker are kept.
     */
    public void clear() {
        loginResponse = null;
        user = new User();
        contacts = new ContactCollection();
        groups = new GroupCollection();
        signatures = new SignatureCollection();
        sharedOwners = new SharedOwnerCollection();
        mailbox.clear();
        mailSettings = new MailSettings();
        fileStorage.clear();
        fileStorage.getRoot().setParentFolderId(0);
        sharedData.clear();
        messageData.clear();
        mailboxSynchronized = false;
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public LoginResponse getLoginResponse() {
        return loginResponse;
    }

    /** Offline until the server has answered a login. */
    public boolean isOffline() {
        return loginResponse == null;
    }

    public User getUser() {
        return user;
    }

    public DatacenterCollection getDatacenters() {
        return datacenters;
    }

    public FileStorage getFileStorage() {
        return fileStorage;
    }

    public SharedData getSharedData() {
        return sharedData;
    }

    public SharedOwnerCollection getSharedOwners() {
        return sharedOwners;
    }

    public ContactCollection getContacts() {
        return contacts;
    }

    public GroupCollection getGroups() {
        return groups;
    }

    public SignatureCollection getSignatures() {
        return signatures;
    }

    public MailSettings getMailSettings() {
        return mailSettings;
    }

    public MailboxFolderCollection getMailbox() {
        return mailbox;
    }

    public MailboxMessageData getMessageData(String id) throws GeneralSecurityException, BigMessageException {
        MailboxMessageData data = messageData.get(id);
        if (data == null && database != null) {
            data = database.loadMailMessageData(id);
        }
        return data;
    }

    public JaldevanDatabase getDatabase() {
        return database;
    }

    public boolean isDatabaseOpened() {
        return database != null;
    }

    public boolean isNewDatabase() {
        return database != null && database.isNew();
    }

    public boolean isMailboxSynchronized() {
        return mailboxSynchronized;
    }

    public void setMailboxSynchronized(boolean mailboxSynchronized) {
        this.mailboxSynchronized = mailboxSynchronized;
    }

    /**
     * Opens the user's database after an online login, creating it on the first one.
     *
     * @param oldPassword the password the database was last opened with, when the user's password changed
     * @throws IllegalArgumentException when the database does not open with the password
     */
    public void openOnlineDatabase(Context context, String oldPassword) throws GeneralSecurityException {
        JaldevanDatabase db = new JaldevanDatabase(context, getDatabaseName());
        // On any failure the half-open database is closed and the exception rethrown, leaving the
        // database field unchanged.
        try {
            db.openOrCreate(user.getPassword(), oldPassword);
        } catch (GeneralSecurityException | RuntimeException e) {
            db.close();
            throw e;
        }
        database = db;
        // Saves the root id taken from the login answer, then loads the stored data into memory.
        database.saveRootFolderId(fileStorage.getRoot().getParentFolderId());
        loadDatabase();
    }

    /**
     * Opens the user's database without the server.
     *
     * @throws IllegalArgumentException for a wrong password
     * @throws android.content.res.Resources.NotFoundException when the user has no database here
     */
    public void openOfflineDatabase(Context context) throws GeneralSecurityException {
        JaldevanDatabase db = new JaldevanDatabase(context, getDatabaseName());
        try {
            db.open(user.getPassword());
        } catch (GeneralSecurityException | RuntimeException e) {
            db.close();
            throw e;
        }
        database = db;
        // Offline there is no login answer, so the root's parent id comes from the value saved in
        // the database.
        fileStorage.getRoot().setParentFolderId(database.loadRootFolderId());
        loadDatabase();
    }

    private String getDatabaseName() {
        return "jaldevan_" + user.getUserName() + ".db";
    }

    /**
     * Requires database to be set: nests the stored folders into the mailbox, adds stored messages
     * with false as the first-page flag, merges each stored file into the root with addOrUpdate,
     * then looks for the locker folder.
     */
    private void loadDatabase() throws GeneralSecurityException {
        MailboxFolderCollection folders = database.loadMailFolders();
        mailbox.updateFolders(nest(folders));
        mailbox.addMessages(database.loadMailMessages(), false);
        for (StorageObject object : database.loadFiles()) {
            fileStorage.getRoot().addOrUpdate(object);
        }
        findLockerFolder();
    }
}
