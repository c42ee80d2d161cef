/*
 * Holds an alias name fixed at construction and a public key that setPublicKey can add later and
 * that is null until then; toString returns just the name.
 */
package com.jaldevan.secure.email.confideskserverapi.models;

import com.jaldevan.secure.email.confideskserverapi.CObject;

public class CseAlias implements CObject {

    private static final long serialVersionUID = 1L;

    private final String name;
    private String publicKey;

    public CseAlias(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
