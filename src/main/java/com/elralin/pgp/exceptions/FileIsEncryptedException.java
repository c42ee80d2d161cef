/*
 * A PGPException subtype that callers can catch on its own; it carries a message and, through the
 * second constructor, an underlying cause.
 */
package com.elralin.pgp.exceptions;

import com.elralin.pgp.PGPException;

/**
 * Input file is encrypted in some way
 */
public class FileIsEncryptedException extends PGPException {

	private static final long serialVersionUID = -7719881786646542875L;

	public FileIsEncryptedException(String message) {
		super(message);
	}
	 
	 /**
	  * Hands nestedException to the two-argument PGPException constructor along with the message.
	  */
	 public FileIsEncryptedException(String message, Exception nestedException) {
	    	super(message, nestedException);
	 }

}
