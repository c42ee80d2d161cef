/*
 * Writes a key string received in the launching intent to a file in a folder the user picks. The
 * folder comes from an ACTION_PICK request started at external storage, and the file name defaults
 * to the cached user's name followed by "Prvt.asc". Saving fails with a toast until a folder has
 * been picked. After a successful write the screen closes.
 */
package com.jaldevan.secure.email.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.ui.UIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveSharedKeyActivity extends Activity implements View.OnClickListener {

    private static final int PICK_FOLDER_REQUEST = 5432;

    /**
     * Intent extra under which callers pass the key text to write.
     */
    public static final String EXTRA_SHARED_KEY = "shared_key";

    private String sharedKey;
    /**
     * Stays null until the folder picker returns OK, and saveFile refuses to write while it is
     * null.
     */
    private String destinationFolder;

    private TextView labelFolderPath;
    private EditText editFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_save_shared_key);

        extractExtras();
        initializeWidgets();
        setListeners();
    }

    private void extractExtras() {
        sharedKey = getIntent().getStringExtra(EXTRA_SHARED_KEY);
    }

    private void setListeners() {
        findViewById(R.id.button_pick_folder).setOnClickListener(this);
        findViewById(R.id.button_save).setOnClickListener(this);
    }

    private void initializeWidgets() {
        labelFolderPath = findViewById(R.id.textView_folder_path);
        editFileName = findViewById(R.id.edit_file_name);
        String activeUserName = CacheManager.getInstance().getUser().getUserName();
        // Example: user name abc gives the default file name abcPrvt.asc, which the user can edit.
        editFileName.setText(String.format("%sPrvt.asc", activeUserName));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_pick_folder:
                pickFolder();
                break;
            case R.id.button_save:
                proceedSaving();
                break;
        }
    }

    private void proceedSaving() {
        final String fileName = editFileName.getText().toString();
        if (TextUtils.isEmpty(fileName)) {
            Toast.makeText(this, R.string.empty_field, Toast.LENGTH_SHORT).show();
            return;
        }
        tryToSaveKey(fileName);
    }

    /**
     * Finishes only after the write succeeds; on IOException it logs, shows a toast and stays
     * open.
     */
    private void tryToSaveKey(String fileName) {
        try {
            saveFile(fileName);
            finish();
        } catch (IOException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
            Toast.makeText(this, R.string.toast_can_not_save_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void saveFile(String fileName) throws IOException {
        if (destinationFolder == null) {
            // Thrown as IOException, so a missing folder takes the same toast path as a failed
            // write.
            throw new IOException("No destination folder picked");
        }
        File folder = new File(destinationFolder);
        // mkdir creates only the last path segment and its result is not checked; a folder that
        // still does not exist makes FileOutputStream throw.
        if (!folder.exists()) {
            folder.mkdir();
        }
        File resultFile = new File(folder, fileName);
        // try-with-resources closes the stream even when write throws, and an existing file with
        // that name is overwritten. getBytes uses the platform default charset.
        try (FileOutputStream outputStream = new FileOutputStream(resultFile)) {
            outputStream.write(sharedKey.getBytes());
        }
    }

    private void pickFolder() {
        String absolutePath = Environment.getExternalStorageDirectory().getPath();
        Uri startPath = Uri.parse("folder://" + absolutePath);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(startPath);

        startActivityForResult(intent, PICK_FOLDER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_FOLDER_REQUEST) {
                // The path of the returned Uri is used as the file system folder path and shown to
                // the user.
                destinationFolder = data.getData().getPath();
                labelFolderPath.setText(destinationFolder);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
