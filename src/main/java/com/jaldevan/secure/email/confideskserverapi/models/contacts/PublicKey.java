/*
 * Immutable record of one stored public key: an entry id, the email address it is for, its
 * fingerprint and the key body text.
 */
package com.jaldevan.secure.email.confideskserverapi.models.contacts;

import com.jaldevan.secure.email.confideskserverapi.CObject;

public class PublicKey implements CObject {

    private static final long serialVersionUID = 1L;

    private final long entryId;
    private final String email;
    private final String fingerprint;
    private final String body;

    public PublicKey(long entryId, String email, String fingerprint, String body) {
        this.entryId = entryId;
        this.email = email;
        this.fingerprint = fingerprint;
        this.body = body;
    }

    public long getEntryId() {
        return entryId;
    }

    public String getEmail() {
        return email;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        // Shows address and fingerprint separated by one space and leaves the key body out.
        return email + " " + fingerprint;
    }
}
