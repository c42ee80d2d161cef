/*
 * Base class for key pair generators: the constructor calls the five initialize hooks in a fixed
 * order to fill the protected settings, and generate uses those settings to build a PGPKeyPair.
 */
package com.jaldevan.secure.email.encryption;

import com.elralin.pgp.CompressionAlgorithm;
import com.elralin.pgp.CypherAlgorithm;
import com.elralin.pgp.HashAlgorithm;
import com.elralin.pgp.KeyAlgorithm;
import com.elralin.pgp.PGPException;
import com.elralin.pgp.PGPKeyPair;

public abstract class KeyPairGenerator {
    protected int keySize;
    protected KeyAlgorithm keyAlgorithm;
    protected HashAlgorithm[] hashAlgorithms;
    protected CompressionAlgorithm[] compressionAlgorithms;
    protected CypherAlgorithm[] cypherAlgorithms;

    /**
     * These hooks run before any subclass constructor body or field initializer, so overrides must
     * set only these inherited fields and must not read subclass fields.
     */
    public KeyPairGenerator() {
        initializeKeySize();
        initializeKeyAlgorithm();
        initializeHashAlgorithms();
        initializeCompressionAlgorithms();
        initializeCypherAlgorithms();
    }

    public abstract PGPKeyPair generate(String userId, String password, long expirationDays) throws PGPException;
    protected abstract void initializeKeySize();
    protected abstract void initializeKeyAlgorithm();
    protected abstract void initializeHashAlgorithms();
    protected abstract void initializeCompressionAlgorithms();
    protected abstract void initializeCypherAlgorithms();
}
