/*
 * Names the hash algorithm choices, one constant per digest.
 */
package com.elralin.pgp;

/**
 * Hash algorithm
 * 
 */
public enum HashAlgorithm {
	SHA1, SHA256, SHA384, SHA512, SHA224, MD5, RIPEMD160, MD2
}
