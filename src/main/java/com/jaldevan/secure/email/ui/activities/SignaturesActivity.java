/*
 * Lists the user's signatures and lets them create, edit, delete and pick one, talking to
 * JaldevanService only through a Messenger and hearing back through three broadcast receivers.
 * onResume binds the service and registers the receivers, and onPause undoes both; the first load
 * request (SIGNATURES_GET_ALL) goes out as soon as the connection arrives. Every request shows one shared
 * progress dialog, and each receiver hides it, using the MESSAGE extra to tell which request
 * answered. Successful create, edit, save and delete replies trigger another load, and the OK
 * reply to a load refills the adapter from CacheManager's signature collection.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.SignatureCollection;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.Signature;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;
import com.jaldevan.secure.email.ui.adapters.SignaturesAdapter;
import com.jaldevan.secure.email.ui.dialogs.SignatureDialog;

/**
 * Activity which displays custom signatures.
 */

public class SignaturesActivity extends ListActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        SignatureDialog.Callback {

    // Allow to send messages to service
    private Messenger messenger;

    // Progress dialog which display when request is sending
    private ProgressDialog progressDialog;

    /**
     * Holds two separate markers: the selected position that the contextual edit and delete
     * actions read, and the checked item that sendSaveSignaturesSettings reads.
     */
    private SignaturesAdapter adapter;

    // This interface provide some features for interaction with contextual menu
    private ActionMode actionMode;

    /**
     * The service is bound again on every onResume, so each return to the activity reloads the
     * list from the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);

            sendLoadSignatures();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the messenger cleared, sendMessage does nothing and shows no dialog until the
            // service connects again.
            messenger = null;
        }
    };

    private OkReceiver okReceiver;

    private SuccessReceiver successReceiver;

    private ErrorReceiver errorReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Set layouts
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        setContentView(R.layout.empty_list_layout);

        // When the adapter holds no signatures, the list shows the layout's android.R.id.empty
        // view instead.
        getListView().setEmptyView(findViewById(android.R.id.empty));

        // Create adapter
        adapter = new SignaturesAdapter(getApplicationContext(), R.layout.signature_list_item);

        setListAdapter(adapter);

        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        // One dialog is reused for every request; it is created here so that any receiver can hide
        // it, whichever request it answers.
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

        // Bind to Jaldevan service
        bindService(new Intent(getApplicationContext(), JaldevanService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);

        // Register service receivers
        ContextCompat.registerReceiver(this, okReceiver, new IntentFilter(Actions.OK),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Receivers are registered as not exported, so only broadcasts from inside the app reach
        // them.
        ContextCompat.registerReceiver(this, successReceiver, new IntentFilter(Actions.SUCCESS),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, errorReceiver, new IntentFilter(Actions.ERROR),
                ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onPause() {
        // Binding and registration are paired with onResume, so each resume/pause cycle adds and
        // removes exactly one of each; replies that arrive while paused are not received.
        super.onPause();

        // Unbind Jaldevan service
        unbindService(serviceConnection);

        // Unregister service receivers
        unregisterReceiver(okReceiver);
        unregisterReceiver(successReceiver);
        unregisterReceiver(errorReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_signatures_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Sends which signature is checked for use, together with the default alias ID, rather
            // than any signature text.
            case R.id.menu_signatures_save: {
                sendSaveSignaturesSettings();
                break;
            }
            case R.id.menu_signatures_create: {
                // A null signature makes the dialog a create form; its result comes back through
                // onSignatureChanged.
                SignatureDialog dialog = new SignatureDialog(this, null, this);
                dialog.setTitle(R.string.dialog_signature_title_create);
                dialog.show();
                break;
            }
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Outside contextual mode a tap does nothing; inside it, the tap moves the single selection
     * that edit and delete then act on.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Handle item click in contextual mode
        if (actionMode == null) {
            return;
        }

        // Check item, mark current position as selected
        adapter.setSelectedItemPosition(position);
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // While a mode is active the long press is left unconsumed, so a second contextual mode is
        // never started.
        if (actionMode != null) {
            return false;
        }

        // Start contextual mode and register callback for it
        startActionMode(new SingleChoiceModeListener());
        // startActionMode calls onCreateActionMode before it returns, and that stores the mode in
        // actionMode, so the field is set here; invalidate then runs onPrepareActionMode, which
        // inflates the contextual menu.
        actionMode.invalidate();

        // Check item, mark current position as selected
        adapter.setSelectedItemPosition(position);
        adapter.notifyDataSetInvalidated();

        return true;
    }

    @Override
    public void onSignatureChanged(Signature signature) {
        Bundle bundle = new Bundle();
        bundle.putString("SIGNATURE_NAME", signature.getName());
        bundle.putString("SIGNATURE_CONTENT", signature.getContent());
        bundle.putBoolean("SIGNATURE_DEFAULT", signature.isDefault());

        // Integer.MIN_VALUE marks an unsaved signature, which goes out as SIGNATURES_CREATE with no ID;
        // any other signature goes out as SIGNATURES_EDIT with its SIGNATURE_ID.
        Message message;

        // A new signature has no ID yet
        if (signature.getId() == Integer.MIN_VALUE) {
            message = Message.obtain(null, CommandType.SIGNATURES_CREATE);
        } else {
            bundle.putLong("SIGNATURE_ID", signature.getId());
            message = Message.obtain(null, CommandType.SIGNATURES_EDIT);
        }

        message.setData(bundle);

        sendMessage(message);
    }

    // Send message to Jaldevan service
    private void sendMessage(Message message) {
        // Without a binding the request is dropped silently.
        if (messenger == null) {
            return;
        }

        // Show progress dialog before sending request
        progressDialog.show();

        try {
            // Sending request
            messenger.send(message);
        } catch (RemoteException e) {
            // No reply broadcast will come to hide the progress dialog after a failed send.
            progressDialog.hide();
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
        }
    }

    // Load custom signatures
    private void sendLoadSignatures() {
        Message message = Message.obtain(null, CommandType.SIGNATURES_GET_ALL);
        sendMessage(message);
    }

    // Delete signature
    private void sendDeleteSignature() {
        Bundle bundle = new Bundle();
        // The selected position is set only while contextual mode is active, and this is reached
        // only from the delete action in that mode.
        Signature targetSignature = adapter.getItem(adapter.getSelectedItemPosition());
        bundle.putLong("SIGNATURE_ID", targetSignature.getId());

        Message message = Message.obtain(null, CommandType.SIGNATURES_DELETE);
        message.setData(bundle);

        sendMessage(message);
    }

    // Save changes for use custom signatures
    private void sendSaveSignaturesSettings() {
        CacheManager cacheManager = CacheManager.getInstance();

        // Get checked signature and default alias ID
        Signature checkedItem = adapter.getCheckedItem();
        long aliasId = cacheManager.getMailSettings().getDefaultAliasId();

        Bundle bundle = new Bundle();
        // When nothing is checked, SIGNATURE_ID is sent as 0, alongside the default alias ID from
        // the cached mail settings.
        bundle.putLong("SIGNATURE_ID", checkedItem == null ? 0 : checkedItem.getId());
        bundle.putLong("ALIAS_ID", aliasId);

        Message message = Message.obtain(null, CommandType.SETTINGS_SAVE);
        message.setData(bundle);

        sendMessage(message);
    }

    private class OkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // OK replies hide the dialog whatever their code, but only SIGNATURES_GET_ALL changes the list.
            progressDialog.hide();

            CacheManager cacheManager = CacheManager.getInstance();
            SignatureCollection signatures = cacheManager.getSignatures();
            int message = intent.getIntExtra("MESSAGE", -1);

            switch (message) {
                case CommandType.SIGNATURES_GET_ALL: {
                    // Clearing before addAll replaces the list wholesale with the cached
                    // collection, so repeated loads never stack duplicate rows.
                    adapter.clear();
                    adapter.addAll(signatures);
                }
            }
        }
    }

    private class SuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();

            Success success = (Success) intent.getSerializableExtra("EXTRA");

            // Only a true result leads to follow-up work: each case below reloads, and a delete also
            // closes contextual mode, whose onDestroyActionMode resets the selection before the reload.
            if (success.getResult()) {
                switch (intent.getIntExtra("MESSAGE", -1)) {
                    case CommandType.SIGNATURES_CREATE:
                    case CommandType.SIGNATURES_EDIT:
                    case CommandType.SETTINGS_SAVE: {
                        // Reload signatures
                        sendLoadSignatures();
                        break;
                    }
                    case CommandType.SIGNATURES_DELETE:
                        // Finish contextual mode, unless the user has left it already
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        // Reload signatures
                        sendLoadSignatures();
                        break;
                }
            }

            // The message toast is shown whenever text is present, whether the result was true or
            // false.
            if (!TextUtils.isEmpty(success.getFullMessage())) {
                Toast.makeText(getApplicationContext(), success.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class ErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();

            com.jaldevan.secure.email.confideskserverapi.models.Error error =
                    (com.jaldevan.secure.email.confideskserverapi.models.Error) intent.getSerializableExtra("EXTRA");
            int message = intent.getIntExtra("MESSAGE", -1);

            // Error replies to LOGOUT hide the dialog but show no toast; every other code shows
            // the error text if there is any.
            if (message != CommandType.LOGOUT) {
                if (!TextUtils.isEmpty(error.getFullMessage())) {
                    Toast.makeText(getApplicationContext(), error.getFullMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Stores the mode when it is created and clears it when it is destroyed, so actionMode being
     * non-null is how the click handlers tell that contextual mode is active.
     */
    private class SingleChoiceModeListener implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Clearing first keeps repeated invalidate calls from stacking duplicate menu items.
            menu.clear();
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mode.getMenuInflater().inflate(R.menu.menu_signatures_contextual, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_signatures_edit: {
                    // Passing the existing signature makes the dialog an edit form; saving it
                    // reaches onSignatureChanged with a real ID, so SIGNATURES_EDIT is sent.
                    Signature selectedSignature = adapter.getItem(adapter.getSelectedItemPosition());
                    SignatureDialog dialog = new SignatureDialog(SignaturesActivity.this,
                            selectedSignature, SignaturesActivity.this);
                    dialog.setTitle(R.string.dialog_signature_title_edit);
                    dialog.show();
                    break;
                }
                case R.id.menu_signatures_delete: {
                    sendDeleteSignature();
                    break;
                }
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting to -1 and notifying removes the highlight and leaves no selection behind
            // for a later edit or delete.
            actionMode = null;
            // Clear selected state from adapter
            adapter.setSelectedItemPosition(-1);
            adapter.notifyDataSetChanged();
        }
    }

}
