/*
 * Checks how CacheManager merges model objects built by hand, standing in for the server's
 * replies, and how the locker serializer round-trips a database. A storage listing must update the
 * held objects in place, keep their loaded content, drop those missing from a newer listing of the
 * same folder, and record the locker folder's id. A flat mailbox folder list must nest by parent
 * id. Each test builds models with the small factories at the end, passes them to cache.add, and
 * reads the cache back. The cache is a process-wide singleton, so forget clears it after every
 * test.
 */
package com.jaldevan.secure.email.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.LoginResponse;
import com.jaldevan.secure.email.confideskserverapi.models.Settings;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObjectInfo;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;
import com.jaldevan.secure.email.locker.LockerSerializer;
import com.jaldevan.secure.email.locker.PasswordLocker;
import com.jaldevan.secure.email.locker.models.Database;
import com.jaldevan.secure.email.locker.models.Entry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which the server's replies go into the cache, which the screens read. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    /**
     * The same instance serves every test in the process, which is why forget must run after each
     * one.
     */
    private final CacheManager cache = CacheManager.getInstance();

    @After
    public void forget() {
        cache.clear();
    }

    @Test
    public void aListingKeepsTheObjectsTheScreensHoldAndDropsTheVanishedOnes() throws Exception {
        LoginResponse login = new LoginResponse();
        Settings settings = new Settings();
        // The root folder id 100 matches the parent of the first and last listings, so getRoot
        // then returns their objects.
        settings.setRootFolder(100);
        login.setSettings(settings);
        cache.add(login);

        // Trace: root 100 first holds Docs (1) and a.txt (2); then Docs gets inner.txt (5); then a
        // newer root listing has Documents (1) and the locker folder (3), and no 2.
        cache.add(listing(100, file(1, "Docs", true), file(2, "a.txt", false)));
        StorageObject docs = cache.getFileStorage().getRoot().getById(1);
        cache.add(listing(1, file(5, "inner.txt", false)));
        cache.add(listing(100, file(1, "Documents", true), file(3, PasswordLocker.LOCKER_DIRECTORY, true)));

        StorageObjectCollection root = cache.getFileStorage().getRoot();
        // The object held before the newer listing is still the cached one, now renamed, with its
        // content kept.
        assertSame(docs, root.getById(1));
        assertEquals("Documents", docs.getInfo().getTitle());
        assertEquals("inner.txt", docs.getContent().getById(5).getInfo().getTitle());
        assertNull(root.getById(2));
        // The locker folder's id comes from its title matching LOCKER_DIRECTORY in a root listing.
        assertEquals(3, PasswordLocker.getInstance().getLockerFolderId());
    }

    @Test
    public void theFlatFolderListNestsByParent() throws Exception {
        // "111" and "7" have an empty parent and "8" has parent "7", so the top level holds 2
        // folders and "8" is the first subfolder of "7".
        cache.add(folders(folder("111", "INBOX", ""), folder("7", "Projects", ""), folder("8", "Plans", "7")));
        assertEquals(2, cache.getMailbox().size());
        assertSame(cache.getMailbox().getById("8"), cache.getMailbox().getById("7").getSubfolders().get(0));
    }

    @Test
    public void aLockerDatabaseComesBackWholeWithEmptyValuesAsEmptyText() throws Exception {
        Database database = Database.createEmptyDatabase();
        Entry entry = new Entry();
        entry.setTitle("");
        entry.setPassword("s3cret");
        // Category 1 of the empty database gets one entry with an empty title, to check that the
        // empty value survives.
        database.getCategories().get(1).getEntries().add(entry);
        LockerSerializer serializer = new LockerSerializer();

        Database read = serializer.readDatabaseFromBuffer("bank.cpl", 7, serializer.writeDatabaseToBuffer(database));

        // The database read back has 9 categories.
        assertEquals(9, read.getCategories().size());
        Entry back = read.getCategories().get(1).getEntries().get(0);
        assertEquals("", back.getTitle());
        assertEquals("s3cret", back.getPassword());
    }

    private static StorageObjectCollection listing(long parent, StorageObject... objects) {
        StorageObjectCollection listing = new StorageObjectCollection();
        listing.setParentFolderId(parent);
        for (StorageObject object : objects) {
            // The listing's parent is copied into each object, narrowed to int as setParentId
            // takes it.
            object.setParentId((int) parent);
            listing.add(object);
        }
        return listing;
    }

    private static StorageObject file(long id, String title, boolean dir) {
        StorageObjectInfo info = new StorageObjectInfo();
        info.setId(id);
        info.setTitle(title);
        info.setDir(dir);
        StorageObject object = new StorageObject();
        object.setInfo(info);
        return object;
    }

    private static MailboxFolderCollection folders(MailboxFolder... folders) {
        MailboxFolderCollection collection = new MailboxFolderCollection();
        for (MailboxFolder folder : folders) {
            collection.add(folder);
        }
        return collection;
    }

    private static MailboxFolder folder(String id, String name, String parent) {
        MailboxFolder folder = new MailboxFolder();
        folder.setId(id);
        folder.setName(name);
        folder.setParentId(parent);
        return folder;
    }
}
