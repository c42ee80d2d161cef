/*
 * Names the symmetric cipher choices, one constant per algorithm.
 */
package com.elralin.pgp;

/**
 * Cypher algorithm
 * 
 */
public enum CypherAlgorithm {
	TRIPLE_DES, CAST5, BLOWFISH, AES_128, AES_192, AES_256, TWOFISH, DES, SAFER, IDEA
}
