/*
 * A checked exception with an optional message, so callers must catch or declare it.
 */
package com.jaldevan.secure.email.core;

public class BigMessageException extends Exception {

    public BigMessageException() {
        super();
    }

    public BigMessageException(final String message) {
        super(message);
    }
}
