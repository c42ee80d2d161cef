package com.jaldevan.secure.email.receivers;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jaldevan.secure.email.JaldevanApplication;
import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.encryption.EncryptionManager;
import com.jaldevan.secure.email.utils.FileUtils;
import com.elralin.pgp.PGPException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Broadcast receiver catches
 * 1) notification of completed download of file from server and
 * 2) click on download center notification with clicking this notification download center is opened
 * <p/>
 * Receives downloads IDs and ID are added to queue and if a click on notification occurs, the last download is removed from queue.
 * When a download is completed and the user is not a CSE user, method {@link DownloadReceiver#tryToViewFile} is called.
 * For a CSE user, decryption async task is started first and an alert is shown when an error occurred.
 */
public class DownloadReceiver extends BroadcastReceiver {
    private List<Long> queue = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        switch (action) {
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                /* Handle when a download is finished */
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    int columnIndexStatus = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndexStatus)) {
                        String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        Uri uri = Uri.parse(uriString);
                        File file = new File(uri.getPath());
                        String filePath = file.getAbsolutePath();
                        if (CacheManager.getInstance().getUser().isCseUser()) {
                            new DecryptionTask().execute(filePath);
                        } else {
                            String mimeType = FileUtils.determineMimeType(filePath);
                            tryToViewFile(filePath, mimeType);
                        }
                    }
                }
                c.close();
                break;
            case DownloadManager.ACTION_NOTIFICATION_CLICKED:
                /* Handle when a click on download notification occurs */
                if (queue.size() > 0) {
                    int index = queue.size() - 1;
                    downloadManager.remove(queue.remove(index));
                }
                break;
            default:
                break;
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
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(JaldevanApplication.getContext(), "com.jaldevan.secure.email", file);
                intent.setDataAndType(uri, mimeType);
            } else {
                intent.setDataAndType(Uri.fromFile(file), mimeType);
            }
            JaldevanApplication.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
            Toast.makeText(JaldevanApplication.getContext(), R.string.alert_cant_find_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Add download ID to queue.
     *
     * @param downloadId ID of download.
     */
    public void addToQueue(long downloadId) {
        queue.add(downloadId);
    }

    /**
     * Async Task that decrypt downloaded file and, when decryption is successful, {@link DownloadReceiver#tryToViewFile} method is called.
     * For an error while decrypting file, toast message is appeared.
     */
    private class DecryptionTask extends AsyncTask<String, Void, Pair<String, String>> {
        /* Extension for temp files*/
        public static final String TEMP_EXTENSION = ".decrypted";
        /* Result code of action. For more see {@link ResultCodes}*/
        private int resultCode;
        /* Message of runtime exception thrown by decryption library */
        private String runtimeErrorMessage;

        /**
         * If decryption is successful, {@link AsyncTask#onPostExecute(Object)} uses the result
         * of this method to call {@link DownloadReceiver#tryToViewFile} method.
         *
         * @param pathAndMimeType Path of downloaded file.
         * @return Path of downloaded file (which was decrypted) and mime type of file.
         */
        @Override
        protected Pair<String, String> doInBackground(String... pathAndMimeType) {
            return decryptFile(pathAndMimeType[0]);
        }

        /**
         * Try to view the decrypted file or show toast alert.
         * Name of method is a bit miss-leading - this method is used for ui controls.
         *
         * @param result Path of downloaded file (which was decrypted) and mime type of file.
         */
        @Override
        protected void onPostExecute(Pair<String, String> result) {
            super.onPostExecute(result);
            switch (resultCode) {
                case ResultCodes.SUCCESS:
                    tryToViewFile(result.first, result.second);
                    break;
                case ResultCodes.DECRYPTION_ERROR:
                    Toast.makeText(JaldevanApplication.getContext(), R.string.toast_can_not_decrypt_file, Toast.LENGTH_SHORT).show();
                    break;
                case ResultCodes.SAVING_ERROR:
                    Toast.makeText(JaldevanApplication.getContext(), R.string.toast_can_not_save_file, Toast.LENGTH_SHORT).show();
                    break;
                case ResultCodes.RUNTIME_ERROR:
                   /* Runtime exception can be thrown by encryption library in some cases.
                     * Recognize only by message and this is the reason why an error message is
                     * shown and the file should be opened. */
                    Toast.makeText(JaldevanApplication.getContext(), runtimeErrorMessage, Toast.LENGTH_SHORT).show();
                    tryToViewFile(result.first, result.second);
                    break;
            }
        }

        /**
         * Method called decryption and generation of pair {@link Pair} of path and mime type.
         *
         * @param inputFileName Path of downloaded file (which was decrypted).
         * @return Pair {@link Pair} of path and mime type.
         */
        private Pair<String, String> decryptFile(String inputFileName) {
            if (tryToDecryptFile(inputFileName)) {
                String mimeType = FileUtils.determineMimeType(inputFileName);
                /* Keep the runtime error code so its message is shown */
                if (resultCode != ResultCodes.RUNTIME_ERROR) {
                    resultCode = ResultCodes.SUCCESS;
                }
                return new Pair<>(inputFileName, mimeType);
            }
            return null;
        }

        /**
         * Decrypt a file and save the result to temp file witch is after this renamed to original name.
         *
         * @param inputFile Path to file that will be decrypted.
         * @return {@code true} for successful decryption or a runtime error, {@code false} if another error occurred.
         */
        private boolean tryToDecryptFile(String inputFile) {
            try {
                String outputFile = inputFile + TEMP_EXTENSION;
                EncryptionManager.getInstance().getDecryptor().decryptFile(inputFile, outputFile);
                File oldFile = new File(inputFile);
                File newFile = new File(outputFile);
                if (oldFile.delete()) {
                    /* rename temp file */
                    newFile.renameTo(oldFile);
                }
                return true;
            } catch (PGPException e) {
                /* Encrypted file is wrong */
                Log.e("JALDEVAN_DEBUG", e.getMessage());
                resultCode = ResultCodes.DECRYPTION_ERROR;
            } catch (IOException e) {
                /* Can not save an attach to a file */
                Log.e("JALDEVAN_DEBUG", e.getMessage());
                resultCode = ResultCodes.SAVING_ERROR;
            } catch (RuntimeException e) {
                /* Runtime exception can be thrown by encryption library in some cases.
                 * Recognize only by message and this is the reason why an error message is
                 * shown and the file should be opened. */
                runtimeErrorMessage = e.getMessage();
                Log.e("JALDEVAN_DEBUG", runtimeErrorMessage);
                resultCode = ResultCodes.RUNTIME_ERROR;
                return true;
            }
            return false;
        }

        /**
         * Possible types of result codes.
         */
        class ResultCodes {
            /* Success */
            public static final int SUCCESS = 1;
            /* An error while decrypting the file */
            public static final int DECRYPTION_ERROR = 2;
            /* An error while saving the temp tile */
            public static final int SAVING_ERROR = 3;
            /* Runtime exception thrown by the decryption library */
            public static final int RUNTIME_ERROR = 4;

            private ResultCodes() {}
        }
    }
}
