package com.elralin.pgp;

import java.util.List;

/**
 * Information about the file being encrypted/decrypted/signed/verified
 * 
 */
public class PGPFileInformation {

	public static final int SIGNED = 1;
	public static final int ENCRYPTED = 2;
	public static final int SIGNED_AND_ENCRYPTED = 3;

	private int action;
	private List files;

	/**
	 * Gets the action: SIGNED, ENCRYPTED or SIGNED_AND_ENCRYPTED
	 * 
	 */
	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	/**
	 * Gets the file names
	 * 
	 */
	public List getFiles() {
		return files;
	}

	public void setFiles(List files) {
		this.files = files;
	}
}
