package com.jaldevan.secure.email.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.jaldevan.secure.email.JaldevanApplication;
import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.encryption.EncryptionManager;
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
 * Receives downloads IDs.
 * ID are added to queue and if a click on notification occurs, the last download is removed from queue
 * and if download of file is completed, it's decrypted and its path is sent by broadcast.
 */
public class CseDownloadReceiver extends BroadcastReceiver {
    /* Tmp folder for cse attachments */
    public static final String TMP_ATTACHMENTS_FOLDER = "/JaldevanDownloads/tmp_attachments";
    /* Custom action for receiving a broadcast */
    public static final String CSE_DOWNLOAD_ACTION = "cse_download_action";
    /* Extra with path of the decrypted file */
    public static final String CSE_DOWNLOAD_RESULT = "cse_download_result";
    /* Download ID queue */
    private List<Long> queue = new ArrayList<>();

    /**
     * Add download ID to queue.
     *
     * @param cseDownloadId ID of download.
     */
    public void addToQueue(long cseDownloadId) {
        queue.add(cseDownloadId);
    }

    /**
     * Handle all broadcast for this Receiver.
     *
     * @param context The application context.
     * @param intent  The caught intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        switch (action) {
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    int columnIndexStatus = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndexStatus)) {
                        String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        new DecryptionTask().execute(localUri);
                    }
                }
                c.close();
                queue.remove(downloadId);
                break;
            case DownloadManager.ACTION_NOTIFICATION_CLICKED:
                if (queue.size() > 0) {
                    int pos = queue.size() - 1;
                    downloadManager.remove(queue.remove(pos));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Async Task that decrypts downloaded file and broadcasts the path of the decrypted file.
     */
    private class DecryptionTask extends AsyncTask<String, Void, String> {
        /* Extension for temp files*/
        public static final String TEMP_EXTENSION = ".decrypted";
        /* Result code of action. For more see {@link ResultCodes}*/
        private int resultCode;

        /**
         * If decryption is successful, {@link AsyncTask#onPostExecute(Object)} broadcasts
         * the result of this method.
         *
         * @param path Path of downloaded file (which was decrypted).
         * @return Path of downloaded file (which was decrypted).
         */
        @Override
        protected String doInBackground(String... path) {
            return decryptFile(path[0]);
        }

        /**
         * Method generates intent with the file path as extra and broadcasts it.
         *
         * @param fileName Path of downloaded file (which was decrypted).
         */
        private void sendResult(String fileName) {
            Intent intent = new Intent(CSE_DOWNLOAD_ACTION);
            intent.putExtra(CSE_DOWNLOAD_RESULT, fileName);
            intent.setPackage(JaldevanApplication.getContext().getPackageName());
            JaldevanApplication.getContext().sendBroadcast(intent);
        }

        /**
         * Decrypt the file and return path of file.
         *
         * @param path Path of downloaded file (which was decrypted).
         * @return Path of downloaded file (which was decrypted).
         */
        private String decryptFile(String path) {
            if (tryToDecryptFile(path)) {
                resultCode = ResultCodes.SUCCESS;
                return path;
            }
            return null;
        }

        /**
         * Decrypt a file and save the result to temp file witch is after this renamed to original name.
         *
         * @param inputFile Path to file that will be decrypted.
         * @return {@code true} for successful decryption, {@code false} if an error occurred.
         */
        private boolean tryToDecryptFile(String inputFile) {
            try {
                String outputFile = inputFile + TEMP_EXTENSION;
                EncryptionManager.getInstance().getDecryptor().decryptFile(inputFile, outputFile);
                File oldFile = new File(inputFile);
                File newFile = new File(outputFile);
                if (oldFile.delete()) {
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
            }
            return false;
        }

        /**
         * Send broadcast with the result or show toast alert.
         * Name of method is a bit miss-leading - this method is used for ui controls.
         *
         * @param result Path of decrypted file, or {@code null} if an error occurred.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (resultCode) {
                case ResultCodes.SUCCESS:
                    sendResult(result);
                    break;
                case ResultCodes.DECRYPTION_ERROR:
                    Toast.makeText(JaldevanApplication.getContext(), R.string.toast_can_not_decrypt_file, Toast.LENGTH_SHORT).show();
                    break;
                case ResultCodes.SAVING_ERROR:
                    Toast.makeText(JaldevanApplication.getContext(), R.string.toast_can_not_save_file, Toast.LENGTH_SHORT).show();
                    break;
            }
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

            private ResultCodes() {}
        }
    }
}
