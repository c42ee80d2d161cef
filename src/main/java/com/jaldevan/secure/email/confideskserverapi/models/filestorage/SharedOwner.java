/*
 * Immutable pair of an id and an owner string; toString returns only the owner, which is what any
 * text display of the object shows.
 */
package com.jaldevan.secure.email.confideskserverapi.models.filestorage;

import com.jaldevan.secure.email.confideskserverapi.CObject;

public class SharedOwner implements CObject {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String owner;

    public SharedOwner(long id, String owner) {
        this.id = id;
        this.owner = owner;
    }

    public long getId() {
        return id;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return owner;
    }
}
