/*
 * A mail signature with an id fixed at construction and a name, content text and default flag that
 * setters can change; toString returns the name.
 */
package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

import com.jaldevan.secure.email.confideskserverapi.CObject;

public class Signature implements CObject {

    private static final long serialVersionUID = 1L;

    private final long id;
    private String name;
    private String content;
    /**
     * Each signature keeps its own flag; setDefault does not touch other signatures, so keeping
     * one default among them is up to the caller.
     */
    private boolean isDefault;

    public Signature(long id, String name, String content, boolean isDefault) {
        this.id = id;
        this.name = name;
        this.content = content;
        this.isDefault = isDefault;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        return name;
    }
}
