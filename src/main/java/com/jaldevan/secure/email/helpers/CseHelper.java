/*
 * Returns the text unchanged unless the cached user is marked as a CSE user. In that case the text
 * goes to the shared encryptor with the caller's key and the service public key from the cached
 * login response.
 */
package com.jaldevan.secure.email.helpers;

import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.encryption.EncryptionManager;
import com.elralin.pgp.PGPException;

import java.io.IOException;

public class CseHelper {

    private CseHelper() {

    }

    public static String encryptIfCse(String content, String userPublicKey) {
        String cipherText = content;
        if (CacheManager.getInstance().getUser().isCseUser()) {
            String servicePublicKey = CacheManager.getInstance().getLoginResponse().getPublicKey();
            try {
                cipherText = EncryptionManager.getInstance().getEncryptor().encryptString(content, userPublicKey, servicePublicKey);
            } catch (PGPException | IOException e) {
                // PGP and I/O failures are rethrown unchecked, so the caller never gets
                // unencrypted text back for a CSE user.
                throw new IllegalStateException("Content could not be encrypted", e);
            }
        }
        return cipherText;
    }
}
