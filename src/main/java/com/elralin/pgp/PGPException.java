package com.elralin.pgp;

/**
 * PGP error. For detailed error message check the getMessage function.
 * 
 */
public class PGPException extends org.spongycastle.openpgp.PGPException {

	private static final long serialVersionUID = -7698669548427089832L;

	public PGPException(String error) {
		super(error);
	}

	public PGPException(String error, Exception e) {
		super(error, e);
	}
}
