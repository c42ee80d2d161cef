/*
 * A contact group with an id fixed at construction and a name that setName can change; toString
 * returns just the current name.
 */
package com.jaldevan.secure.email.confideskserverapi.models.contacts;

import com.jaldevan.secure.email.confideskserverapi.CObject;

public class Group implements CObject {

    private static final long serialVersionUID = 1L;

    private final long id;
    private String name;

    public Group(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
