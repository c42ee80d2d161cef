/*
 * Immutable pair of an integer key and the image string that getUrl returns; both are set once in
 * the constructor.
 */
package com.jaldevan.secure.email.confideskserverapi.models;

import com.jaldevan.secure.email.confideskserverapi.CObject;

public class Image implements CObject {

    private static final long serialVersionUID = 1L;

    private final int key;
    private final String image;

    public Image(int key, String image) {
        this.key = key;
        this.image = image;
    }

    public int getKey() {
        return key;
    }

    /** The image's path on the server. */
    public String getUrl() {
        return image;
    }
}
