/*
 * Keeps the single locker database in use in an eagerly built singleton. The database is either
 * created empty or parsed from a downloaded XML string, and getManagedDatabaseContent serializes
 * it back to a string. Both create methods stamp the current time. isNeedUpdate compares that
 * stamp against the configured interval.
 */
package com.jaldevan.secure.email.locker;

import com.jaldevan.secure.email.core.JaldevanConstants;
import com.jaldevan.secure.email.locker.models.Database;

public class PasswordLocker {

    public static final String LOCKER_DIRECTORY = "PasswordSafe";

    public static final String SAFE_DB_FILE_EXTENSION = ".cpl";

    private static PasswordLocker instance = new PasswordLocker();

    private Database managedDatabase;

    private long lastUpdate = 0;

    private LockerSerializer lockerSerializer;

    /**
     * Stays at Long.MIN_VALUE until setLockerFolderId is called.
     */
    private long lockerFolderId = Long.MIN_VALUE;

    private PasswordLocker() {
        this.lockerSerializer = new LockerSerializer();
    }

    public static PasswordLocker getInstance() {
        return instance;
    }

    public Database getManagedDatabase() {
        return managedDatabase;
    }

    public long getLockerFolderId() {
        return lockerFolderId;
    }

    public void setLockerFolderId(long lockerFolderId) {
        this.lockerFolderId = lockerFolderId;
    }

    public void createDatabaseFromBuffer(String name, long remoteFileId, String buffer) throws Exception {
        managedDatabase = lockerSerializer.readDatabaseFromBuffer(name, remoteFileId, buffer);
        setLastUpdate();
    }

    public void createDatabase(String safeName) {
        Database managedDatabase = Database.createEmptyDatabase();
        // The extension is appended to the given name, so "home" becomes "home.cpl".
        managedDatabase.setName(safeName + SAFE_DB_FILE_EXTENSION);
        this.managedDatabase = managedDatabase;
        setLastUpdate();
    }

    public String getManagedDatabaseContent() throws Exception {
        return lockerSerializer.writeDatabaseToBuffer(managedDatabase);
    }

    /**
     * True only for a database with a positive file id whose last create was at least one interval
     * ago. For example, with a 60000 ms interval and lastUpdate at 1000, it turns true from 61000.
     * lastUpdate changes only in the two create methods.
     */
    public boolean isNeedUpdate() {
        return managedDatabase != null
                && managedDatabase.getFileId() > 0
                && System.currentTimeMillis() - lastUpdate >= JaldevanConstants.getSafeUpdateIntervalMsecs();
    }

    private void setLastUpdate() {
        lastUpdate = System.currentTimeMillis();
    }
}
