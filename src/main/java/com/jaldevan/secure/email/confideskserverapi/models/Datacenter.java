/*
 * Immutable id, name and URL of one datacenter; toString returns only the name, so any code that
 * shows the object as text shows the name, not the URL.
 */
package com.jaldevan.secure.email.confideskserverapi.models;

import com.jaldevan.secure.email.confideskserverapi.CObject;

public class Datacenter implements CObject {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String name;
    private final String url;

    public Datacenter(long id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return name;
    }
}
