/*
 * A PGPException subtype for input that is not PGP data, built from a message and optionally an
 * underlying exception.
 */
package com.elralin.pgp.exceptions;

import com.elralin.pgp.PGPException;

/**
 * Input file does not contain valid PGP data
 */
public class NonPGPDataException extends PGPException {

	private static final long serialVersionUID = -4989400714535054834L;

	public NonPGPDataException(String message) {
		super(message);
	}
	 
	 /**
	  * Forwards the nested exception to PGPException so it travels with the message.
	  */
	 public NonPGPDataException(String message, Exception nestedException) {
	    	super(message, nestedException);
	 }

}
