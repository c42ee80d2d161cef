package com.elralin.pgp;

/**
 * Key Algorithm: RSA and El-Gamal(DH)
 * 
 */
public enum KeyAlgorithm {
	RSA, ELGAMAL
}
