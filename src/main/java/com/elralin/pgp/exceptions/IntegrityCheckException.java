package com.elralin.pgp.exceptions;

import com.elralin.pgp.PGPException;

/**
 * File did not pass the integrity check 
 */
public class IntegrityCheckException extends PGPException {

	private static final long serialVersionUID = 2934123828451758643L;

	public IntegrityCheckException(String message) {
		super(message);
	}
	 
}
