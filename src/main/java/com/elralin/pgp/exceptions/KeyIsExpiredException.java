/*
 * A PGPException subtype that lets callers handle an expired key on its own, with or without a
 * wrapped cause.
 */
package com.elralin.pgp.exceptions;

import com.elralin.pgp.PGPException;

/**
 * The key is expired
 */
public class KeyIsExpiredException extends PGPException {

	private static final long serialVersionUID = -4155092216675786068L;

	public KeyIsExpiredException(String message) {
		super(message);
	}
	 
	 /**
	  * Forwards both the message and the nested exception to PGPException.
	  */
	 public KeyIsExpiredException(String message, Exception nestedException) {
	    	super(message, nestedException);
	 }

}
