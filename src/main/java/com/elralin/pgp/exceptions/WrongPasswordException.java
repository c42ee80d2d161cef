/*
 * A PGPException subtype for a wrong password, letting callers catch that case apart from other
 * failures and keep a cause.
 */
package com.elralin.pgp.exceptions;

import com.elralin.pgp.PGPException;

/**
 * Wrong password passed to open encrypted file
 */
public class WrongPasswordException extends PGPException {

	private static final long serialVersionUID = 6436097197694402592L;

	public WrongPasswordException(String message) {
		super(message);
	}
	 
	 /**
	  * Both the message and the nested exception are passed unchanged to PGPException.
	  */
	 public WrongPasswordException(String message, Exception nestedException) {
	    	super(message, nestedException);
	 }

}
