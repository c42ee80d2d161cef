/*
 * Builds the settings menu as a plain text list and maps each tapped row to an action. Three rows
 * open activities directly. For client-side-encryption users, two more rows are added: one sends
 * the private key to JaldevanService, and the other opens the key-password screen. While resumed,
 * the fragment binds the service and requests settings on connect. Its receivers clear the
 * title-bar spinner, and when a key-share reply succeeds they show the returned token in a dialog.
 */
package com.jaldevan.secure.email.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.encryption.EncryptionManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.activities.AliasesActivity;
import com.jaldevan.secure.email.ui.activities.ChangeKeyPasswordActivity;
import com.jaldevan.secure.email.ui.activities.MailSettingsActivity;
import com.jaldevan.secure.email.ui.activities.SignaturesActivity;
import com.jaldevan.secure.email.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class SettingsFragment extends ListFragment implements
        AdapterView.OnItemClickListener {


    /**
     * Registered only between onResume and onPause, like successReceiver.
     */
    private OkReceiver okReceiver;
    private SuccessReceiver successReceiver;
    /**
     * Null before the service connects and after it disconnects; set in onServiceConnected.
     */
    private Messenger messenger;
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareAdapter();
        okReceiver = new OkReceiver();
        successReceiver = new SuccessReceiver();
    }

    /**
     * The order of the add calls fixes the row positions that onItemClick switches on.
     */
    private void prepareAdapter() {
        adapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_list_item_1);
        adapter.add(getString(R.string.fragment_settings_signatures));
        adapter.add(getString(R.string.fragment_settings_aliases));
        adapter.add(getString(R.string.title_mail_settings));
        // Evaluated once, at creation; if the cached user's flag changes later, the list is not
        // rebuilt. A non-CSE user gets three rows, positions 0 to 2, so cases 3 and 4 in
        // onItemClick never fire.
        if (isCse()) {
            adapter.add(getString(R.string.label_share_key));
            adapter.add(getString(R.string.label_change_key_password));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Uses ListFragment's default list layout, unlike fragments that inflate their own empty
        // view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each bind leads to onServiceConnected, which sends SETTINGS_GET, so settings are
        // requested on every resume.
        getActivity().bindService(
                new Intent(getActivity(), JaldevanService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        ContextCompat.registerReceiver(getActivity(), okReceiver,
                new IntentFilter(Actions.OK),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), successReceiver,
                new IntentFilter(Actions.SUCCESS),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getActivity().unbindService(serviceConnection);
        getActivity().unregisterReceiver(okReceiver);
        getActivity().unregisterReceiver(successReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions must track prepareAdapter's order: moving or inserting a row there changes
        // which action each tap runs.
        switch (position) {
            case 0:
                openActivity(SignaturesActivity.class);
                break;
            case 1:
                openActivity(AliasesActivity.class);
                break;
            case 2:
                openActivity(MailSettingsActivity.class);
                break;
            case 3:
                shareKey();
                break;
            case 4: {
                changeKeyPassword();
                break;
            }
        }
    }

    private void changeKeyPassword() {
        Intent intent = new Intent(getActivity(), ChangeKeyPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Reads the whole private key file into a string and sends it to the service under
     * "PRIVATE_KEY". If the read fails, it logs, toasts, and sends nothing.
     */
    private void shareKey() {
        try {
            String key = FileUtils.getStringFromFile(new File(
                    EncryptionManager.getInstance().getPrivateKeyFilePath()));
            Bundle data = new Bundle();
            data.putString("PRIVATE_KEY", key);
            Message msg = Message.obtain(null, 62);
            msg.setData(data);
            sendMessage(msg);
        } catch (IOException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
            Toast.makeText(getActivity(), R.string.toast_can_not_read_private_key,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Depends on CacheManager already holding the user.
     */
    private boolean isCse() {
        return CacheManager.getInstance().getUser().isCseUser();
    }

    private void openActivity(Class activity) {
        Intent intent = new Intent(getActivity(), activity);
        startActivity(intent);
    }

    /**
     * Shows only the title-bar spinner; the OK and success receivers clear it.
     */
    private void sendMessage(Message msg) {
        getActivity().setProgressBarIndeterminateVisibility(true);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
            Message msg = Message.obtain(null, CommandType.SETTINGS_GET);
            sendMessage(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }

    };

    private class OkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any OK broadcast only stops the spinner; its payload is not read.
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
    }

    private class SuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().setProgressBarIndeterminateVisibility(false);
            Success response = (Success) intent.getSerializableExtra("EXTRA");
            // A missing extra yields -1; only CSE_SHARE_KEY is acted on, and only when the result
            // is true.
            int msg = intent.getIntExtra("MESSAGE", -1);
            switch (msg) {
                case CommandType.CSE_SHARE_KEY:
                    if (response.getResult()) {
                        showSharedToken(response.getSharedToken());
                    }
                    break;
            }
        }
    }

    private void showSharedToken(String token) {
        String message = prepareMessage(token);
        // The null button listener means OK just dismisses the dialog.
        AlertDialog infoDialog = (new AlertDialog.Builder(getActivity()))
                .setTitle(R.string.dialog_input_title_token)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
        infoDialog.show();
    }

    private String prepareMessage(String token) {
        String name = CacheManager.getInstance().getUser().getUserName();
        // Arguments go in the order user name, then token, so the format resource's placeholders
        // must take them in that order.
        return String.format(
                getString(R.string.dialog_input_sharing_message_format),
                name, token);
    }

}
