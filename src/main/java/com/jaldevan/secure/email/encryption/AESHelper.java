/*
 * Encrypts and decrypts bytes, strings and streams with AES in CBC mode with PKCS5 padding, keyed
 * by the SHA-256 digest of a passphrase. Each encryption draws a fresh random 16-byte IV and
 * writes it in front of the ciphertext, so the same input encrypts differently each time.
 * Decryption reads those first 16 bytes back as the IV. The byte-array and stream forms share this
 * layout, so output of one can be read by the other.
 */
package com.jaldevan.secure.email.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {
    private static final int KEY_SIZE = 32;
    private static final int IV_SIZE = 16;

    /**
     * Hashing turns a passphrase of any length into a 32-byte key, which selects AES-256.
     */
    private static Cipher createCipher(int mode, byte[] passphrase, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // The AES key is the SHA-256 digest of the passphrase
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();
        byte[] key = md.digest(passphrase);
        if(key.length != KEY_SIZE) {
            key = Arrays.copyOf(passphrase, KEY_SIZE);
        }

        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public static byte[] encrypt(byte[] passphrase, byte[] cleartext) throws GeneralSecurityException {
        byte[] initVector = new byte[IV_SIZE];
        new SecureRandom().nextBytes(initVector);

        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, passphrase, initVector);
        // PKCS5 padding adds 1 to 16 bytes: a 5-byte input gives 16 bytes of ciphertext (32 with
        // the IV), and a 16-byte input gives 32 (48 with the IV).
        byte[] ciphertext = cipher.doFinal(cleartext);

        if(ciphertext != null) {
            // The IV is prepended to the ciphertext
            byte[] result = new byte[initVector.length + ciphertext.length];
            System.arraycopy(initVector, 0, result, 0, initVector.length);
            System.arraycopy(ciphertext, 0, result, initVector.length, ciphertext.length);
            return result;
        }
        else {
            return null;
        }
    }

    /**
     * Converts with the platform default charset; decryptString decodes the same way, so both ends
     * need matching defaults.
     */
    public static byte[] encryptString(byte[] passphrase, String cleartext) throws GeneralSecurityException {
        return encrypt(passphrase, cleartext.getBytes());
    }

    public static byte[] decrypt(byte[] passphrase, byte[] ciphertext) throws GeneralSecurityException {
        // Input of IV_SIZE bytes or fewer cannot hold an IV plus ciphertext, so it returns null
        // instead of throwing.
        if(ciphertext != null && ciphertext.length > IV_SIZE) {
            byte[] initVector = Arrays.copyOf(ciphertext, IV_SIZE);
            byte[] encrypted = Arrays.copyOfRange(ciphertext, IV_SIZE, ciphertext.length);

            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, passphrase, initVector);
            return cipher.doFinal(encrypted);
        }
        else {
            return null;
        }
    }

    public static String decryptString(byte[] passphrase, byte[] ciphertext) throws GeneralSecurityException {
        byte[] array = decrypt(passphrase, ciphertext);
        if(array != null) {
            return new String(array);
        }
        else {
            return null;
        }
    }

    /**
     * The IV goes to the raw output before the cipher stream wraps it; the caller must close the
     * returned stream so the final padded block is written.
     */
    public static CipherOutputStream openEncryptionStream(byte[] passphrase, OutputStream output) throws GeneralSecurityException, IOException {
        byte[] initVector = new byte[IV_SIZE];
        new SecureRandom().nextBytes(initVector);

        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, passphrase, initVector);
        if(cipher != null) {
            output.write(initVector);
            return new CipherOutputStream(output, cipher);
        }
        else {
            return null;
        }
    }

    public static CipherInputStream openDecryptionStream(byte[] passphrase, InputStream input) throws GeneralSecurityException, IOException {
        byte[] initVector = new byte[IV_SIZE];
        int readed = 0;
        int count;
        // read may return fewer bytes than asked for, so this loops until all 16 IV bytes arrive
        // or read returns -1 or 0.
        while (readed < IV_SIZE && (count = input.read(initVector, readed, IV_SIZE - readed)) > 0) {
            readed += count;
        }
        // A stream shorter than the IV yields null, with the partly read bytes already consumed
        // from input.
        if(readed < IV_SIZE) {
            return null;
        }

        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, passphrase, initVector);
        if(cipher != null) {
            return new CipherInputStream(input, cipher);
        }
        else {
            return null;
        }
    }
}
