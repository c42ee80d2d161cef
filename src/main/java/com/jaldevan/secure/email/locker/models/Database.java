/*
 * Models a locker database. Only its category list is mapped to XML by Simple; name, file id and
 * file carry no annotation and so exist only at runtime. createEmptyDatabase builds a new instance
 * and runs checkCategories. checkCategories is the step that guarantees a wrapper exists before
 * getCategories reads through it.
 */
package com.jaldevan.secure.email.locker.models;

import com.jaldevan.secure.email.locker.models.categories.Category;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A password locker database: its categories are stored, its name, file id and file are not.
 */
@Root(name = MappingTags.Database.TAG_ROOT)
public class Database implements Serializable {

    /**
     * Optional, so a document without a categories element still loads; the initializer gives
     * every constructed instance a wrapper.
     */
    @Element(name = MappingTags.CategoriesWrapper.TAG_ROOT, required = false)
    private CategoriesWrapper categoriesWrapper = new CategoriesWrapper();

    private String name;

    private long fileId;

    private File file;

    public static Database createEmptyDatabase() {
        Database database = new Database();
        database.checkCategories();
        return database;
    }

    public List<Category> getCategories() {
        return categoriesWrapper.getCategories();
    }

    /**
     * Replaces a null wrapper with a new one before delegating to its check, so getCategories can
     * then read it without a null test.
     */
    public void checkCategories() {
        if (categoriesWrapper == null) {
            categoriesWrapper = new CategoriesWrapper();
        }
        categoriesWrapper.check();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
