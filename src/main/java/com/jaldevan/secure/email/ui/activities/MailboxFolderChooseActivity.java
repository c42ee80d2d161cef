/*
 * Lets the user pick a mailbox folder and returns its id to the caller under SELECTED_FOLDER_ID.
 * The list starts with the folders of the cached mailbox. Tapping one opens it, shows its cached
 * messages, and asks the bound JaldevanService to load that folder's mail. OkReceiver redraws the
 * messages when the service broadcasts that the same folder has finished loading. The Up header
 * goes back to the folder list, and OK succeeds only while a folder is open. inFolder and folderId
 * are the state shared by the click handlers and the receiver.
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
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxMessageCollection;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;
import com.jaldevan.secure.email.ui.adapters.MailboxAdapter;
import com.jaldevan.secure.email.ui.adapters.MailboxMessagesAdapter;

public class MailboxFolderChooseActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Result extra key under which OK returns the id of the open folder.
     */
    public static final String SELECTED_FOLDER_ID = "SELECTED_FOLDER_ID";
    public static final int REQUEST_COPY = 2002;
    public static final int REQUEST_MOVE = 2001;

    /**
     * True while the list shows a folder's messages. folderId keeps the last opened folder even
     * after Up, so any check on it also tests inFolder.
     */
    private boolean inFolder;
    private String folderId;

    private TextView headerUp;
    private ListView listView;
    private ProgressBar progressBar;

    private MailboxAdapter mailboxAdapter;
    private MailboxMessagesAdapter messagesAdapter;

    private Messenger messenger;

    private OkReceiver okReceiver;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Progress is shown by the layout's ProgressBar, because the title bar is removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_folder_chooser);
        mailboxAdapter = new MailboxAdapter(this, R.layout.mailbox_folder_list_item);
        updateFolders();

        messagesAdapter = new MailboxMessagesAdapter(this, R.layout.mailbox_message_list_item);

        progressBar = findViewById(R.id.dialog_folder_chooser_progress);

        // The header is inflated without a parent and added before setAdapter, which older Android
        // versions require for ListView headers.
        View headerView = View.inflate(this, R.layout.view_up_header, null);

        headerUp = headerView.findViewById(R.id.storage_up);
        headerUp.setText(R.string.up);
        headerUp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_level_up, 0, 0, 0);
        headerUp.setClickable(true);
        headerUp.setOnClickListener(this);
        // Hidden at the folder level, because Up only makes sense inside a folder.
        headerUp.setVisibility(View.GONE);

        listView = findViewById(R.id.dialog_folder_chooser_list);
        listView.addHeaderView(headerView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mailboxAdapter);

        findViewById(R.id.activity_folder_chooser_cancel).setOnClickListener(this);
        findViewById(R.id.activity_folder_chooser_ok).setOnClickListener(this);

        okReceiver = new OkReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindService(new Intent(getApplicationContext(), JaldevanService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        ContextCompat.registerReceiver(this, okReceiver, new IntentFilter(Actions.OK), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(serviceConnection);
        unregisterReceiver(okReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_folder_chooser_cancel:
                finish();
                break;
            case R.id.activity_folder_chooser_ok:
                // OK is refused at the folder level, because no folder is open yet.
                if (!inFolder) {
                    Toast.makeText(getApplicationContext(), R.string.dialog_folder_chooser_no_folder_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(SELECTED_FOLDER_ID, folderId);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.storage_up:
                // Switching back reuses the folder adapter without reloading it. folderId is kept,
                // but inFolder now stops OK and the receiver from using it.
                listView.setAdapter(mailboxAdapter);
                headerUp.setVisibility(View.GONE);
                inFolder = false;
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Message rows inside a folder are not selectable, so clicks are ignored there.
        if (!inFolder) {
            // The header row takes position 0, so the first folder arrives as position 1 and maps
            // to adapter index 0.
            folderId = mailboxAdapter.getItem(position - 1 /* Header view adds +1 in position */).getId();
            Bundle data = new Bundle();
            data.putString("FOLDER_ID", folderId);
            // An offset of 0 asks for the folder's mail from the start.
            data.putInt("LOAD_OFFSET", 0);
            Message message = Message.obtain(null, CommandType.MAIL_LIST_FOLDER_MAILS);
            message.setData(data);
            sendMessage(message);
            // The UI switches to the folder even when the send was dropped, showing cached
            // messages now. The receiver refreshes them once loading finishes.
            inFolder = true;
            headerUp.setVisibility(View.VISIBLE);
            updateFolder(folderId);
        }
    }

    /**
     * If the service is not connected, this returns before showing progress, and no request is
     * sent.
     */
    private void sendMessage(Message message) {
        if (messenger == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            // On a failed send the spinner is hidden here, because no broadcast will arrive to
            // hide it.
            progressBar.setVisibility(View.GONE);
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    private void updateFolders() {
        // Folders come only from the cached mailbox. This activity never asks the service for
        // them.
        MailboxFolderCollection mailboxFolderCollection = new MailboxFolderCollection(CacheManager.getInstance().getMailbox());
        mailboxAdapter.swapData(mailboxFolderCollection);
    }

    @SuppressWarnings("unchecked")
    private void updateFolder(String folderId) {
        // Looks the folder up by id in the cached mailbox and wraps its messages for the adapter.
        MailboxMessageCollection mailboxMessageCollection = new MailboxMessageCollection(
                CacheManager.getInstance().getMailbox().getById(folderId).getMessages());
        messagesAdapter.swapData(mailboxMessageCollection);
        listView.setAdapter(messagesAdapter);
    }

    private class OkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressBar.setVisibility(View.GONE);
            int message = intent.getIntExtra("MESSAGE", -1);
            // All three conditions must hold. For example, if folder A is opened, then Up, then B,
            // a late result naming A does not equal B and is ignored.
            if (message == CommandType.MAIL_LIST_FOLDER_MAILS && inFolder && folderId.equals(intent.getStringExtra("EXTRA"))) {
                updateFolder(intent.getStringExtra("EXTRA"));
            }
        }
    }
}
