/*
 * Holds the app-wide PGP key material in one eagerly created instance: the current key pair, the
 * paths of the public and private key files, and the private key password. Callers first load or
 * create keys through initialize, setupPrivateKey or generateKeyPair, then use getEncryptor and
 * getDecryptor. The decryptor wrapper reads the stored private key path and password on each call,
 * so changes made through setupPrivateKey or changePassword apply to the next decryption.
 */
package com.jaldevan.secure.email.encryption;

import android.os.Environment;

import com.elralin.pgp.PGPException;
import com.elralin.pgp.PGPKeyPair;
import com.elralin.pgp.exceptions.NoPrivateKeyFoundException;
import com.elralin.pgp.exceptions.NoPublicKeyFoundException;
import com.elralin.pgp.exceptions.WrongPrivateKeyException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EncryptionManager {
    public static final String PRIVATE_KEY_NAME_FORMAT = "%sPrvt.asc";
    public static final String PUBLIC_KEY_NAME_FORMAT = "%sPub.asc";
    /**
     * Filled as directory, File.separator, file name; directory "/keys" with name "user" gives
     * "/keys/userPub.asc".
     */
    private static String PUBLIC_KEY_PATH_FORMAT = "%s%s%sPub.asc";
    private static String PRIVATE_KEY_PATH_FORMAT = "%s%s%sPrvt.asc";
    public static final String DEFAULT_KEYS_DIR = ".JaldevanKeys";
    public static final String ENCRYPTED_FILE_EXTENSION = ".gpg";

    private static EncryptionManager instance = new EncryptionManager();
    private PGPKeyPair keyPair;
    private Encryptor encryptor;
    private DecryptorWrapper decryptorWrapper;
    private String publicKeyFilePath;
    private String privateKeyFilePath;
    private String password;

    private EncryptionManager() {
        encryptor = new Encryptor();
        decryptorWrapper = new DecryptorWrapper();
    }

    public static EncryptionManager getInstance() {
        return instance;
    }

    public void initialize(String publicKeyFilePath, String privateKeyFilePath,
                           String password) throws NoPublicKeyFoundException, WrongPrivateKeyException {
        this.publicKeyFilePath = publicKeyFilePath;
        this.privateKeyFilePath = privateKeyFilePath;
        this.keyPair = new PGPKeyPair(publicKeyFilePath, privateKeyFilePath);
        this.password = password;
    }

    /**
     * Loads from one file holding both keys and updates only privateKeyFilePath, so any public key
     * path set earlier stays as it was.
     */
    public void initialize(String keyPairFilePath, String password) throws NoPublicKeyFoundException, WrongPrivateKeyException, IOException, NoPrivateKeyFoundException {
        this.privateKeyFilePath = keyPairFilePath;
        this.keyPair = new PGPKeyPair(keyPairFilePath, password);
        this.password = password;
    }

    /**
     * Sets only what decryption needs; keyPair is left unchanged, so changePassword and the export
     * methods still need an earlier initialize or generateKeyPair.
     */
    public void setupPrivateKey(String privateKeyFilePath, String password) {
        this.privateKeyFilePath = privateKeyFilePath;
        this.password = password;
    }

    public void setPublicKeyFilePath(String publicKeyFilePath) {
        this.publicKeyFilePath = publicKeyFilePath;
    }

    public void generateKeyPair(String fileName, String password, long expirationDays,
                                KeyPairGenerator generator, String outputDirectory) throws PGPException, IOException {
        if(generator == null) {
            throw new IllegalArgumentException("KeyPairGenerator must be not null!");
        }
        // fileName doubles as the key's user id and as the base of both exported file names.
        keyPair = generator.generate(fileName, password, expirationDays);
        this.password = password;
        exportKeys(outputDirectory, fileName);
    }

    /**
     * The stored password changes only after the key pair accepts the old one; if the library
     * throws, the previous password stays.
     */
    public void changePassword(String oldPassword, String newPassword) throws PGPException {
        keyPair.changePrivateKeyPassword(oldPassword, newPassword);
        this.password = newPassword;
    }

    public String getDefaultKeysDir() {
        return Environment.getExternalStorageDirectory() + File.separator + DEFAULT_KEYS_DIR;
    }

    private void exportKeys(String directory, String fileName) throws IOException, NoPrivateKeyFoundException {
        String publicPath = String.format(PUBLIC_KEY_PATH_FORMAT, directory, File.separator, fileName);
        String privatePath = String.format(PRIVATE_KEY_PATH_FORMAT, directory, File.separator, fileName);
        exportPublicKey(publicPath);
        exportPrivateKey(privatePath);
    }

    public void exportPublicKey(String filePath) throws IOException {
        keyPair.exportPublicKey(filePath, true);
        publicKeyFilePath = filePath;
    }

    public void exportPrivateKey(String filePath) throws IOException, NoPrivateKeyFoundException {
        keyPair.exportPrivateKey(filePath, true);
        privateKeyFilePath = filePath;
    }

    public Encryptor getEncryptor() {
        return encryptor;
    }

    public DecryptorWrapper getDecryptor() {
        return decryptorWrapper;
    }

    public String getPublicKeyFilePath() {
        return publicKeyFilePath;
    }

    public String getPrivateKeyFilePath() {
        return privateKeyFilePath;
    }

    /**
     * A non-static inner class, so each call reads the outer instance's current privateKeyFilePath
     * and password instead of copies.
     */
    public class DecryptorWrapper {
        private Decryptor decryptor;

        public DecryptorWrapper() {
            decryptor = new Decryptor();
        }

        public String decryptFile(String inputFile, String outFile) throws PGPException, IOException {
            return decryptor.decryptFile(inputFile, privateKeyFilePath, password, outFile);
        }

        public String decryptStream(InputStream in, OutputStream out) throws IOException, PGPException {
            return decryptor.decryptStream(in, privateKeyFilePath, password, out);
        }

        /**
         * The decryptor's returned string is not used; the result is the bytes written to out,
         * decoded with the platform default charset.
         */
        public String decryptString(String text) throws IOException, PGPException {
            ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            decryptor.decryptStream(in, privateKeyFilePath, password, out);
            return out.toString();
        }
    }
}
