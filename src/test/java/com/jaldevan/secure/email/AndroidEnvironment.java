package com.jaldevan.secure.email;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's public directories as Android builds them: below the external storage, whose files FileProvider
 * serves. Robolectric puts them elsewhere, and a type with a leading slash ("/JaldevanDownloads") at the
 * machine's root.
 */
@Implements(Environment.class)
public class AndroidEnvironment extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        return type == null ? ShadowEnvironment.getExternalStoragePublicDirectory(null)
                : new File(Environment.getExternalStorageDirectory(), type);
    }
}
