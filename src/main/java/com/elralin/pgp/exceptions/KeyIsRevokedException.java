/*
 * A separate PGPException subtype for a revoked key; it takes a message and optionally the
 * exception that led to it.
 */
package com.elralin.pgp.exceptions;

import com.elralin.pgp.PGPException;

/**
 * The key is revoked
 */
public class KeyIsRevokedException extends PGPException {

	private static final long serialVersionUID = -5403405838368315892L;

	public KeyIsRevokedException(String message) {
		super(message);
	}
	 
	 /**
	  * Passes the nested exception on to PGPException together with the message.
	  */
	 public KeyIsRevokedException(String message, Exception nestedException) {
	    	super(message, nestedException);
	 }

}
