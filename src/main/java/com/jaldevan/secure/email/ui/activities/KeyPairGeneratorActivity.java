/*
 * Generates a key pair for the alias passed in EXTRA_ALIAS_NAME when the button is tapped, and
 * returns the new public key's path as the activity result. The work runs off the main thread in
 * GenerateTask. onPreExecute shows the progress bar and disables the button, and doInBackground
 * generates the keys through the shared EncryptionManager. onPostExecute then either finishes with
 * RESULT_OK or shows a toast. The task saves the manager's current key paths before generating and
 * restores them afterwards, so the session keeps the key it had.
 */
package com.jaldevan.secure.email.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.encryption.DsaElgamalGenerator;
import com.jaldevan.secure.email.encryption.EncryptionManager;
import com.jaldevan.secure.email.ui.UIHelper;
import com.elralin.pgp.PGPException;

import java.io.File;
import java.io.IOException;

/**
 * Generates a key pair for a new alias, under the account password, and returns the path of its
 * exported public key in {@link #EXTRA_PUBLIC_KEY}.
 */
public class KeyPairGeneratorActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra naming the alias to generate for; it is read once in onCreate and shown in the
     * key_pair_alias view.
     */
    public static final String EXTRA_ALIAS_NAME = "alias_name_extra";
    /**
     * Result extra holding the public key file path that generation produced.
     */
    public static final String EXTRA_PUBLIC_KEY = "public_key_extra";

    private String aliasName;
    private Button buttonGenerate;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, while tablets keep any orientation.
        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_key_pair_generator);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        aliasName = getIntent().getStringExtra(EXTRA_ALIAS_NAME);
        ((TextView) findViewById(R.id.key_pair_alias)).setText(aliasName);
        buttonGenerate = findViewById(R.id.key_pair_generate);
        buttonGenerate.setOnClickListener(this);
        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    public void onClick(View v) {
        // Each tap starts a new task, but onPreExecute runs at once on the main thread and
        // disables the button, so no second tap can start another while one runs.
        new GenerateTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GenerateTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            buttonGenerate.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            EncryptionManager manager = EncryptionManager.getInstance();
            // The new key is protected with the logged-in user's account password, the same one
            // used to reload the session key in the finally block.
            String password = CacheManager.getInstance().getUser().getPassword();
            // These paths are captured before generation so the finally block can put them back.
            String privateKeyPath = manager.getPrivateKeyFilePath();
            String publicKeyPath = manager.getPublicKeyFilePath();
            try {
                String directory = manager.getDefaultKeysDir();
                // Creates the key directory and any missing parents first; an existing directory
                // is left as it is.
                new File(directory).mkdirs();
                manager.generateKeyPair(aliasName, password, 0L, new DsaElgamalGenerator(), directory);
                // Read after generateKeyPair, so this is the new key's path; the finally block
                // restores the old path only after this value has been taken as the result.
                return manager.getPublicKeyFilePath();
            } catch (PGPException | IOException e) {
                Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
                // null tells onPostExecute that generation failed.
                return null;
            } finally {
                // the session's own key stays the one that decrypts
                manager.setupPrivateKey(privateKeyPath, password);
                // Puts back the saved public key path whether generation succeeded or threw.
                manager.setPublicKeyFilePath(publicKeyPath);
            }
        }

        @Override
        protected void onPostExecute(String publicKeyPath) {
            progressBar.setVisibility(View.GONE);
            buttonGenerate.setEnabled(true);
            // A null path shows a toast and leaves the screen open with the button enabled again
            // for another try.
            if (publicKeyPath == null) {
                Toast.makeText(getApplicationContext(), R.string.toast_can_not_save_file, Toast.LENGTH_SHORT).show();
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PUBLIC_KEY, publicKeyPath));
            finish();
        }
    }
}
