package com.jaldevan.secure.email.core;

import android.content.Context;

import com.jaldevan.secure.email.JaldevanApplication;

public final class JaldevanConstants {

    /** Where the server is when the setting {@link PreferencesTags#TAG_SERVER_URL} is not given. */
    public static final String DEFAULT_SERVER_URL = "http://localhost:8080";

    private static final long SAFE_UPDATE_INTERVAL_MSECS = 5 * 60 * 1000;

    private JaldevanConstants() {
    }

    /** The server's base address, without a trailing slash. */
    public static String getServerURL() {
        return JaldevanApplication.getContext().getSharedPreferences(PreferencesTags.APP_PREFERENCES, Context.MODE_PRIVATE)
                .getString(PreferencesTags.TAG_SERVER_URL, DEFAULT_SERVER_URL);
    }

    /** How long an opened locker database is used before it is fetched again. */
    public static long getSafeUpdateIntervalMsecs() {
        return SAFE_UPDATE_INTERVAL_MSECS;
    }
}
