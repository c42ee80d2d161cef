/*
 * Holds a language code and its display name, made with the constructor or by parse from a JSON
 * object.
 */
package com.jaldevan.secure.email.confideskserverapi.models;

import com.jaldevan.secure.email.confideskserverapi.CObject;

import org.json.JSONObject;

/**
 * A language the server offers for the mail settings: {"value":"en","name":"English"}.
 */
public class Locale implements CObject {

    private static final long serialVersionUID = 1L;

    private final String value;
    private final String name;

    public Locale(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public static Locale parse(JSONObject object) {
        // A missing "value" gives "", and a missing "name" falls back to the value, so
        // {"value":"de"} makes a locale that shows as "de".
        String value = object.optString("value");
        return new Locale(value, object.optString("name", value));
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
