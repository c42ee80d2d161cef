/*
 * Converts strings to and from Base64 via bytes in the platform default charset; the DEFAULT flag
 * wraps encoded output into lines ending in a newline.
 */
package com.jaldevan.secure.email.encryption;

import android.util.Base64;

public class Base64Helper {
    private Base64Helper() {}

    public static String encodeString(String value) {
        return Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
    }

    public static String decodeString(String encodedValue) {
        byte[] value = Base64.decode(encodedValue, Base64.DEFAULT);
        return new String(value);
    }
}
