package com.elralin.pgp;

/**
 * Key information helpers.
 */
public class KeyPairInformation {

	/** The low 32 bits of a key id as 8 uppercase hex digits. */
	public static String keyId2Hex(long keyId) {
		return String.format("%08X", keyId & 0xFFFFFFFFL);
	}
}
