/*
 * Browses the cached file storage tree to choose a destination folder, or in file-select mode a
 * file, and returns the choice to the caller. The current folder of CacheManager's file storage
 * tracks the user's place: onCreate resets it to the root, tapping a folder moves into it, and the
 * up header moves to its parent. Fresh listings are requested from the bound JaldevanService
 * through a Messenger. The reply arrives as an Actions.OK broadcast, after which the list is
 * rebuilt from the cache. The binding and the receiver exist only between onResume and onPause,
 * and each new binding requests the root listing again.
 */
package com.jaldevan.secure.email.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;
import com.jaldevan.secure.email.ui.adapters.FolderChooseAdapter;

public class FolderChooseActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener
{
    public static final int REQUEST_MOVE = 1;
    public static final int REQUEST_COPY = 2;
    public static final int REQUEST_SELECT_FILE = 1003;

    public static final String REQUEST_CODE = "REQUEST_CODE";
    public static final String SELECTED_FOLDER_ID = "SELECTED_FOLDER_ID";
    public static final String SELECTED_FILE = "SELECTED_FILE";

    private Messenger messenger;
    /**
     * Set only when the caller passes REQUEST_SELECT_FILE under REQUEST_CODE; onItemClick then
     * returns files and not only opens folders.
     */
    private boolean needToFileSelect;

    private ProgressBar progressBar;
    private FolderChooseAdapter adapter;
    private OkReceiver okReceiver;
    private TextView headerUp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // must be before setContentView
        if (!UIHelper.isTablet(getApplicationContext()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_folder_chooser);

        progressBar = findViewById(R.id.dialog_folder_chooser_progress);

        View header = View.inflate(this, R.layout.view_up_header, null);
        headerUp = header.findViewById(R.id.storage_up);
        headerUp.setText(R.string.up);
        headerUp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_level_up, 0, 0, 0);
        headerUp.setClickable(true);
        headerUp.setOnClickListener(this);
        headerUp.setVisibility(View.GONE);
        // With no current folder, OK, up and the receiver all treat the screen as showing the
        // root.
        CacheManager.getInstance().getFileStorage().setCurrentFolder(null);

        adapter = new FolderChooseAdapter(this, R.layout.storage_list_item);
        // The cached root is shown at once, before the service has answered.
        updateContent(CacheManager.getInstance().getFileStorage().getRoot());

        ListView listView = findViewById(R.id.dialog_folder_chooser_list);
        // With this header in place, adapter position p is list position p + 1.
        listView.addHeaderView(header);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        findViewById(R.id.activity_folder_chooser_cancel).setOnClickListener(this);
        findViewById(R.id.activity_folder_chooser_ok).setOnClickListener(this);

        okReceiver = new OkReceiver();

        needToFileSelect = false;
        // -1 is the fallback when the caller passed no request code, and it keeps folder mode.
        if (getIntent().getIntExtra(REQUEST_CODE, -1) == REQUEST_SELECT_FILE) {
            ((TextView)findViewById(R.id.textView)).setText(R.string.dialog_folder_chooser_file_title);
            findViewById(R.id.activity_folder_chooser_cancel).setVisibility(View.GONE);
            findViewById(R.id.activity_folder_chooser_ok).setVisibility(View.GONE);
            needToFileSelect = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each bind ends in onServiceConnected, which sends a root listing request.
        bindService(new Intent(getApplicationContext(), JaldevanService.class), serviceConnection, BIND_AUTO_CREATE);
        // RECEIVER_NOT_EXPORTED lets the receiver get only broadcasts sent from within the app.
        ContextCompat.registerReceiver(this, okReceiver, new IntentFilter(Actions.OK), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These calls undo onResume; a reply that arrives while the activity is paused does not
        // reach the receiver.
        unbindService(serviceConnection);
        unregisterReceiver(okReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_folder_chooser_cancel: finish(); break;
            case R.id.activity_folder_chooser_ok: {
                long folderId;
                StorageObject currentFolder = CacheManager.getInstance().getFileStorage().getCurrentFolder();
                if (currentFolder != null) {
                    folderId = currentFolder.getInfo().getId();
                } else {
                    // At the top level there is no folder object, so the root collection's parent
                    // folder id is returned as the root's id.
                    folderId = CacheManager.getInstance().getFileStorage().getRoot().getParentFolderId();
                }
                Intent intent = new Intent();
                intent.putExtra(SELECTED_FOLDER_ID, folderId);
                setResult(RESULT_OK, intent);

                finish();
                break;
            }
            case R.id.storage_up: {
                StorageObjectCollection content;
                if (CacheManager.getInstance().getFileStorage().getCurrentFolder() != null) {
                    // The parent is looked up by id across the whole cached tree; if it isn't
                    // found, the screen falls back to the root.
                    long upId = CacheManager.getInstance().getFileStorage().getCurrentFolder().getParentId();
                    StorageObject updir = CacheManager.getInstance().getFileStorage().getRoot().getByIdRecursively(upId);
                    if (updir != null) {
                        content = updir.getContent();
                        CacheManager.getInstance().getFileStorage().setCurrentFolder(updir);
                    } else {
                        content = CacheManager.getInstance().getFileStorage().getRoot();
                        CacheManager.getInstance().getFileStorage().setCurrentFolder(null);
                    }
                } else {
                    content = CacheManager.getInstance().getFileStorage().getRoot();
                }
                updateContent(content);
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the "up" header view
        StorageObject obj = adapter.getItem(position - 1);
        // A folder tap requests a fresh listing and shows the cached content right away; the
        // receiver redraws it when the reply comes.
        if (obj.getInfo().isDir()) {
            sendMessage(getListItemsMessage(obj.getInfo().getId()));
            CacheManager.getInstance().getFileStorage().setCurrentFolder(obj);
            updateContent(obj.getContent());
        } else if (needToFileSelect) {
            Intent intent = new Intent();
            intent.putExtra(SELECTED_FILE, obj);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void updateContent(StorageObjectCollection list) {
        StorageObjectCollection newList = new StorageObjectCollection(list);
        newList.setParentFolderId(list.getParentFolderId());
        // Example: if the root's parent id is 0, a list whose parent id is 15 shows the up header,
        // and one whose parent id is 0 hides it.
        if (newList.getParentFolderId() == CacheManager.getInstance().getFileStorage().getRoot().getParentFolderId()) {
            headerUp.setVisibility(View.GONE);
        } else {
            headerUp.setVisibility(View.VISIBLE);
        }
        // Sorting happens on the new collection before the adapter receives it.
        newList.sort();
        adapter.swapData(newList);
    }

    private void sendMessage(Message message) {
        // Until the service is connected, requests are dropped without showing the progress bar.
        if (messenger == null)
            return;
        // The bar stays visible until the next Actions.OK broadcast arrives, whichever command it
        // answers.
        progressBar.setVisibility(View.VISIBLE);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
    }

    private Message getListItemsMessage(long folderId) {
        Message message = Message.obtain(null, CommandType.FILE_STORAGE_LIST_FILES);

        Bundle bundle = new Bundle();
        // The folder id travels in the message data under the key "FOLDER_ID".
        bundle.putLong("FOLDER_ID", folderId);

        message.setData(bundle);
        return message;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);

            // The root is requested by the root collection's parent folder id, the same id that OK
            // returns at the top level.
            Message msg = getListItemsMessage(CacheManager.getInstance().getFileStorage().getRoot().getParentFolderId());
            sendMessage(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no messenger, sendMessage does nothing until the next connection.
            messenger = null;
        }
    };

    private class OkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            progressBar.setVisibility(View.GONE);

            int message = intent.getIntExtra("MESSAGE", -1);
            // Replies to other commands only hide the progress bar.
            if (message == CommandType.FILE_STORAGE_LIST_FILES) {
                StorageObjectCollection list;
                // The list is chosen from the current folder at the moment the broadcast arrives,
                // not from the folder the request named.
                if (CacheManager.getInstance().getFileStorage().getCurrentFolder() == null) {
                    list = CacheManager.getInstance().getFileStorage().getRoot();
                } else {
                    list = CacheManager.getInstance().getFileStorage().getCurrentFolder().getContent();
                }
                updateContent(list);
            }
        }
    }
}
