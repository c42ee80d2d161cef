/*
 * Lets the user pick a private key file, then uses it to decrypt the encrypted strings in the
 * cached login response and hands them back to the caller. The picker is launched with
 * ACTION_GET_CONTENT. onActivityResult turns the answer into a file path in pathToKey and
 * remembers the folder for the next pick. The login button needs pathToKey. It sets up the shared
 * EncryptionManager with that path and the cached user password, then either returns an empty
 * array when CacheManager reports offline or starts DecryptTask. DecryptTask decrypts in the
 * background and returns the results only if no error was recorded; otherwise it shows a toast and
 * leaves the screen open for another try.
 */
package com.jaldevan.secure.email.ui.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.encryption.EncryptionManager;
import com.jaldevan.secure.email.ui.UIHelper;
import com.elralin.pgp.PGPException;
import com.elralin.pgp.exceptions.WrongPasswordException;

import org.spongycastle.util.io.Streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class CseConfirmActivity extends Activity implements View.OnClickListener {

    public final static int REQUEST_OPEN_FILE = 4445;
    public final static int REQUEST_DECRYPT_DATA = 4444;
    /**
     * Extra key of the String[] placed in the result intent by returnResult; in offline mode it
     * holds an empty array.
     */
    public final static String KEY_DECRYPTED_DATA = "decrypted_data";

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    private TextView labelKeyPath;
    private Button buttonLogin;
    private ProgressBar progressBar;

    /**
     * File path of the chosen key: null until a pick succeeds, and null again if copying a content
     * uri fails, which makes the login button show the choose-key toast.
     */
    private String pathToKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are held in portrait, while tablets may rotate.
        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_cse_confirm);

        initializeWidgets();

        initializePreferences();
    }

    private void initializePreferences() {
        // Only the "last_key_path" entry of this private preferences file is read or written here.
        preferences = getSharedPreferences("jaldevan_app_preferences" ,MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    private void initializeWidgets() {
        bindWidgets();
        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.activity_cse_confirm_load_key).setOnClickListener(this);
        buttonLogin.setOnClickListener(this);
    }

    private void bindWidgets() {
        labelKeyPath = findViewById(R.id.activity_cse_confirm_key_path);

        buttonLogin = findViewById(android.R.id.button1);

        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case android.R.id.button1:
                onLoginClick();
            break;
            case R.id.activity_cse_confirm_load_key:
                requestOpenFile();
            break;
        }
    }

    private void onLoginClick() {
        // TextUtils.isEmpty treats both null and "" as no key chosen.
        if(!TextUtils.isEmpty(pathToKey)){

            // The key is set up before the offline check, so this also happens when decryption is
            // skipped.
            initializeEncryptionManager();

            if(CacheManager.getInstance().isOffline())
                returnResult(new String[0]);
            else
                decryptData();
        }else{
            String toastMessage = getString(R.string.toast_choose_key_message);
            Toast.makeText(this,toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private void initializeEncryptionManager() {
        String userPassword = CacheManager.getInstance().getUser().getPassword();

        EncryptionManager.getInstance().setupPrivateKey(pathToKey,userPassword);
    }

    private void requestOpenFile() {

        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // The picker starts from the folder saved by saveLastPath, or from the external storage
        // root on first use.
        String lastPath = preferences.getString("last_key_path", Environment.getExternalStorageDirectory().getPath());

        Uri lastUri = Uri.parse(lastPath);

        intent.setDataAndType(lastUri,"*/*");

        startActivityForResult(intent, REQUEST_OPEN_FILE);
    }

    private void decryptData() {
        new DecryptTask().execute(getCseEncryptedData());
    }

    private String[] getCseEncryptedData() {
        // Each encrypted string fills one array slot, and DecryptTask writes its result into the
        // same index, so order is kept.
        List<String> cseEncryptedList = CacheManager.getInstance().getLoginResponse().getCseEncrypted();

        return cseEncryptedList.toArray(new String[cseEncryptedList.size()]);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves pathToKey and the label unchanged.
        if(resultCode == RESULT_OK) {
            if(requestCode == REQUEST_OPEN_FILE){
                pathToKey = data.getData().getPath();
                // A document picker hands a content uri, whose path is no file: its key is copied into the app's own file
                if (ContentResolver.SCHEME_CONTENT.equals(data.getData().getScheme())) {
                    pathToKey = copyToKeyFile(data.getData());
                }

                // The saved folder comes from the picked uri's path, not from the copied file's
                // path.
                saveLastPath(data.getData());

                labelKeyPath.setText(pathToKey);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String copyToKeyFile(Uri uri) {
        // Every content pick overwrites this same file, so only the latest key is kept.
        File keyFile = new File(getFilesDir(), "cse_key.asc");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(keyFile)) {
            // Streams.pipeAll copies the whole stream; try-with-resources closes both streams,
            // even when the copy throws.
            Streams.pipeAll(in, out);
            return keyFile.getPath();
        } catch (IOException e) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
            // A null result is stored in pathToKey and shown on the label, so the next login press
            // asks for a key again.
            return null;
        }
    }

    private void saveLastPath(Uri uri) {

        String pathSegment = uri.getLastPathSegment();
        String uriPath = uri.getPath();

        // Keep only the directory part of the chosen key path
        String lastPath = uriPath.replace(pathSegment,"");

        preferencesEditor.putString("last_key_path", lastPath);
        preferencesEditor.commit();
    }

    /**
     * finish() delivers this intent to the caller's onActivityResult with RESULT_OK.
     */
    private void returnResult(String[] decryptedData) {
        Intent intent = new Intent();
        intent.putExtra(KEY_DECRYPTED_DATA,decryptedData);
        setResult(RESULT_OK,intent);
        finish();
    }

    private class DecryptTask extends AsyncTask<String, Void, String[]> {
        /**
         * doInBackground writes this field and onPostExecute reads it; a later successful
         * decryption never resets it, so one failure makes the whole run fail.
         */
        private int resultCode = ResultCodes.SUCCESS;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread; hiding the button keeps a second task from starting while
            // this one runs.
            progressBar.setVisibility(View.VISIBLE);
            buttonLogin.setVisibility(View.GONE);
        }

        @Override
        protected String[] doInBackground(String... strings) {
            String[] decrypted = new String[strings.length];

            // A wrong password stops the loop at once and leaves the later slots null. A key read
            // error only records the code, and the loop goes on.
            for(int i = 0; i < strings.length; i++){
                decrypted[i] = tryToDecrypt(strings[i]);

                if(resultCode == ResultCodes.WRONG_PASSWORD_ERROR){
                    break;
                }
            }
            return decrypted;
        }

        /**
         * Each failure is logged and recorded in resultCode, and an empty string takes the failed
         * item's place.
         */
        private String tryToDecrypt(String encrypted) {
            try {
                return decrypt(encrypted);
            } catch (IOException e) {
                Log.e("JALDEVAN_DEBUG", e.getMessage());
                resultCode = ResultCodes.KEY_READ_ERROR;
            } catch (WrongPasswordException e) {
                Log.e("JALDEVAN_DEBUG",e.getMessage());
                resultCode = ResultCodes.WRONG_PASSWORD_ERROR;
            } catch (PGPException e) {
                Log.e("JALDEVAN_DEBUG",e.getMessage());
                resultCode = ResultCodes.KEY_READ_ERROR;
            }
            return "";
        }

        private String decrypt(String encrypted) throws IOException, PGPException {
            // Uses the decryptor of the private key that initializeEncryptionManager set up from
            // pathToKey.
            return EncryptionManager.getInstance().getDecryptor().decryptString(encrypted);
        }

        @Override
        protected void onPostExecute(String[] decrypted) {
            super.onPostExecute(decrypted);
             progressBar.setVisibility(View.GONE);
             buttonLogin.setVisibility(View.VISIBLE);

            // Only SUCCESS returns the data. The error cases bring the button back and keep the
            // activity open, so the user can pick another key and press login again.
            switch (resultCode){
                case ResultCodes.SUCCESS:
                    returnResult(decrypted);
                break;
                case ResultCodes.WRONG_PASSWORD_ERROR:
                    Toast.makeText(getApplicationContext(),R.string.toast_wrong_private_key_password,
                            Toast.LENGTH_SHORT).show();
                break;
                case ResultCodes.KEY_READ_ERROR:
                    Toast.makeText(getApplicationContext(),R.string.toast_can_not_read_private_key,
                            Toast.LENGTH_SHORT).show();
                break;
            }
        }

        class ResultCodes {
            public static final int KEY_READ_ERROR = 2;
            public static final int WRONG_PASSWORD_ERROR = 1;
            public static final int SUCCESS = 0;

            private ResultCodes() {}
        }
    }
}
