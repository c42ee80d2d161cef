/*
 * Checked exception that carries only a message; no cause is attached.
 */
package com.jaldevan.secure.email.core.network;

public class RequestExecutionException extends Exception {
    public RequestExecutionException(String message) {
        super(message);
    }
}
