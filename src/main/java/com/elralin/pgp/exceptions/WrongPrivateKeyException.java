package com.elralin.pgp.exceptions;

import com.elralin.pgp.PGPException;

/**
 * Secret key required for file decryption was not found 
 */
public class WrongPrivateKeyException extends PGPException {

	private static final long serialVersionUID = 92099035468530110L;

	public WrongPrivateKeyException(String message) {
		super(message);
	}
	 
	 public WrongPrivateKeyException(String message, Exception nestedException) {
	    	super(message, nestedException);
	 }

}
