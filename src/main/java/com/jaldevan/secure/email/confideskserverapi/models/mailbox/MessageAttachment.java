/*
 * Mutable record of an attachment's id, name and size, filled through setters; toString returns
 * the name, so the name is what a text display of the object shows.
 */
package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

import com.jaldevan.secure.email.confideskserverapi.CObject;

/**
 * An attachment kept in the server's file storage; its id is the storage file id.
 */
public class MessageAttachment implements CObject {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private int size;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return name;
    }
}
