/*
 * Shows the user's email aliases and lets them create one or delete one, with every change done by
 * the bound JaldevanService. Requests go out as Messenger messages from sendMessage, and replies
 * come back as OK, SUCCESS or ERROR broadcasts tagged with the original message type under
 * "MESSAGE". A long click opens a contextual action mode that holds a single selected row; the
 * delete request sends that row's alias, which its success handler then drops. The alias list is
 * always rebuilt from CacheManager's mail settings, not from the broadcast itself.
 */
package com.jaldevan.secure.email.ui.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.MailSettings;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;
import com.jaldevan.secure.email.ui.adapters.AliasesAdapter;
import com.jaldevan.secure.email.ui.dialogs.InputDialog;

import java.util.List;

public class AliasesActivity extends ListActivity implements InputDialog.OnInputDoneListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private AliasesAdapter adapter;
    /**
     * Non-null only while the contextual delete bar is open; it is set in onCreateActionMode,
     * cleared in onDestroyActionMode, and the click handlers branch on it.
     */
    private ActionMode actionMode;
    private OkReceiver okReceiver;
    private SuccessReceiver successReceiver;
    private ErrorReceiver errorReceiver;
    private ProgressDialog progressDialog;
    private MailSettings.EmailAlias deletedAlias;

    /**
     * Null until the service binds and again after it disconnects; while it is null, sendMessage
     * drops requests without showing the spinner.
     */
    private Messenger messenger;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
            sendUpdateAliases();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        setContentView(R.layout.empty_list_layout);
        getListView().setEmptyView(findViewById(android.R.id.empty));
        adapter = new AliasesAdapter(getApplicationContext(), R.layout.alias_list_item);
        setListAdapter(adapter);

        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_wait));

        okReceiver = new OkReceiver();
        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the calls in onPause, so replies are handled only while the activity is in
        // the foreground; broadcasts sent while it is paused are not received.
        bindService(new Intent(getApplicationContext(), JaldevanService.class), serviceConnection, BIND_AUTO_CREATE);
        ContextCompat.registerReceiver(this, okReceiver, new IntentFilter(Actions.OK), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, successReceiver, new IntentFilter(Actions.SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, errorReceiver, new IntentFilter(Actions.ERROR), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(serviceConnection);
        unregisterReceiver(okReceiver);
        unregisterReceiver(successReceiver);
        unregisterReceiver(errorReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_aliases_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_aliases_create:
                InputDialog createDialog = new InputDialog(this);
                createDialog.setListener(this);
                createDialog.setTitle(R.string.create_alias_title);
                createDialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the spinner before sending; only the receivers ever hide it, never this method.
     */
    private void sendMessage(Message msg) {
        if(messenger == null) {
            return;
        }
        progressDialog.show();
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
    }

    private void sendUpdateAliases() {
        Message msg = Message.obtain(null, CommandType.SETTINGS_GET);
        sendMessage(msg);
    }

    /**
     * Sends the id of the alias at the adapter's selected position under ALIAS_ID, and keeps that
     * alias for SuccessReceiver to drop locally, whatever the selection is when the reply arrives.
     */
    private void sendDeleteAlias() {
        Bundle bundle = new Bundle();

        MailSettings.EmailAlias alias = adapter.getItem(adapter.getSelectedItemPosition());
        deletedAlias = alias;

        bundle.putLong("ALIAS_ID", alias.getId());
        Message msg = Message.obtain(null, CommandType.ALIASES_DELETE);
        msg.setData(bundle);
        sendMessage(msg);
    }

    @Override
    public void onInputDone(String inputText) {
        Bundle bundle = new Bundle();
        bundle.putString("ALIAS_NAME", inputText);
        Message msg = Message.obtain(null, CommandType.ALIASES_CREATE);
        msg.setData(bundle);
        sendMessage(msg);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside the contextual mode a tap does nothing; inside it a tap moves the single
        // selection.
        if(actionMode == null) {
            return;
        }
        adapter.setSelectedItemPosition(position);
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(actionMode != null) {
            return false;
        }
        // startActionMode calls onCreateActionMode before it returns, which stores the mode in
        // actionMode, so the invalidate below can run onPrepareActionMode to build the delete
        // menu.
        startActionMode(new SingleChoiceModeListener());
        actionMode.invalidate();
        adapter.setSelectedItemPosition(position);
        adapter.notifyDataSetInvalidated();
        return true;
    }

    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every error hides the spinner; the toast is skipped when the failed request type is
            // LOGOUT or the message is empty, and a missing MESSAGE extra reads as -1 and still shows
            // it.
            progressDialog.hide();

            com.jaldevan.secure.email.confideskserverapi.models.Error error =
                    (com.jaldevan.secure.email.confideskserverapi.models.Error) intent.getSerializableExtra("EXTRA");
            int srcMsgType = intent.getIntExtra("MESSAGE", -1);

            if(srcMsgType != CommandType.LOGOUT && !TextUtils.isEmpty(error.getFullMessage())) {
                Toast.makeText(getApplicationContext(), error.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class SuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();

            Success success = (Success) intent.getSerializableExtra("EXTRA");
            // Only a true result changes local state; the server's message is toasted either way
            // when it is non-empty.
            if(success.getResult()) {
                int srcMsgType = intent.getIntExtra("MESSAGE", -1);
                switch(srcMsgType) {
                    // Same type as the create request in onInputDone: reload the list so the new
                    // alias appears.
                    case CommandType.ALIASES_CREATE:
                        sendUpdateAliases();
                        break;
                    // Same type as sendDeleteAlias: remove the alias from both the cached settings
                    // and the adapter so they agree without a reload, then close the mode if it is
                    // still open, which resets the selection to -1.
                    case CommandType.ALIASES_DELETE:
                        MailSettings.EmailAlias alias = deletedAlias;
                        CacheManager.getInstance().getMailSettings().getAliases().remove(alias);
                        adapter.remove(alias);
                        if(actionMode != null) {
                            actionMode.finish();
                        }
                        break;
                }
            }

            if(!TextUtils.isEmpty(success.getFullMessage())) {
                Toast.makeText(getApplicationContext(), success.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class OkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int srcMsgType = intent.getIntExtra("MESSAGE", -1);
            // Only the reply to the list request is handled; the adapter is refilled from the
            // cached mail settings.
            if(srcMsgType == CommandType.SETTINGS_GET) {
                progressDialog.hide();
                List<MailSettings.EmailAlias> aliases = CacheManager.getInstance().getMailSettings().getAliases();
                adapter.clear();
                adapter.addAll(aliases);
            }
        }
    }

    private class SingleChoiceModeListener implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // onPrepareActionMode runs on creation and again on each invalidate, so clearing first
            // keeps the delete item from being inflated twice.
            menu.clear();
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_aliases_contextual, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch(item.getItemId()) {
                case R.id.menu_aliases_contextual_delete:
                    sendDeleteAlias();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting to -1 removes the highlight whenever the bar closes, whether after a
            // successful delete or when the user backs out.
            actionMode = null;
            adapter.setSelectedItemPosition(-1);
            adapter.notifyDataSetChanged();
        }
    }
}
