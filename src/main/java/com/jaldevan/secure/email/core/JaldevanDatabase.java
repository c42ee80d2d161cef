/*
 * Keeps an encrypted local SQLite cache of mailbox folders, message summaries, full message
 * contents with their recipients and attachments, and a file-storage tree with an autodownload
 * list. A random 32-byte data key is stored in the configuration table, encrypted under the user's
 * password, next to a known constant encrypted under that key so a wrong password can be detected.
 * open or openOrCreate must run first: they unlock or create the key and keep it in passphrase.
 * The mail and file methods use passphrase to encrypt text columns on write and decrypt them on
 * load. Each write method runs in its own transaction, so a failure rolls back only that call's
 * changes.
 */
package com.jaldevan.secure.email.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxMessageCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObjectInfo;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.Body;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.BodyFactory;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.ExtMessageAttachment;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessage;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessageData;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MessageAttachment;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MessageRecipient;
import com.jaldevan.secure.email.encryption.AESHelper;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;

public class JaldevanDatabase extends SQLiteOpenHelper {

    /**
     * Schema version 2 adds the files and files_autodownload tables; onCreate builds them through
     * upgradeFrom1to2, so a fresh database and an upgraded one end up with the same tables.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Name/value rows with no key column, so callers that replace a value delete the old row by
     * name before inserting.
     */
    private static final String TABLE_NAME_CONFIGURATION = "configuration";
    private static final String TABLE_NAME_FILES = "files";
    private static final String TABLE_NAME_FILES_AUTODOWNLOAD = "files_autodownload";
    private static final String TABLE_NAME_MAIL = "mails";
    private static final String TABLE_NAME_MAIL_FOLDER = "mail_folders";
    private static final String TABLE_NAME_MAIL_CONTENT = "mail_content";
    private static final String TABLE_NAME_MAIL_ATTACHMENT = "mail_attachments";
    private static final String TABLE_NAME_MAIL_RECIPIENT = "mail_recipients";
    private static final String FIELD_ID = "id";
    private static final String FIELD_OWNER = "owner";
    private static final String FIELD_PARENT_ID = "parent_id";
    private static final String FIELD_IS_DIR = "is_dir";
    private static final String FIELD_MIME_TYPE = "mime_type";
    private static final String FIELD_SHORT_SIZE = "short_size";
    private static final String FIELD_SIZE = "size";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_UPDATED_AT = "updated_at";

    private static final String FIELD_FROM = "mail_from";
    private static final String FIELD_TO = "mail_to";
    private static final String FIELD_CC = "mail_cc";
    private static final String FIELD_BCC = "mail_bcc";
    private static final String FIELD_SUBJECT = "subject";
    private static final String FIELD_SOURCE_TYPE = "source_type";
    private static final String FIELD_BODY = "body";
    private static final String FIELD_BODY_PLAIN = "body_plain";
    private static final String FIELD_IMPORTANT = "important";
    private static final String FIELD_READ = "read";
    private static final String FIELD_CREATED_AT = "created_at";
    private static final String FIELD_HAS_ATTACHMENTS = "has_attachments";
    private static final String FIELD_ENCRYPT_SUBJECT = "encrypt_subject";

    private static final String FIELD_TOTAL_COUNT = "total_count";
    private static final String FIELD_UNREAD_COUNT = "unread_count";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_IS_EXTERNAL = "is_external";
    private static final String FIELD_EMAIL = "email";
    private static final String FIELD_EXTERNAL_PHONE = "external_phone";
    private static final String FIELD_EXTERNAL_METHOD = "external_method";

    private static final String FIELD_MAIL_ID = "mail_id";
    private static final String FIELD_IS_INLINE = "is_inline";

    private static final String FIELD_VALUE = "value";

    /**
     * Config row names: one holds the data key encrypted under the password, the other holds
     * MAGIC_DATA encrypted under the data key.
     */
    private static final String CONFIG_NAME_KEY = "key";
    private static final String CONFIG_NAME_MAGIC = "magic";
    /**
     * Known plaintext that readConfiguration compares after decryption to tell a correct password
     * from a wrong one.
     */
    private static final String MAGIC_DATA = "_c&onFF)(*)|~`dE-s+k===-";
    private static final String CONFIG_NAME_FILE_ROOT_ID = "file_root_id";


    /**
     * The value column is a BLOB because it holds ciphertext for the key and magic rows and the
     * decimal digits of the root folder id.
     */
    private static final String TABLE_CREATE_CONFIGURATION = "CREATE TABLE " + TABLE_NAME_CONFIGURATION +" ("
            + FIELD_NAME + " TEXT, "
            + FIELD_VALUE + " BLOB);";

    /**
     * Message summaries for folder lists. Subject and address columns are BLOBs because they hold
     * AES ciphertext, while ids, flags and times stay plain so they can be filtered on.
     */
    private static final String TABLE_CREATE_MAIL = "CREATE TABLE " + TABLE_NAME_MAIL +" ("
            + FIELD_ID + " TEXT, "
            + FIELD_PARENT_ID + " TEXT, "
            + FIELD_FROM + " BLOB, "
            + FIELD_CC + " BLOB, "
            + FIELD_BCC + " BLOB, "
            + FIELD_TO + " BLOB, "
            + FIELD_SUBJECT + " BLOB, "
            + FIELD_CREATED_AT + " INTEGER, "
            + FIELD_HAS_ATTACHMENTS + " INTEGER, "
            + FIELD_READ + " INTEGER, "
            + FIELD_IMPORTANT + " INTEGER, "
            + FIELD_SOURCE_TYPE + " TEXT);";

    /**
     * Full downloaded messages, one row per id thanks to the primary key; recipient and attachment
     * rows reference this id.
     */
    private static final String TABLE_CREATE_MAIL_CONTENT = "CREATE TABLE " + TABLE_NAME_MAIL_CONTENT +" ("
            + FIELD_ID + " TEXT, "
            + FIELD_FROM + " BLOB, "
            + FIELD_TO + " BLOB, "
            + FIELD_CC + " BLOB, "
            + FIELD_BCC + " BLOB, "
            + FIELD_SUBJECT + " BLOB, "
            + FIELD_BODY + " BLOB, "
            + FIELD_BODY_PLAIN + " BLOB, "
            + FIELD_IMPORTANT + " INTEGER, "
            + FIELD_CREATED_AT + " INTEGER, "
            + FIELD_SOURCE_TYPE + " TEXT, "
            + "PRIMARY KEY(" + FIELD_ID + ") "
            + ");";

    private static final String TABLE_CREATE_MAIL_FOLDERS = "CREATE TABLE " + TABLE_NAME_MAIL_FOLDER +" ("
            + FIELD_ID + " TEXT, "
            + FIELD_IS_EXTERNAL + " INTEGER, "
            + FIELD_NAME + " BLOB, "
            + FIELD_PARENT_ID + " TEXT, "
            + FIELD_TOTAL_COUNT + " INTEGER, "
            + FIELD_TYPE + " INTEGER, "
            + FIELD_UNREAD_COUNT + " INTEGER"
            + ");";

    /**
     * ON DELETE CASCADE lets addMailMessageData drop a message's old attachments just by deleting
     * its content row, since onConfigure enables foreign keys.
     */
    private static final String TABLE_CREATE_MAIL_ATTACHMENT = "CREATE TABLE " + TABLE_NAME_MAIL_ATTACHMENT +" ("
            + FIELD_MAIL_ID + " TEXT, "
            + FIELD_ID + " INTEGER, "
            + FIELD_NAME + " BLOB, "
            + FIELD_SIZE + " INTEGER, "
            + FIELD_IS_INLINE + " INTEGER, "
            + "FOREIGN KEY(" + FIELD_MAIL_ID + ") REFERENCES " + TABLE_NAME_MAIL_CONTENT + "(" + FIELD_ID + ") ON DELETE CASCADE "
            + "); "
            + "CREATE INDEX " + TABLE_NAME_MAIL_ATTACHMENT + "_" + FIELD_MAIL_ID + "_index"
            + " ON " + TABLE_NAME_MAIL_ATTACHMENT + "(" + FIELD_MAIL_ID + ");";


    private static final String TABLE_CREATE_MAIL_RECIPIENT = "CREATE TABLE " + TABLE_NAME_MAIL_RECIPIENT +" ("
            + FIELD_MAIL_ID + " TEXT, "
            + FIELD_ID + " INTEGER, "
            + FIELD_EMAIL + " BLOB, "
            + FIELD_ENCRYPT_SUBJECT + " STRING, "
            + FIELD_EXTERNAL_PHONE + " BLOB, "
            + FIELD_EXTERNAL_METHOD + " INTEGER, "
            + FIELD_IS_EXTERNAL + " INTEGER, "
            + FIELD_TYPE + " TEXT, "
            + "FOREIGN KEY(" + FIELD_MAIL_ID + ") REFERENCES " + TABLE_NAME_MAIL_CONTENT + "(" + FIELD_ID + ") ON DELETE CASCADE "
            + "); "
            + "CREATE INDEX " + TABLE_NAME_MAIL_RECIPIENT + "_" + FIELD_MAIL_ID + "_index"
            + " ON " + TABLE_NAME_MAIL_ATTACHMENT + "(" + FIELD_MAIL_ID + ");";

    /**
     * File tree rows keyed by the server's numeric id; parent_id groups the children of a
     * directory so addFiles can clear one directory at a time.
     */
    private static final String TABLE_CREATE_FILES = "CREATE TABLE " + TABLE_NAME_FILES +" ("
            + FIELD_ID + " INTEGER, "
            + FIELD_IS_DIR + " INTEGER, "
            + FIELD_MIME_TYPE + " BLOB, "
            + FIELD_OWNER + " BLOB, "
            + FIELD_PARENT_ID + " INTEGER, "
            + FIELD_SHORT_SIZE + " BLOB, "
            + FIELD_SIZE + " INTEGER, "
            + FIELD_TITLE + " BLOB, "
            + FIELD_UPDATED_AT + " INTEGER"
            + ");";

    /**
     * The primary key makes each file id appear at most once, which lets
     * addFilesToAutodownloadList ignore repeats.
     */
    private static final String TABLE_CREATE_FILES_AUTODOWNLOAD = "CREATE TABLE " + TABLE_NAME_FILES_AUTODOWNLOAD +" ("
            + FIELD_ID + " INTEGER, "
            + "PRIMARY KEY(" + FIELD_ID + ") "
            + ");";

    /**
     * Set only when openOrCreate had to generate a new data key, so callers can tell that the
     * cache starts empty.
     */
    private boolean isNew = false;
    /**
     * The unlocked 32-byte data key; it stays null until open or openOrCreate succeeds, and every
     * encryptString or decryptString call in this class uses it.
     */
    private byte[] passphrase = null;

    /**
     * Result holder for readConfiguration; key stays null when no key row is stored.
     */
    private class Config {
        byte[] key;
    }

    JaldevanDatabase(Context context, String dbFile) {
        super(context, dbFile, null, DATABASE_VERSION);
    }

    public byte[] getPassphrase() { return passphrase; }

    public boolean isNew() { return isNew; }

    /**
     * Stores the id as the bytes of its decimal string, so 42 is saved as "42". The delete runs
     * first because the configuration table has no unique column, so the replace flag alone would
     * not stop duplicate rows.
     */
    public void saveRootFolderId(long rootFolderId) {
        ContentValues values = new ContentValues();
        values.put(FIELD_NAME, CONFIG_NAME_FILE_ROOT_ID);
        values.put(FIELD_VALUE, String.valueOf(rootFolderId).getBytes());

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete(TABLE_NAME_CONFIGURATION, FIELD_NAME + " = ?", new String[] { CONFIG_NAME_FILE_ROOT_ID });
            db.insertWithOnConflict(TABLE_NAME_CONFIGURATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns 0 when no row exists, when the stored value is empty, or when it does not parse as a
     * number.
     */
    public long loadRootFolderId() {
        Cursor c = this.getWritableDatabase().query(
                TABLE_NAME_CONFIGURATION,
                new String[] { FIELD_NAME, FIELD_VALUE },
                FIELD_NAME + " = ?",
                new String[] { CONFIG_NAME_FILE_ROOT_ID },
                null,
                null,
                null
        );
        try {
            if (c.moveToNext()) {
                byte[] data = c.getBlob(1);
                if (data != null && data.length > 0) {
                    String s = new String(data);

                    try {
                        return Long.valueOf(s);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        finally {
            c.close();
        }

        return 0;
    }

    /**
     * Reads the key and magic rows in one pass; a later row with the same name overwrites an
     * earlier one. With no key row it returns a Config whose key is null, and open treats that as
     * nothing stored. A wrong password shows up either as a padding failure or as a magic
     * mismatch, and both become IllegalArgumentException. Other GeneralSecurityExceptions from
     * AESHelper propagate.
     */
    public Config readConfiguration(String passwd) throws GeneralSecurityException {
        Config cf = new Config();
        cf.key = null;

        Cursor c = this.getWritableDatabase().query(TABLE_NAME_CONFIGURATION, new String[] { FIELD_NAME, FIELD_VALUE }, null, null, null, null, null);
        byte[] rawKey = null, rawMagic = null;
        try {
            while (c.moveToNext()) {
                String name = c.getString(0);
                if (TextUtils.equals(name, CONFIG_NAME_KEY)) {
                    rawKey = c.getBlob(1);
                } else if (TextUtils.equals(name, CONFIG_NAME_MAGIC)) {
                    rawMagic = c.getBlob(1);
                }
            }
        }
        finally {
            c.close();
        }

        if (rawKey != null && rawKey.length > 0) {
            try {
                byte[] rawDecryptedKey = AESHelper.decrypt(passwd.getBytes(), rawKey);
                // A key row without a magic row is rejected too, since nothing would confirm the
                // password.
                if (rawMagic != null && rawMagic.length > 0) {
                    // the stored magic only decrypts correctly with the right key
                    byte[] rawResultMagic = AESHelper.decrypt(rawDecryptedKey, rawMagic);
                    if (!Arrays.equals(rawResultMagic, MAGIC_DATA.getBytes())) {
                        throw new IllegalArgumentException();
                    }
                } else {
                    throw new IllegalArgumentException();
                }

                cf.key = rawDecryptedKey;
            }
            catch (BadPaddingException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        return cf;
    }

    /**
     * Deletes every configuration row first, including any saved root folder id, then writes the
     * key encrypted under passwd and the magic encrypted under the key. Both inserts share one
     * transaction, so the key and its check value are never left out of step.
     */
    public void writeConfiguration(byte[] rawKey, String passwd) throws GeneralSecurityException {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete(TABLE_NAME_CONFIGURATION, null, null);

            ContentValues values = new ContentValues();
            values.put(FIELD_NAME, CONFIG_NAME_KEY);
            values.put(FIELD_VALUE, AESHelper.encrypt(passwd.getBytes(), rawKey));

            db.insertOrThrow(TABLE_NAME_CONFIGURATION, null, values);

            values = new ContentValues();
            values.put(FIELD_NAME, CONFIG_NAME_MAGIC);
            values.put(FIELD_VALUE, AESHelper.encrypt(rawKey, MAGIC_DATA.getBytes()));

            db.insertOrThrow(TABLE_NAME_CONFIGURATION, null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored key is unlocked with newPasswd when that is non-empty, otherwise with passwd, and
     * is then written back encrypted under passwd. This means a non-empty newPasswd must be the
     * password currently stored, and passwd becomes the new one. A wrong password leaves
     * readConfiguration throwing before anything is rewritten.
     */
    private void open(String passwd, String newPasswd, boolean allowCreate) throws GeneralSecurityException {
        Config config = readConfiguration(TextUtils.isEmpty(newPasswd) ? passwd : newPasswd);

        if (config.key != null && config.key.length > 0) {
            if (!TextUtils.isEmpty(newPasswd)) {
                writeConfiguration(config.key, passwd);
            }
        } else {
            // Without allowCreate, a missing key is reported as Resources.NotFoundException rather
            // than creating a new database key.
            if (!allowCreate) {
                throw new Resources.NotFoundException();
            }

            // A fresh 32-byte key from SecureRandom is encrypted under passwd. Rows written under
            // an earlier key cannot be decrypted with it.
            config.key = new byte[32];

            new SecureRandom().nextBytes(config.key);
            writeConfiguration(config.key, passwd);

            isNew = true;
        }

        passphrase = config.key;
    }

    /**
     * Unlocks an existing key only; it throws when no key is stored.
     */
    public void open(String passwd) throws GeneralSecurityException {
        open(passwd, null, false);
    }

    /**
     * Unlocks the key, re-encrypts it under passwd when newPasswd is given, or generates a new key
     * when none exists.
     */
    public void openOrCreate(String passwd, String newPasswd) throws GeneralSecurityException {
        open(passwd, newPasswd, true);
    }

    /**
     * Adds the two file tables; onCreate also runs it, so any change here affects both new and
     * upgraded databases.
     */
    private void upgradeFrom1to2(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE_FILES);
        db.execSQL(TABLE_CREATE_FILES_AUTODOWNLOAD);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Runs on every open, before onCreate or onUpgrade, so the ON DELETE CASCADE clauses on
        // the recipient and attachment tables take effect.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE_CONFIGURATION);
        db.execSQL(TABLE_CREATE_MAIL_FOLDERS);
        db.execSQL(TABLE_CREATE_MAIL);
        db.execSQL(TABLE_CREATE_MAIL_CONTENT);
        db.execSQL(TABLE_CREATE_MAIL_RECIPIENT);
        db.execSQL(TABLE_CREATE_MAIL_ATTACHMENT);

        upgradeFrom1to2(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing to do when the stored version already equals the current one.
        if (oldVersion == DATABASE_VERSION) {
            return;
        }

        // Only the 1-to-2 step exists; any other version pair is left unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            upgradeFrom1to2(db);
        }
    }

    /**
     * Replaces the whole folder table with the given collection in one transaction. Only the
     * folder name is encrypted; ids, type, flags and counts are stored plain.
     */
    public void setMailFolders(MailboxFolderCollection folders) throws GeneralSecurityException {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete(TABLE_NAME_MAIL_FOLDER, null, null);

            for (MailboxFolder mf : folders) {
                ContentValues values = new ContentValues();
                values.put(FIELD_ID, mf.getId());
                values.put(FIELD_PARENT_ID, mf.getParentId());
                values.put(FIELD_NAME, AESHelper.encryptString(passphrase, mf.getName()));
                values.put(FIELD_TYPE, mf.getType());
                values.put(FIELD_IS_EXTERNAL, mf.isExternal() ? 1 : 0);
                values.put(FIELD_TOTAL_COUNT, mf.getTotalCount());
                values.put(FIELD_UNREAD_COUNT, mf.getUnreadCount());

                db.insertOrThrow(TABLE_NAME_MAIL_FOLDER, null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * With clearOldEntries, each parent folder's old rows are deleted the first time a message
     * from that folder appears, and never again in the same call. For messages in folders A, A, B,
     * the old rows of A are deleted once before the first A insert, so the second A insert is
     * kept, and B is cleared before its own insert. Messages with an empty parent id never trigger
     * a delete, and folders with no message in the collection keep their old rows.
     */
    public void addMailMessages(MailboxMessageCollection mmc, boolean clearOldEntries) throws GeneralSecurityException {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            List<String> clearedFoldersList = null;
            if (clearOldEntries) {
                clearedFoldersList = new ArrayList<>();
            }

            for (MailboxMessage mm : mmc) {
                String parentId = mm.getParentFolderId();

                if (clearOldEntries && !TextUtils.isEmpty(parentId) && !clearedFoldersList.contains(parentId)) {
                    db.delete(TABLE_NAME_MAIL, FIELD_PARENT_ID + " = ?", new String[] { parentId });
                    clearedFoldersList.add(parentId);
                }

                // Plain insert with no key on the mails table, so without clearing, the same
                // message id can be stored more than once.
                ContentValues values = new ContentValues();
                values.put(FIELD_ID, mm.getId());
                values.put(FIELD_PARENT_ID, mm.getParentFolderId());
                values.put(FIELD_SUBJECT, AESHelper.encryptString(passphrase, mm.getSubject()));
                values.put(FIELD_FROM, AESHelper.encryptString(passphrase, mm.getFrom()));
                values.put(FIELD_TO, AESHelper.encryptString(passphrase, mm.getTo()));
                values.put(FIELD_SOURCE_TYPE, mm.getSourceType());
                values.put(FIELD_READ, mm.isRead() ? 1 : 0);
                values.put(FIELD_IMPORTANT, mm.isImportant() ? 1 : 0);
                values.put(FIELD_HAS_ATTACHMENTS, mm.isHasAttachments() ? 1 : 0);
                values.put(FIELD_CREATED_AT, mm.getCreatedAt());

                db.insertOrThrow(TABLE_NAME_MAIL, null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces one full message. Deleting the content row by id also removes its recipient and
     * attachment rows through the cascade, so the inserts below start from a clean set.
     */
    public void addMailMessageData(MailboxMessageData mm) throws GeneralSecurityException {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete(TABLE_NAME_MAIL_CONTENT, FIELD_ID + " = ?", new String[] { mm.getId() });

            ContentValues values = new ContentValues();
            values.put(FIELD_ID, mm.getId());
            values.put(FIELD_FROM, AESHelper.encryptString(passphrase, mm.getFrom()));
            values.put(FIELD_TO, AESHelper.encryptString(passphrase, mm.getTo()));
            values.put(FIELD_CC, AESHelper.encryptString(passphrase, mm.getCc()));
            values.put(FIELD_BCC, AESHelper.encryptString(passphrase, mm.getBcc()));
            values.put(FIELD_SUBJECT, AESHelper.encryptString(passphrase, mm.getSubject()));

            Body body = mm.getBody();

            // A null body leaves both body columns null; loadMailMessageData then passes null
            // decrypt results to BodyFactory.
            if (body != null) {
                values.put(FIELD_BODY, AESHelper.encryptString(passphrase, body.getHtml()));
                values.put(FIELD_BODY_PLAIN, AESHelper.encryptString(passphrase, body.getPlain()));
            }

            values.put(FIELD_IMPORTANT, mm.isImportant() ? 1 : 0);
            values.put(FIELD_CREATED_AT, mm.getCreatedAt());

            db.insertOrThrow(TABLE_NAME_MAIL_CONTENT, null, values);

            List<MessageRecipient> mrc = mm.getRecipients();

            for (MessageRecipient mr : mrc) {
                ContentValues cv = new ContentValues();
                cv.put(FIELD_MAIL_ID, mm.getId());
                cv.put(FIELD_ID, mr.getId());
                cv.put(FIELD_EMAIL, AESHelper.encryptString(passphrase, mr.getEmail()));
                cv.put(FIELD_EXTERNAL_METHOD, mr.getExternalMethod());
                cv.put(FIELD_EXTERNAL_PHONE, AESHelper.encryptString(passphrase, mr.getExternalPhone()));
                cv.put(FIELD_IS_EXTERNAL, mr.isExternal() ? 1 : 0);
                cv.put(FIELD_TYPE, mr.getCopyType());

                db.insertOrThrow(TABLE_NAME_MAIL_RECIPIENT, null, cv);
            }

            List<MessageAttachment> mac = mm.getAttachments();

            for (MessageAttachment ma : mac) {
                ContentValues cv = new ContentValues();
                cv.put(FIELD_MAIL_ID, mm.getId());
                cv.put(FIELD_ID, ma.getId());
                cv.put(FIELD_NAME, AESHelper.encryptString(passphrase, ma.getName()));
                cv.put(FIELD_SIZE, ma.getSize());
                // An attachment is flagged inline by its runtime class, and
                // loadAttachmentFromCursor uses the same flag to rebuild an ExtMessageAttachment.
                cv.put(FIELD_IS_INLINE, ma instanceof ExtMessageAttachment ? 1 : 0);

                db.insertOrThrow(TABLE_NAME_MAIL_ATTACHMENT, null, cv);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Shared storage objects are skipped and never cached. Clearing works as in addMailMessages,
     * keyed by numeric parent id; a parent id of 0 is never cleared, so the top-level rows at 0
     * accumulate unless removed by other means.
     */
    public void addFiles(StorageObjectCollection foc, boolean clearOldEntries) throws GeneralSecurityException {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            List<Integer> clearedFoldersList = null;
            if (clearOldEntries) {
                clearedFoldersList = new ArrayList<>();
            }

            for (StorageObject fo : foc) {
                if (fo.isShared()) {
                    continue;
                }

                int parentId = fo.getParentId();

                if (clearOldEntries && parentId != 0 && !clearedFoldersList.contains(parentId)) {
                    db.delete(TABLE_NAME_FILES, FIELD_PARENT_ID + " = ?", new String[] { String.valueOf(parentId) });
                    clearedFoldersList.add(parentId);
                }

                ContentValues values = new ContentValues();
                values.put(FIELD_ID, fo.getInfo().getId());
                values.put(FIELD_IS_DIR, fo.getInfo().isDir());
                values.put(FIELD_MIME_TYPE, AESHelper.encryptString(passphrase, fo.getInfo().getMimeType()));
                // Owner is always stored as null.
                values.put(FIELD_OWNER, (String) null);
                values.put(FIELD_PARENT_ID, fo.getParentId());
                values.put(FIELD_SHORT_SIZE, AESHelper.encryptString(passphrase, fo.getInfo().getShortSize()));
                values.put(FIELD_SIZE, fo.getInfo().getSize());
                values.put(FIELD_TITLE, AESHelper.encryptString(passphrase, fo.getInfo().getTitle()));
                values.put(FIELD_UPDATED_AT, fo.getInfo().getUpdatedAt());

                db.insertOrThrow(TABLE_NAME_FILES, null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Shared objects are ignored, matching addFiles. Only the descriptive columns change; id,
     * parent and directory flag stay as they are, and an id with no row updates nothing.
     */
    public void updateFile(StorageObject fo) throws GeneralSecurityException {
        if (fo.isShared()) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(FIELD_MIME_TYPE, AESHelper.encryptString(passphrase, fo.getInfo().getMimeType()));
            values.put(FIELD_SHORT_SIZE, AESHelper.encryptString(passphrase, fo.getInfo().getShortSize()));
            values.put(FIELD_SIZE, fo.getInfo().getSize());
            values.put(FIELD_TITLE, AESHelper.encryptString(passphrase, fo.getInfo().getTitle()));
            values.put(FIELD_UPDATED_AT, fo.getInfo().getUpdatedAt());

            db.update(TABLE_NAME_FILES, values, FIELD_ID + " = ?", new String[] { String.valueOf(fo.getInfo().getId()) });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns every id on the autodownload list, in the order SQLite yields them.
     */
    public List<Long> getFileAutodownloadList() {
        List<Long> lst = new ArrayList<>();

        Cursor c = this.getWritableDatabase().query(
                TABLE_NAME_FILES_AUTODOWNLOAD,
                new String[] { FIELD_ID },
                null,
                null,
                null,
                null,
                null
        );
        try {
            while (c.moveToNext()) {
                lst.add(c.getLong(0));
            }
        }
        finally {
            c.close();
        }

        return lst;
    }

    /**
     * fids must hold at least one id, because makeInPlaceholders cannot build an empty list. Each
     * id becomes one bound "?" argument, so three ids give "id in (?,?,?)".
     */
    public void deleteFilesFromAutodownloadList(long[] fids) throws GeneralSecurityException {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            String[] fidsArgs = new String[fids.length];

            for (int i = 0; i < fids.length; i++) {
                fidsArgs[i] = String.valueOf(fids[i]);
            }

            db.delete(TABLE_NAME_FILES_AUTODOWNLOAD, FIELD_ID + " in (" + makeInPlaceholders(fids.length) + ")", fidsArgs);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Ids already on the list are skipped by CONFLICT_IGNORE against the primary key, so repeated
     * calls are harmless.
     */
    public void addFilesToAutodownloadList(long[] fids) throws GeneralSecurityException {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            for (long fid : fids) {
                ContentValues values = new ContentValues();
                values.put(FIELD_ID, fid);

                db.insertWithOnConflict(TABLE_NAME_FILES_AUTODOWNLOAD, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds every cached folder, decrypting only the name; the column order in the projection
     * matches the index reads below.
     */
    public MailboxFolderCollection loadMailFolders() throws GeneralSecurityException {
        MailboxFolderCollection mfc;
        Cursor c = this.getWritableDatabase().query(
                TABLE_NAME_MAIL_FOLDER,
                new String[]{FIELD_ID, FIELD_PARENT_ID, FIELD_NAME, FIELD_TYPE, FIELD_IS_EXTERNAL, FIELD_TOTAL_COUNT, FIELD_UNREAD_COUNT},
                null,
                null,
                null,
                null,
                null
        );
        try {
            mfc = new MailboxFolderCollection();

            while (c.moveToNext()) {
                MailboxFolder mf = new MailboxFolder();
                mf.setId(c.getString(0));
                mf.setParentId(c.getString(1));
                mf.setName(AESHelper.decryptString(passphrase, c.getBlob(2)));
                mf.setType(c.getInt(3));
                mf.setExternal(c.getInt(4) != 0);
                mf.setTotalCount(c.getInt(5));
                mf.setUnreadCount(c.getInt(6));

                mfc.add(mf);
            }
        }
        finally {
            c.close();
        }

        return mfc;
    }

    /**
     * Loads every cached message summary from all folders; the caller filters by parent folder if
     * needed.
     */
    public MailboxMessageCollection loadMailMessages() throws GeneralSecurityException {
        MailboxMessageCollection mmc;
        Cursor c = this.getWritableDatabase().query(
                TABLE_NAME_MAIL,
                new String[] {
                        FIELD_ID,
                        FIELD_PARENT_ID,
                        FIELD_SUBJECT,
                        FIELD_FROM,
                        FIELD_TO,
                        FIELD_READ,
                        FIELD_IMPORTANT,
                        FIELD_SOURCE_TYPE,
                        FIELD_CREATED_AT,
                        FIELD_HAS_ATTACHMENTS,
                },
                null,
                null,
                null,
                null,
                null
        );
        try {
            mmc = new MailboxMessageCollection();

            while (c.moveToNext()) {
                MailboxMessage mm = new MailboxMessage();
                mm.setId(c.getString(0));
                mm.setParentFolderId(c.getString(1));
                mm.setSubject(AESHelper.decryptString(passphrase, c.getBlob(2)));
                mm.setFrom(AESHelper.decryptString(passphrase, c.getBlob(3)));
                mm.setTo(AESHelper.decryptString(passphrase, c.getBlob(4)));
                mm.setRead(c.getInt(5) != 0);
                mm.setImportant(c.getInt(6) != 0);
                mm.setSourceType(c.getString(7));
                mm.setCreatedAt(c.getInt(8));
                mm.setHasAttachments(c.getInt(9) != 0);

                mmc.add(mm);
            }
        }
        finally {
            c.close();
        }

        return mmc;
    }

    /**
     * Directories come first, then rows sorted by parent id, through a left join with the
     * autodownload table. Column 9 is the autodownload id for files on the list. The owner column
     * is selected but not read.
     */
    public StorageObjectCollection loadFiles() throws GeneralSecurityException {
        StorageObjectCollection foc;
        Cursor c = this.getWritableDatabase().rawQuery(
                "SELECT A.id, A.is_dir, A.mime_type, A.owner, A.parent_id, A.short_size, A.size, A.title, A.updated_at, B.id" +
                    " FROM " + TABLE_NAME_FILES + " A LEFT OUTER JOIN " + TABLE_NAME_FILES_AUTODOWNLOAD + " B ON A.id = " + " B.id" +
                    " ORDER BY A.is_dir DESC, A.parent_id ASC",
                null
        );
        try {
            foc = new StorageObjectCollection();

            while (c.moveToNext()) {
                StorageObject fo = new StorageObject();
                StorageObjectInfo info = new StorageObjectInfo();
                info.setId(c.getLong(0));
                info.setDir(c.getInt(1) != 0);
                info.setMimeType(AESHelper.decryptString(passphrase, c.getBlob(2)));

                fo.setParentId(c.getInt(4));
                info.setShortSize(AESHelper.decryptString(passphrase, c.getBlob(5)));
                info.setSize(c.getInt(6));
                info.setTitle(AESHelper.decryptString(passphrase, c.getBlob(7)));
                info.setUpdatedAt(c.getLong(8));

                fo.setInfo(info);

                // Cached objects are never shared, since addFiles and updateFile skip shared ones,
                // so the share fields get fixed empty values.
                fo.setShareId(Integer.MIN_VALUE);
                fo.setSharedWith(new String[] {});
                fo.setSharedIds(new int[] {});

                // Directories are never marked offline, even if their id is on the autodownload
                // list.
                fo.setOffline(!info.isDir() && c.getLong(9) != 0);

                foc.add(fo);
            }
        }
        finally {
            c.close();
        }

        return foc;
    }

    /**
     * Builds count comma-separated placeholders, e.g. 3 gives "?,?,?" with capacity 3*2-1 = 5.
     * count must be at least 1, since 0 gives a negative capacity and the StringBuilder
     * constructor throws.
     */
    private String makeInPlaceholders(int count) {
        StringBuilder placeholdersBuilder = new StringBuilder(count * 2 - 1);
        placeholdersBuilder.append("?");

        for (int i = 1; i < count; i++) {
            placeholdersBuilder.append(",?");
        }

        return placeholdersBuilder.toString();
    }

    /**
     * Returns the ids from the collection that already have a full-content row, which tells the
     * caller which messages are downloaded. An empty collection skips the query, which also keeps
     * makeInPlaceholders from getting zero.
     */
    public List<String> getDownloadedMessageIDs(MailboxMessageCollection mmc) {
        String[] mmc_ids = new String[mmc.size()];

        for (int i = 0; i < mmc.size(); i++) {
            mmc_ids[i] = mmc.get(i).getId();
        }

        List<String> dl = new ArrayList<>();

        if (mmc_ids.length > 0) {
            Cursor c = this.getWritableDatabase().query(
                    TABLE_NAME_MAIL_CONTENT,
                    new String[]{FIELD_ID},
                    FIELD_ID + " in (" + makeInPlaceholders(mmc_ids.length) + ")",
                    mmc_ids,
                    null,
                    null,
                    null
            );

            try {
                while (c.moveToNext()) {
                    dl.add(c.getString(0));
                }
            }
            finally {
                c.close();
            }
        }

        return dl;
    }

    /**
     * Expects the cursor columns in the order id, name, size, is_inline, as both attachment
     * queries project them.
     */
    private MessageAttachment loadAttachmentFromCursor(Cursor c) throws GeneralSecurityException {
        MessageAttachment ma;

        if (c.getInt(3) != 0) {
            ma = new ExtMessageAttachment();
        } else {
            ma = new MessageAttachment();
        }

        ma.setId(c.getInt(0));
        ma.setName(AESHelper.decryptString(passphrase, c.getBlob(1)));
        ma.setSize(c.getInt(2));

        return ma;
    }

    /**
     * Collects the attachments of all given messages into one flat list. The rows carry no mail
     * id, so the caller cannot tell which message each attachment came from. An empty collection
     * returns an empty list without querying.
     */
    public List<MessageAttachment> loadMailAttachments(MailboxMessageCollection mmc) throws GeneralSecurityException {
        String[] mmc_ids = new String[mmc.size()];

        for (int i = 0; i < mmc.size(); i++) {
            mmc_ids[i] = mmc.get(i).getId();
        }

        List<MessageAttachment> mal = new ArrayList<>();

        if (mmc_ids.length > 0) {
            Cursor c = this.getWritableDatabase().query(
                    TABLE_NAME_MAIL_ATTACHMENT,
                    new String[]{FIELD_ID, FIELD_NAME, FIELD_SIZE, FIELD_IS_INLINE},
                    FIELD_MAIL_ID + " in (" + makeInPlaceholders(mmc_ids.length) + ")",
                    mmc_ids,
                    null,
                    null,
                    null
            );

            try {
                while (c.moveToNext()) {
                    mal.add(loadAttachmentFromCursor(c));
                }
            }
            finally {
                c.close();
            }
        }

        return mal;
    }

    /**
     * Returns null when no full-content row exists for mailId. Otherwise it fills the message from
     * the content row, then runs two more queries for its recipients and attachments. Both nested
     * cursors are closed before the outer one.
     */
    public MailboxMessageData loadMailMessageData(String mailId) throws GeneralSecurityException, BigMessageException {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.query(
                TABLE_NAME_MAIL_CONTENT,
                new String[]{
                    FIELD_ID,
                    FIELD_FROM,
                    FIELD_TO,
                    FIELD_CC,
                    FIELD_BCC,
                    FIELD_SUBJECT,
                    FIELD_BODY,
                    FIELD_BODY_PLAIN,
                    FIELD_IMPORTANT,
                    FIELD_CREATED_AT,
                    FIELD_SOURCE_TYPE
                },
                FIELD_ID + " = ?",
                new String[]{mailId},
                null,
                null,
                null
        );

        try {
            if (c.moveToNext()) {
                MailboxMessageData mm = new MailboxMessageData();

                mm.setId(c.getString(0));
                mm.setFrom(AESHelper.decryptString(passphrase, c.getBlob(1)));
                mm.setTo(AESHelper.decryptString(passphrase, c.getBlob(2)));
                mm.setCc(AESHelper.decryptString(passphrase, c.getBlob(3)));
                mm.setBcc(AESHelper.decryptString(passphrase, c.getBlob(4)));
                mm.setSubject(AESHelper.decryptString(passphrase, c.getBlob(5)));
                // The decrypted HTML and plain text go through BodyFactory, and only the first
                // element of its result is kept as the body.
                mm.setBody(BodyFactory.getBodyWithAttachments(AESHelper.decryptString(passphrase, c.getBlob(6)), AESHelper.decryptString(passphrase, c.getBlob(7))).first);
                mm.setImportant(c.getInt(8) != 0);
                mm.setCreatedAt(c.getInt(9));

                Cursor cr = db.query(
                        TABLE_NAME_MAIL_RECIPIENT,
                        new String[]{FIELD_ID, FIELD_EMAIL, FIELD_EXTERNAL_PHONE, FIELD_EXTERNAL_METHOD, FIELD_IS_EXTERNAL, FIELD_TYPE},
                        FIELD_MAIL_ID + " = ?",
                        new String[]{mailId},
                        null,
                        null,
                        null
                );

                try {
                    List<MessageRecipient> mrc = new ArrayList<>();

                    while (cr.moveToNext()) {
                        MessageRecipient mr = new MessageRecipient();
                        mr.setId(cr.getInt(0));
                        mr.setEmail(AESHelper.decryptString(passphrase, cr.getBlob(1)));
                        mr.setExternalPhone(AESHelper.decryptString(passphrase, cr.getBlob(2)));
                        mr.setExternalMethod(cr.getInt(3));
                        mr.setExternal(cr.getInt(4) != 0);
                        // The type column is declared TEXT, but the value is written from
                        // getCopyType and read back here as an int.
                        mr.setCopyType(cr.getInt(5));

                        mrc.add(mr);
                    }

                    mm.setRecipients(mrc);
                } finally {
                    cr.close();
                }

                cr = db.query(
                        TABLE_NAME_MAIL_ATTACHMENT,
                        new String[]{FIELD_ID, FIELD_NAME, FIELD_SIZE, FIELD_IS_INLINE},
                        FIELD_MAIL_ID + " = ?",
                        new String[]{mailId},
                        null,
                        null,
                        null
                );

                try {
                    List<MessageAttachment> mac = new ArrayList<>();

                    while (cr.moveToNext()) {
                        mac.add(loadAttachmentFromCursor(cr));
                    }

                    mm.setAttachments(mac);
                } finally {
                    cr.close();
                }

                return mm;
            }
        }
        finally {
            c.close();
        }

        return null;
    }
}
