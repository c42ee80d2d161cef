/*
 * Re-encrypts the user's private key under a new passphrase. onClick checks that all three fields
 * are filled and that the new entries match, then runs ChangePasswordTask. The task writes the
 * public key from the cached login response to a temporary file, loads it with the stored private
 * key and the old password into EncryptionManager, changes the password, and exports the private
 * key back to its original path. Each outcome is recorded as a Results code, and onPostExecute
 * turns it into a toast, closing the screen on success.
 */
package com.jaldevan.secure.email.ui.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.encryption.EncryptionManager;
import com.jaldevan.secure.email.utils.FileUtils;
import com.elralin.pgp.PGPException;
import com.elralin.pgp.exceptions.NoPublicKeyFoundException;
import com.elralin.pgp.exceptions.WrongPrivateKeyException;

import java.io.File;
import java.io.IOException;

public class ChangeKeyPasswordActivity extends Activity implements View.OnClickListener {

    private EditText editOldPassword;
    private EditText editNewPassword;
    private EditText editNewPasswordAgain;
    private Button btnChangePassword;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_key_password);
        bindWidgets();
        setListeners();
    }

    private void bindWidgets() {
        editOldPassword = findViewById(R.id.activity_change_key_password_edit_old);
        editNewPassword = findViewById(R.id.activity_change_key_password_new);
        editNewPasswordAgain = findViewById(R.id.activity_change_key_password_new_again);
        btnChangePassword = findViewById(R.id.button_change_password);
        progressBar = findViewById(R.id.progressBar);
    }

    private void setListeners() {
        btnChangePassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_change_password:
                // Emptiness is checked before equality, so a blank field always gets the
                // empty-field toast even if the two new entries also differ.
                if (!checkFields()) {
                    Toast.makeText(this, R.string.empty_field, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!equalPasswords()) {
                    Toast.makeText(this, getString(R.string.toas_passwords_are_not_equals), Toast.LENGTH_SHORT).show();
                    return;
                }

                String oldPassword = editOldPassword.getText().toString();
                String newPassword = editNewPassword.getText().toString();
                new ChangePasswordTask(oldPassword, newPassword).execute();
                break;
        }
    }

    /**
     * Returns false if any of the three fields is empty; for example, old "a", new "b", again ""
     * gives false.
     */
    private boolean checkFields() {
        String oldPassword = editOldPassword.getText().toString();
        String newPassword = editNewPassword.getText().toString();
        String newPasswordAgain = editNewPasswordAgain.getText().toString();

        boolean emptyField = TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(newPasswordAgain);

        return !emptyField;
    }

    /**
     * Plain case-sensitive equality of the two new entries; the old password is never compared
     * with the new one.
     */
    private boolean equalPasswords() {
        String newPassword = editNewPassword.getText().toString();
        String newPasswordAgain = editNewPasswordAgain.getText().toString();

        return newPassword.equals(newPasswordAgain);
    }

    private class ChangePasswordTask extends AsyncTask<Void, Void, Void> {

        /**
         * Name of the temporary public key file, created inside EncryptionManager's default keys
         * directory.
         */
        public static final String TMP_ASC = "tmp.asc";
        private String oldPassword;
        private String newPassword;
        /**
         * Carries the outcome from doInBackground to onPostExecute, because the task's result type
         * is Void.
         */
        private int resultCode;

        private ChangePasswordTask(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disabling the button keeps a second task from starting until onPostExecute enables
            // it again.
            btnChangePassword.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The private key path is taken before the reinitialise below, and that same path is
            // reused for the export.
            String privateKeyFilePath = EncryptionManager.getInstance().getPrivateKeyFilePath();
            try {
                File tmpPublicKey = prepareTmpPubKey();

                // Loads the server-supplied public key together with the stored private key,
                // unlocked by the old password; a wrong old password ends in the
                // ERROR_WRONG_PRIVATE_KEY_PASSWORD branch.
                EncryptionManager.getInstance().initialize(tmpPublicKey.getAbsolutePath(),
                        privateKeyFilePath, oldPassword);

                EncryptionManager.getInstance().changePassword(oldPassword, newPassword);
                // Exported to the same path it was loaded from, so the stored key file receives
                // the key under its new password.
                EncryptionManager.getInstance().exportPrivateKey(privateKeyFilePath);
                resultCode = Results.OK;
            } catch (NoPublicKeyFoundException e) {
                Log.e("JALDEVAN_DEBUG", e.getMessage());
                resultCode = Results.ERROR_NO_PUBLIC_KEY;
            } catch (WrongPrivateKeyException e) {
                Log.e("JALDEVAN_DEBUG", e.getMessage());
                resultCode = Results.ERROR_WRONG_PRIVATE_KEY_PASSWORD;
            } catch (PGPException e) {
                Log.e("JALDEVAN_DEBUG", e.getMessage());
                resultCode = Results.ERROR_CAN_NOT_CHANGE_PASSWORD;
            } catch (IOException e) {
                Log.e("JALDEVAN_DEBUG", e.getMessage());
                resultCode = Results.ERROR_FILE_UPDATE;
            } finally {
                // The temporary public key file is deleted whatever the outcome.
                getTmpPublicKeyFile().delete();
            }
            return null;
        }

        private File prepareTmpPubKey() throws IOException {
            File tmpPublicKey = getTmpPublicKeyFile();
            FileUtils.writeToFile(tmpPublicKey, CacheManager.getInstance().getLoginResponse().getPublicKey());
            return tmpPublicKey;
        }

        /**
         * Makes the keys directory if it is absent and returns the path for the temporary file;
         * the file itself is not created here.
         */
        private File getTmpPublicKeyFile() {
            String dir = EncryptionManager.getInstance().getDefaultKeysDir();
            File file = new File(dir);

            if (!file.exists()) {
                file.mkdirs();
            }
            return new File(file, TMP_ASC);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressBar.setVisibility(View.GONE);
            btnChangePassword.setEnabled(true);

            String toastMessage = "";
            // Only OK closes the activity; every error keeps the screen open with its fields so
            // the user can try again.
            switch (resultCode) {
                case Results.OK:
                    toastMessage = getString(R.string.toast_message_ok);
                    Toast.makeText(ChangeKeyPasswordActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                case Results.ERROR_NO_PUBLIC_KEY:
                    toastMessage = getString(R.string.toast_message_no_pub_key);
                    break;
                case Results.ERROR_WRONG_PRIVATE_KEY_PASSWORD:
                    toastMessage = getString(R.string.toast_message_wrong_pass);
                    break;
                case Results.ERROR_CAN_NOT_CHANGE_PASSWORD:
                    toastMessage = getString(R.string.toast_message_cant_change_pass);
                    break;
                case Results.ERROR_FILE_UPDATE:
                    toastMessage = getString(R.string.toast_message_cant_save_changes);
                    break;
            }
            Toast.makeText(ChangeKeyPasswordActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
        }

        /**
         * Outcome codes for ChangePasswordTask; the private constructor stops instances from being
         * made.
         */
        class Results {

            public static final int OK = 1;
            public static final int ERROR_NO_PUBLIC_KEY = 2;
            public static final int ERROR_WRONG_PRIVATE_KEY_PASSWORD = 3;
            public static final int ERROR_CAN_NOT_CHANGE_PASSWORD = 4;
            public static final int ERROR_FILE_UPDATE = 5;

            private Results() {}
        }
    }
}
