/*
 * Holds a small set of account flags and ids in a plain bean. Booleans start false and the longs
 * start 0 until their setters are called, and no parsing or validation happens here.
 */
package com.jaldevan.secure.email.confideskserverapi.models;

import com.jaldevan.secure.email.confideskserverapi.CObject;

public class Settings implements CObject{
	private boolean readonly;
    private boolean hasSms;

    private long rootFolder;
    private long defaultSignature;

	public boolean isReadonly() {
		return readonly;
	}
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

    public boolean isHasSms() {
        return hasSms;
    }

    public void setHasSms(boolean hasSms) {
        this.hasSms = hasSms;
    }

    public long getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(long rootFolder) {
        this.rootFolder = rootFolder;
    }

    public long getDefaultSignature() {
        return defaultSignature;
    }

    public void setDefaultSignature(long defaultSignature) {
        this.defaultSignature = defaultSignature;
    }
}
