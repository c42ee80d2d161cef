/*
 * A PGPException subtype for a missing private key, carrying a message and optionally a wrapped
 * lower-level exception.
 */
package com.elralin.pgp.exceptions;

import com.elralin.pgp.PGPException;

/**
 * Recipient's private key was not found 
 */
public class NoPrivateKeyFoundException extends PGPException {
	 
	private static final long serialVersionUID = 2794256673127079299L;

	public NoPrivateKeyFoundException(String message) {
		super(message);
	}
	 
	 /**
	  * Both arguments go straight to the PGPException constructor, so the wrapped exception
	  * travels with the message.
	  */
	 public NoPrivateKeyFoundException(String message, Exception nestedException) {
	    	super(message, nestedException);
	 }
	 
}
