/*
 * Reacts to the two result broadcasts named by the action strings below. On success it reads the
 * decrypted file path from the "DESTINATION" extra, derives a MIME type from that path and asks
 * the system to open the file in a matching viewer. On error it shows the carried exception's
 * localized message in a long toast. Any other action is ignored.
 */
package com.jaldevan.secure.email.receivers;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jaldevan.secure.email.JaldevanApplication;
import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.utils.FileUtils;

import java.io.File;

/**
 * Broadcast receiver that catches result of decryption of attachment and try to view it if successful.
 */
public class CacheFileReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // TextUtils.equals accepts a null action, so an intent without one falls through both
        // branches and does nothing.
        if (TextUtils.equals(intent.getAction(),
                "com.jaldevan.secure.email.services.FileDecryptorService.ACTION_SUCCESS")) {
            String fileName = intent.getStringExtra("DESTINATION");
            String mimeType = FileUtils.determineMimeType(fileName);
            tryToViewFile(fileName, mimeType);
        } else if (TextUtils.equals(intent.getAction(),
                "com.jaldevan.secure.email.services.FileDecryptorService.ACTION_ERROR")) {
            // The "ERROR" extra is expected to hold a serialized Exception, whose localized
            // message becomes the toast text.
            Exception e = (Exception) intent.getSerializableExtra("ERROR");
            Toast.makeText(JaldevanApplication.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Try to launch default installed application to view the file.
     *
     * @param fileName     Path of file on the device.
     * @param mimeType     MIME type of the file.
     */
    private void tryToViewFile(String fileName, String mimeType) {
        File file = new File(fileName);
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority must match a FileProvider declared in the manifest, and the file
                // must sit under one of its configured paths, or getUriForFile throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(JaldevanApplication.getContext(), "com.jaldevan.secure.email", file);
                intent.setDataAndType(uri, mimeType);
            } else {
                intent.setDataAndType(Uri.fromFile(file), mimeType);
            }
            JaldevanApplication.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles this URI and MIME type.
            Log.e("JALDEVAN_DEBUG", e.getMessage());
            Toast.makeText(JaldevanApplication.getContext(), R.string.alert_cant_find_app, Toast.LENGTH_LONG).show();
        }

    }

}
