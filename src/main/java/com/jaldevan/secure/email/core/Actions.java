/*
 * Holds the intent extra keys and the action names for results. Each action name is prefixed with
 * the application package name, which is read once when the class first loads.
 */
package com.jaldevan.secure.email.core;

import com.jaldevan.secure.email.JaldevanApplication;

public final class Actions {

    public static final String TAG_COMMAND_PARAMS = "COMMAND_PARAMS";
    public static final String TAG_COMMAND_EXTRA = "COMMAND_EXTRA";
    public static final String TAG_EXTRA = "EXTRA";
    public static final String TAG_MESSAGE = "MESSAGE";
    /**
     * Needs JaldevanApplication.getContext() to return a context before Actions is first touched,
     * or class initialization fails.
     */
    private static final String PREFIX = JaldevanApplication.getContext().getPackageName();
    public static final String OK = PREFIX + ".OK";
    public static final String SUCCESS = PREFIX + ".SUCCESS";
    public static final String ERROR = PREFIX + ".ERROR";
    public static final String CHECK_EMAIL = PREFIX + ".CHECK_EMAIL";
    public static final String SESSION_EXPIRE = PREFIX + ".SESSION_EXPIRE";

    private Actions() {
    }
}
