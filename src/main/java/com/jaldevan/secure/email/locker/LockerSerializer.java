/*
 * Converts locker databases to and from XML using one Simple XML Persister that writes a fixed XML
 * declaration. It can read and write files in a locker directory, or in-memory strings. File reads
 * tag the database with the file's name and the file itself. Buffer reads take a name and a remote
 * file id from the caller, and only this path runs the category check.
 */
package com.jaldevan.secure.email.locker;

import com.jaldevan.secure.email.locker.models.Database;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class LockerSerializer {

    private static final String FORMAT = "<?xml version=\"1.0\" encoding= \"UTF-8\" ?>";

    private Serializer serializer;

    public LockerSerializer() {
        this.serializer = new Persister(new Format(FORMAT));
    }

    /**
     * Returns each regular file directly inside the directory, without filtering by extension. A
     * missing or unlisted directory gives an empty list, because listFiles then returns null.
     */
    public List<File> getAvailableDatabases(String lockerPath) {
        List<File> dbFiles = new ArrayList<>();
        File directory = new File(lockerPath);
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if(file.isFile()){
                    dbFiles.add(file);
                }
            }
        }

        return dbFiles;
    }

    public Database readDatabase(File dbFile) throws Exception {
        Database db = serializer.read(Database.class, dbFile);
        db.setName(dbFile.getName());
        // writeDatabase writes back to the file set here.
        db.setFile(dbFile);
        return db;
    }

    public void writeDatabase(Database db) throws Exception {
        serializer.write(db, db.getFile());
    }

    public Database readDatabaseFromBuffer(String name, long fileId, String buffer) throws Exception {
        Database database = serializer.read(Database.class, buffer);
        database.setName(name);
        database.setFileId(fileId);
        // Adds any missing categories so a downloaded database always carries the full category
        // set.
        database.checkCategories();
        return database;
    }

    public String writeDatabaseToBuffer(Database database) throws Exception {
        StringWriter stringWriter = new StringWriter();
        serializer.write(database, stringWriter);
        return stringWriter.toString();
    }
}
