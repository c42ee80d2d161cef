/*
 * Wraps the PGP library's encryption for files, streams and strings, taking recipient keys as file
 * names, key streams, key text or a KeyStore. The string forms encrypt an in-memory byte stream
 * and return the output decoded as text with the platform default charset.
 */
package com.jaldevan.secure.email.encryption;

import com.elralin.pgp.KeyStore;
import com.elralin.pgp.PGPException;
import com.elralin.pgp.PGPLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Encryptor {
    private PGPLib pgpLib;

    public Encryptor() {
        pgpLib = new PGPLib();
    }

    public void encryptFile(String fileName, String outputFile, String... keysFileName) throws
            PGPException, IOException {
        pgpLib.encryptFile(fileName, keysFileName, outputFile, true, true);
    }

    public void encryptFileWithKeyContent(String fileName, String outputFile, String keyContent) throws
            PGPException, IOException {
        encryptFile(fileName, outputFile, new ByteArrayInputStream(keyContent.getBytes()));
    }

    public void encryptFile(String fileName, String outputFile, InputStream keyStream)
            throws PGPException, IOException {
        pgpLib.encryptFile(fileName, keyStream, outputFile, true, true);
    }

    /**
     * Output path equals the input file name, so the file is written to its own path and that name
     * is returned; every user id in the store is a recipient.
     */
    public String encryptFile(String fileName, KeyStore keyStore) throws PGPException, IOException {
        pgpLib.encryptFile(fileName, keyStore, keyStore.getUserIds(), fileName, true, true);
        return fileName;
    }
    public void encryptStream(InputStream in, long sourceLength, String filename, OutputStream out,
                              String publicKeyId) throws PGPException, IOException {
        pgpLib.encryptStream(in, filename, sourceLength, publicKeyId, out, true, true);
    }

    public void encryptStream(InputStream in, String publicKeyId, InputStream keyInput, OutputStream out)
            throws PGPException, IOException {
        pgpLib.encryptStream(in, publicKeyId, keyInput, out, true, true);
    }

    public String encryptString(String text, String keyId, String key) throws PGPException, IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes());
        ByteArrayInputStream publicStream = new ByteArrayInputStream(key.getBytes());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encryptStream(in, keyId, publicStream, out);
        return out.toString();
    }

    /**
     * Layers the encryption: each key encrypts the output of the previous one under the same
     * keyId, so keys {k1, k2} give k2 over k1 over the text, and no keys returns the text
     * unchanged. A call with exactly one key resolves to the fixed-arity overload above.
     */
    public String encryptString(String text, String keyId, String... keys) throws PGPException, IOException {
        String result = text;
        for(String key : keys) {
            result = encryptString(result, keyId, key);
        }
        return result;
    }
}
