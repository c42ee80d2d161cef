/*
 * A distinct PGPException subtype for symmetric (password-based) encryption, so callers can catch
 * it apart from other failures.
 */
package com.elralin.pgp.exceptions;

import com.elralin.pgp.PGPException;

/**
 * Input file is symmeticaly encrypted  
 */
public class FileIsPBEEncryptedException extends PGPException {

	private static final long serialVersionUID = 6762754694787728462L;

	public FileIsPBEEncryptedException(String message) {
		super(message);
	}
	 
	 /**
	  * The second constructor also passes an underlying exception to PGPException together with
	  * the message.
	  */
	 public FileIsPBEEncryptedException(String message, Exception nestedException) {
	    	super(message, nestedException);
	 }

}
