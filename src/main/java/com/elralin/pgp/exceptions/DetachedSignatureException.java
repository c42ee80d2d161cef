package com.elralin.pgp.exceptions;

import com.elralin.pgp.PGPException;

/**
 * Detached signature was provided for a clear signed message 
 */
public class DetachedSignatureException extends PGPException {

	private static final long serialVersionUID = -4230922249681682790L;

	public DetachedSignatureException(String message) {
		super(message);
	}
	 
	 public DetachedSignatureException(String message, Exception nestedException) {
	    	super(message, nestedException);
	 }

}
