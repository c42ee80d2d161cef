/*
 * A serializable value holder for one entry of inspected content: a file name, a modification date
 * and a directory flag. Its setters are package-private, so only code in this package can change
 * an item after it is built.
 */
package com.elralin.pgp.inspect;

import java.io.Serializable;
import java.util.Date;

public class ContentItem implements Serializable {
	
	private static final long serialVersionUID = 590263891205390633L;
	private String fileName;
	private Date modificationDate;
	private boolean directory;

	/**
	 * The two-argument form sets directory to false, so the entry counts as a regular file.
	 */
	ContentItem(String fileName, Date modificationDate) {
		this(fileName, modificationDate, false);
	}

	ContentItem(String fileName, Date modificationDate, boolean directory) {
		this.fileName = fileName;
		this.modificationDate = modificationDate;
		this.directory = directory;
	}
	
	void setFileName(String value) {
		fileName = value;
	}

	public String getFileName() {
		return fileName;
	}
	
	void setModificationDate(Date value)
	{
		modificationDate = value;
	}

	public Date getModificationDate() {
		return modificationDate;
	}
	
	void setDirectory(boolean value)
	{
		directory = value;
	}

	public boolean isDirectory() {
		return directory;
	}
}
