/*
 * Supplies a concrete key setup for KeyPairGenerator: a 2048-bit ELGAMAL key with fixed preference
 * lists of hash, compression and cipher algorithms. The base constructor fills these fields
 * through the initialize overrides. generate then hands them all to PGPKeyPair.generateKeyPair
 * along with the user id, password and expiry.
 */
package com.jaldevan.secure.email.encryption;

import com.elralin.pgp.CompressionAlgorithm;
import com.elralin.pgp.CypherAlgorithm;
import com.elralin.pgp.HashAlgorithm;
import com.elralin.pgp.KeyAlgorithm;
import com.elralin.pgp.PGPException;
import com.elralin.pgp.PGPKeyPair;

public class DsaElgamalGenerator extends KeyPairGenerator {
    @Override
    public PGPKeyPair generate(String userId, String password, long expirationDays) throws PGPException {
        return PGPKeyPair.generateKeyPair(keySize, userId, keyAlgorithm, password,
                compressionAlgorithms, hashAlgorithms, cypherAlgorithms, expirationDays);
    }

    @Override
    protected void initializeKeySize() {
        keySize = 2048;
    }

    @Override
    protected void initializeKeyAlgorithm() {
        keyAlgorithm = KeyAlgorithm.ELGAMAL;
    }

    @Override
    protected void initializeHashAlgorithms() {
        // The arrays are passed as given, so this order is the order in which the library receives
        // the preferences.
        hashAlgorithms = new HashAlgorithm[] { HashAlgorithm.SHA1, HashAlgorithm.SHA256,
                HashAlgorithm.SHA384, HashAlgorithm.SHA512, HashAlgorithm.MD5 };
    }

    @Override
    protected void initializeCompressionAlgorithms() {
        compressionAlgorithms = new CompressionAlgorithm[] { CompressionAlgorithm.ZIP, CompressionAlgorithm.ZLIB,
                CompressionAlgorithm.UNCOMPRESSED };
    }

    @Override
    protected void initializeCypherAlgorithms() {
        cypherAlgorithms = new CypherAlgorithm[] { CypherAlgorithm.CAST5, CypherAlgorithm.AES_128,
                CypherAlgorithm.AES_192, CypherAlgorithm.AES_256, CypherAlgorithm.TWOFISH };
    }
}
