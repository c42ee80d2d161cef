/*
 * A PGPException subtype for a missing public key; callers can catch it apart from other failures
 * and wrap a cause.
 */
package com.elralin.pgp.exceptions;

import com.elralin.pgp.PGPException;

/**
 * No Public Key Found for a recipient
 */
public class NoPublicKeyFoundException  extends PGPException {

	private static final long serialVersionUID = -4979530887461581921L;

	public NoPublicKeyFoundException(String message) {
		super(message);
	}
	 
	 /**
	  * Passes the message and nested exception unchanged to PGPException.
	  */
	 public NoPublicKeyFoundException(String message, Exception nestedException) {
	    	super(message, nestedException);
	 }

}
