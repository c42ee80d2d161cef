/*
 * Shows the user's contact groups in a list and lets them create, rename and delete groups. It
 * does this by sending command messages to a bound service and reacting to the result broadcasts
 * that come back. While resumed, the fragment binds JaldevanService and registers OK, success and
 * error receivers. On connection it asks for the group list, and the OK broadcast for that command
 * reloads the adapter from the CacheManager's group collection. Selection state lives in the
 * adapter's selected position and in the actionMode field, which the contextual action bar
 * callback sets and clears.
 */
package com.jaldevan.secure.email.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.GroupCollection;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Group;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.adapters.GroupsAdapter;
import com.jaldevan.secure.email.ui.dialogs.InputDialog;

/**
 * A tap opens ContactsFragment for the tapped group. A long press starts a single-choice action
 * mode that offers edit and delete for the selected group.
 */
public class GroupsFragment extends ListFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private InputDialog inputDialog;

    /**
     * Null until the service connects and again after it disconnects; sendMessage drops any
     * message sent while it is null.
     */
    private Messenger messenger;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; onItemClick uses it to
     * choose between navigating and moving the selection.
     */
    private ActionMode actionMode;

    /**
     * Kept so SuccessReceiver can remove this exact group from the adapter and the cache once a
     * delete succeeds; each sendDeleteGroup call overwrites it.
     */
    private Group groupToDelete = null;

    private OkReceiver okReceiver;
    private SuccessReceiver successReceiver;
    private ErrorReceiver errorReceiver;

    private GroupsAdapter adapter;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            messenger = new Messenger(service);
            // If the cache already holds groups, they are shown at once instead of waiting for the
            // OK broadcast of the list request just sent.
            sendRefreshGroups();
            if (CacheManager.getInstance().getGroups().size() > 0) {
                updateContent();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        okReceiver = new OkReceiver();
        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();
        // The adapter and dialog are built once per fragment instance and reused when the view is
        // recreated, so the list keeps its data across view rebuilds.
        adapter = new GroupsAdapter(getActivity(), R.layout.list_item_group);
        inputDialog = new InputDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.empty_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(adapter);
        // The layout's android.R.id.empty view is shown while the adapter has no groups.
        getListView().setEmptyView(view.findViewById(android.R.id.empty));
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding and the three receiver registrations are paired one-for-one with the calls in
        // onPause, so the fragment only reacts to broadcasts while resumed.
        getActivity().bindService(new Intent(getActivity(), JaldevanService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        ContextCompat.registerReceiver(getActivity(), okReceiver,
                new IntentFilter(Actions.OK), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), successReceiver,
                new IntentFilter(Actions.SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), errorReceiver,
                new IntentFilter(Actions.ERROR), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror onResume exactly; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().unbindService(serviceConnection);
        getActivity().unregisterReceiver(okReceiver);
        getActivity().unregisterReceiver(successReceiver);
        getActivity().unregisterReceiver(errorReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_groups_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_groups_create) {
            inputDialog.setTitle(R.string.dialog_input_title_create_group);
            inputDialog.setListener(new CreateInputListener());
            inputDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (actionMode == null) {
            // Outside action mode a tap navigates, and the back stack entry lets Back return to
            // this list.
            long groupId = adapter.getItem(position).getId();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, ContactsFragment.newInstance(groupId));
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            // Inside action mode a tap only moves the selection; invalidate reruns
            // onPrepareActionMode so the menu matches the new position.
            adapter.setSelectedItemPosition(position);
            actionMode.invalidate();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press while a mode is already open is not consumed and starts no second mode.
        if (actionMode != null) {
            return false;
        }
        adapter.setSelectedItemPosition(position);
        // Activity.startActionMode calls onCreateActionMode before returning, which assigns
        // actionMode before it is invalidated on the next line.
        getActivity().startActionMode(new SingleChoiceModeListener());
        actionMode.invalidate();
        return true;
    }


    /**
     * Turns on the activity's progress indicator before sending; one of the three receivers turns
     * it off when the service answers. A RemoteException is only logged.
     */
    private void sendMessage(Message msg) {
        if (messenger == null) {
            return;
        }
        getActivity().setProgressBarIndeterminateVisibility(true);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
    }

    private void sendRefreshGroups() {
        sendMessage(Message.obtain(null, CommandType.CONTACTS_LIST_GROUPS));
    }

    private void sendCreateGroup(String groupName) {
        Bundle data = new Bundle();
        data.putString("GROUP_NAME", groupName);
        Message msg = Message.obtain(null, CommandType.CONTACTS_CREATE_GROUP);
        msg.setData(data);
        sendMessage(msg);
    }

    private void sendEditGroup(String groupName) {
        // Reads the current selection, so it must run before the action mode finishes and resets
        // the selection to -1.
        Group g = adapter.getItem(adapter.getSelectedItemPosition());
        long groupId = g.getId();
        Bundle data = new Bundle();
        data.putString("GROUP_NAME", groupName);
        data.putLong("GROUP_ID", groupId);
        Message msg = Message.obtain(null, CommandType.CONTACTS_EDIT_GROUP);
        msg.setData(data);
        sendMessage(msg);
    }

    private void sendDeleteGroup() {
        // Also depends on a live selection; the stored group is used later when the success
        // broadcast arrives.
        groupToDelete = adapter.getItem(adapter.getSelectedItemPosition());
        long groupId = groupToDelete.getId();
        Bundle data = new Bundle();
        data.putLong("GROUP_ID", groupId);
        Message msg = Message.obtain(null, CommandType.CONTACTS_DELETE_GROUP);
        msg.setData(data);
        sendMessage(msg);
    }


    /**
     * Replaces the adapter's contents with the cached collection rather than merging.
     */
    private void updateContent() {
        GroupCollection groups = CacheManager.getInstance().getGroups();
        adapter.updateData(groups);
    }

    private void showAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.alert_delete_group_title);
        alert.setMessage(R.string.alert_delete_message);
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The delete is sent before finishing the mode because onDestroyActionMode clears
                // the selection that sendDeleteGroup reads.
                sendDeleteGroup();
                actionMode.finish();
            }
        });
        alert.create().show();
    }


    private class SingleChoiceModeListener implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stores the mode so the fragment's other handlers can invalidate or finish it.
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.clear();
            // Edit and delete items are added only for positions above 0. For example, a selection
            // of 0 or the cleared value -1 leaves the bar with an empty menu.
            if (adapter.getSelectedItemPosition() > 0) {
                mode.getMenuInflater().inflate(R.menu.menu_groups_contextual, menu);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Looked up before the switch so the edit dialog can be prefilled with the group's
            // current name.
            Group group = adapter.getItem(adapter.getSelectedItemPosition());
            switch (item.getItemId()) {
                case R.id.menu_groups_edit:
                    inputDialog.setTitle(R.string.dialog_input_title_edit_group);
                    inputDialog.setData(group.getName());
                    inputDialog.setListener(new EditInputListener());
                    inputDialog.show();
                    return true;
                case R.id.menu_groups_delete:
                    showAlert();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            // Resetting to -1 clears the highlighted row and marks that no group is selected.
            adapter.setSelectedItemPosition(-1);
        }
    }

    private class EditInputListener implements InputDialog.OnInputDoneListener {
        @Override
        public void onInputDone(String text) {
            sendEditGroup(text);
            // Same ordering as the delete path: the edit is sent first, then finishing the mode
            // clears the selection.
            actionMode.finish();
        }
    }

    private class CreateInputListener implements InputDialog.OnInputDoneListener {
        @Override
        public void onInputDone(String text) {
            sendCreateGroup(text);
        }
    }


    /**
     * Hides the progress indicator for any error and shows the server's message, except for LOGOUT
     * failures or an empty message.
     */
    private class ErrorReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().setProgressBarIndeterminateVisibility(false);
            com.jaldevan.secure.email.confideskserverapi.models.Error error =
                    (com.jaldevan.secure.email.confideskserverapi.models.Error) intent.getSerializableExtra("EXTRA");
            // The command type the service echoes back; -1 when the extra is absent.
            int action = intent.getIntExtra("MESSAGE", -1);
            if (action != CommandType.LOGOUT && !TextUtils.isEmpty(error.getFullMessage())) {
                Toast.makeText(getActivity(), error.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class SuccessReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().setProgressBarIndeterminateVisibility(false);
            Success success = (Success) intent.getSerializableExtra("EXTRA");
            int action = intent.getIntExtra("MESSAGE", -1);
            // On a successful delete the removed group is dropped from the adapter and the cache
            // right away, before the fresh list arrives.
            if (success.getResult() && action == CommandType.CONTACTS_DELETE_GROUP) {
                adapter.remove(groupToDelete);
                CacheManager.getInstance().getGroups().remove(groupToDelete);
            }
            // Every success broadcast, whether create, edit or delete and whatever its result,
            // triggers a new list request so the list reflects the server.
            sendRefreshGroups();
            if (!TextUtils.isEmpty(success.getFullMessage())) {
                Toast.makeText(getActivity(), success.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only the list-groups command reloads the adapter; OK replies for other commands just hide
     * the progress indicator.
     */
    private class OkReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().setProgressBarIndeterminateVisibility(false);
            int action = intent.getIntExtra("MESSAGE", -1);
            if (action == CommandType.CONTACTS_LIST_GROUPS) {
                updateContent();
            }
        }
    }

}
