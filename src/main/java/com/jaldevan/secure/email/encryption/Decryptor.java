/*
 * Thin wrapper over the PGP library's decryption that takes the private key as a file path plus
 * its password. The stream form builds a fresh KeyStore on each call by importing that key file
 * and then decrypts with the same password, so the key file is read again for every stream.
 */
package com.jaldevan.secure.email.encryption;

import com.elralin.pgp.KeyStore;
import com.elralin.pgp.PGPException;
import com.elralin.pgp.PGPLib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Decryptor {
    private PGPLib pgpLib;

    public Decryptor() {
        pgpLib = new PGPLib();
    }

    public String decryptFile(String inputFile, String privateKeyFile, String password,
                              String outputFile) throws PGPException, IOException {
        return pgpLib.decryptFile(inputFile, privateKeyFile, password, outputFile);
    }

    public String decryptStream(InputStream in, String privateKeyFile, String password,
                                OutputStream out) throws IOException, PGPException {
        KeyStore keyStore = prepareKeyStore(privateKeyFile, password);
        return pgpLib.decryptStream(in, keyStore, password, out);
    }

    private KeyStore prepareKeyStore(String privateKeyFile, String password) throws PGPException, IOException {
        KeyStore keyStore = new KeyStore();
        keyStore.importPrivateKey(privateKeyFile, password);
        return keyStore;
    }
}
