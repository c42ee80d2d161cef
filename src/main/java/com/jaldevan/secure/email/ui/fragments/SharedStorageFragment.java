/*
 * Shows the shared storage objects of one owner as a list with an "up" header row, filling it from
 * the shared data in CacheManager and asking JaldevanService for fresh lists through a bound
 * Messenger. Requests go out as Messages carrying Bundles, and the replies come back as OK,
 * SUCCESS and ERROR broadcasts. Three receivers handle them: each hides the progress indicators,
 * and some rebuild the list from the cache. Binding and receiver registration happen in onResume
 * and are undone in onPause. A long press starts an action mode in which the checked items can be
 * moved or copied (a folder is picked in FolderChooseActivity under request codes 1 and 2) or
 * unshared.
 */
package com.jaldevan.secure.email.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.Error;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.activities.FolderChooseActivity;
import com.jaldevan.secure.email.ui.adapters.StorageListAdapter;

public class SharedStorageFragment extends ListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        View.OnClickListener {
    private StorageListAdapter adapter;
    private View header;
    private ProgressDialog progressDialog;
    private Messenger messenger;
    /**
     * Read from the "OWNER_ID" argument; it selects the top-level cached collection and is sent
     * with the first load request after binding.
     */
    private long ownerId;
    /**
     * Folder currently shown; null means the owner's top level, where "up" leaves the fragment
     * instead of climbing.
     */
    private StorageObject folder;

    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; item clicks and long
     * presses branch on it.
     */
    private ActionMode actionMode;

    private OkReceiver okReceiver;
    private SuccessReceiver successReceiver;
    private ErrorReceiver errorReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new StorageListAdapter(getActivity(), R.layout.storage_list_item);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_wait));

        okReceiver = new OkReceiver();
        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();
        setupHeader();
        ownerId = getArguments().getLong("OWNER_ID");
        // Fills the list from the cache at once, so items appear before any reply from the
        // service.
        updateContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header takes list position 0, so every adapter index is the list position minus one.
        getListView().addHeaderView(header);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The list request is sent again on every connect, and each onResume rebinds, so
            // coming back to the fragment refreshes the top-level list for ownerId.
            messenger = new Messenger(service);
            Bundle bundle = new Bundle();
            bundle.putLong("OWNER_ID", ownerId);
            Message message = Message.obtain(null, CommandType.FILE_STORAGE_SHARED_FILES);
            message.setData(bundle);
            // The silent variant shows only the activity's indeterminate progress, not the
            // blocking dialog.
            sendMessageSilent(message);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        getActivity().bindService(new Intent(getActivity(), JaldevanService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Not exported, so these receivers get only the app's own OK, SUCCESS and ERROR
        // broadcasts.
        ContextCompat.registerReceiver(getActivity(), okReceiver, new IntentFilter(Actions.OK), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), successReceiver, new IntentFilter(Actions.SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), errorReceiver, new IntentFilter(Actions.ERROR), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every bind and registration from onResume is undone here, so paired calls stay balanced
        // across pause and resume cycles.
        getActivity().unbindService(serviceConnection);
        getActivity().unregisterReceiver(okReceiver);
        getActivity().unregisterReceiver(successReceiver);
        getActivity().unregisterReceiver(errorReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.storage_up: {
                // Selection ends before the list contents change, because the checked indexes
                // would otherwise point at the replaced items.
                if (actionMode != null) {
                    actionMode.finish();
                }
                if (folder == null) {
                    getFragmentManager().popBackStack();
                } else {
                    // Looks up the parent by id anywhere in the shared object tree. If none is
                    // found, folder becomes null and the owner's top-level list is shown. For
                    // example, a folder with parentId 7 switches the list to the content of object
                    // 7 when 7 exists.
                    folder = CacheManager.getInstance().getSharedData().getObjects().getByIdRecursively(folder.getParentId());
                    StorageObjectCollection data;
                    if (folder == null) {
                        data = CacheManager.getInstance().getSharedData().getForOwner(ownerId);
                    } else {
                        data = folder.getContent();
                    }
                    // Sorted before it reaches the adapter, as in updateContent.
                    data.sort();
                    adapter.clear();
                    adapter.addAll(data);
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the "up" header, so list positions are shifted by one
        if (actionMode != null) {
            // In action mode a tap toggles the item's check, and invalidate reruns
            // onPrepareActionMode to update the count.
            adapter.toggleCheckedItem(position - 1);
            actionMode.invalidate();
        } else {
            // Outside action mode, taps on the header are ignored here because the header's own
            // click listener handles "up".
            if (position > 0) {
                if (adapter.getItem(position - 1).getInfo().isDir()) {
                    // Only directories open. The cached content for the folder's share id is shown
                    // first, then a fresh list is requested; OkReceiver rebuilds the list when it
                    // arrives.
                    folder = adapter.getItem(position - 1);
                    updateContent();
                    sendLoadItemsMessage(folder.getShareId());
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (actionMode != null) {
            return false;
        }
        // The item is checked first, so the count shown by invalidate below already includes it.
        adapter.setItemChecked(position - 1, true);
        getActivity().startActionMode(new MultipleChoiceModeListener());
        // This works only because startActionMode has already assigned actionMode through
        // onCreateActionMode.
        actionMode.invalidate();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The action mode stays open while FolderChooseActivity runs, so the adapter still
            // holds the checked ids.
            long[] ids = adapter.getCheckedItemsIds();
            // Falls back to -1 when the chooser returns no folder id.
            long newFolderId = data.getLongExtra("SELECTED_FOLDER_ID", -1l);
            Bundle bundle;
            Message message;
            switch (requestCode) {
                // Request code 1 is move and 2 is copy, matching the codes passed in
                // onActionItemClicked.
                case 1: {
                    bundle = new Bundle();
                    bundle.putLongArray("IDS_LIST", ids);
                    bundle.putString("FROM", "");
                    bundle.putLong("FOLDER_ID", newFolderId);
                    message = Message.obtain(null, CommandType.FILE_STORAGE_MOVE);
                    message.setData(bundle);
                    sendMessage(message);
                    break;
                }
                case 2: {
                    bundle = new Bundle();
                    bundle.putLongArray("IDS_LIST", ids);
                    bundle.putLong("FOLDER_ID", newFolderId);
                    message = Message.obtain(null, CommandType.FILE_STORAGE_COPY);
                    message.setData(bundle);
                    sendMessage(message);
                    break;
                }
            }

        }
        // Passed to super for every result, including cancelled ones.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupHeader() {
        // Inflated without a parent; onViewCreated attaches it to the list.
        header = View.inflate(getActivity(), R.layout.view_up_header, null);
        TextView upText = header.findViewById(R.id.storage_up);
        upText.setText(R.string.up);
        upText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_level_up, 0, 0, 0);
        upText.setClickable(true);
        upText.setOnClickListener(this);
    }

    /**
     * Shows the blocking progress dialog, which the broadcast receivers hide when any reply
     * arrives.
     */
    private void sendMessage(Message message) {
        progressDialog.show();
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
    }

    private void sendMessageSilent(Message message) {
        getActivity().setProgressBarIndeterminateVisibility(true);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
    }

    /**
     * The folder's share id travels under the "OWNER_ID" key, reusing the same command as the
     * top-level load.
     */
    private void sendLoadItemsMessage(long shareId) {
        Bundle bundle = new Bundle();
        bundle.putLong("OWNER_ID", shareId);
        Message message = Message.obtain(null, CommandType.FILE_STORAGE_SHARED_FILES);
        message.setData(bundle);
        sendMessageSilent(message);
    }

    private void sendUnShareMessage() {
        // Unshares only the checked items; the action mode is not finished here.
        long[] ids = adapter.getCheckedItemsIds();
        Bundle bundle = new Bundle();
        bundle.putLongArray("IDS_LIST", ids);
        Message message = Message.obtain(null, CommandType.FILE_STORAGE_UNSHARE);
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Chooses the cached collection by owner: ownerId at the top level, otherwise the folder's
     * share id. For example, a folder with shareId 42 shows getForOwner(42).
     */
    private void updateContent() {
        StorageObjectCollection data;
        if (folder == null) {
            data = CacheManager.getInstance().getSharedData().getForOwner(ownerId);
        } else {
            data = CacheManager.getInstance().getSharedData().getForOwner(folder.getShareId());
        }
        data.sort();
        adapter.clear();
        adapter.addAll(data);
    }

    /**
     * Clears both progress indicators for any OK reply, but rebuilds the list only after a
     * shared-files load.
     */
    private class OkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();
            getActivity().setProgressBarIndeterminateVisibility(false);
            int message = intent.getIntExtra("MESSAGE", -1);
            switch (message) {
                case CommandType.FILE_STORAGE_SHARED_FILES: {
                    updateContent();
                    break;
                }
            }
        }
    }

    private class SuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();
            getActivity().setProgressBarIndeterminateVisibility(false);
            // The SUCCESS broadcast carries a Success object in "EXTRA" and the command type in
            // "MESSAGE".
            Success success = (Success) intent.getSerializableExtra("EXTRA");
            int messageType = intent.getIntExtra("MESSAGE", -1);

            switch (messageType) {
                case CommandType.FILE_STORAGE_MOVE: {
                    if (success.getResult()) {
                        // Checked ids are read before actionMode.finish, which calls
                        // adapter.exitMultiMode. The moved objects are removed from the shared
                        // cache so that updateContent no longer lists them.
                        long[] checked = adapter.getCheckedItemsIds();
                        CacheManager.getInstance().getSharedData().getObjects().removeByIds(checked);
                        updateContent();
                        actionMode.finish();
                        // Clears the current folder held in the file storage cache after a move.
                        CacheManager.getInstance().getFileStorage().setCurrentFolder(null);
                    }
                    break;
                }
            }

            // A non-empty message is shown for every success type, not only moves.
            if (!TextUtils.isEmpty(success.getFullMessage())) {
                Toast.makeText(getActivity(), success.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();
            getActivity().setProgressBarIndeterminateVisibility(false);
            Error error = (Error) intent.getSerializableExtra("EXTRA");
            int message = intent.getIntExtra("MESSAGE", -1);
            // Errors reported for LOGOUT show no toast; all other errors show their message when
            // it is non-empty.
            if (message != CommandType.LOGOUT) {
                if (!TextUtils.isEmpty(error.getFullMessage())) {
                    Toast.makeText(getActivity(), error.getFullMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Drives the contextual bar for multi-selection and keeps actionMode and the adapter's multi
     * mode in step.
     */
    private class MultipleChoiceModeListener implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            adapter.enterMultiMode();
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is rebuilt on each invalidate, and the title shows the checked count. When
            // the count reaches zero, for example after the last item is unchecked, the mode
            // finishes.
            menu.clear();
            int itemCount = adapter.getCheckedItemsCount();
            mode.setTitle(String.valueOf(itemCount));
            if (itemCount != 0) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_shared_data_contextual, menu);
            } else {
                mode.finish();
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.menu_shared_data_contextual_move: {
                    // The result comes back to onActivityResult with code 1, which sends a move.
                    startActivityForResult(new Intent(getActivity(), FolderChooseActivity.class),
                            1);
                    break;
                }
                case R.id.menu_shared_data_contextual_copy: {
                    startActivityForResult(new Intent(getActivity(), FolderChooseActivity.class),
                            2);
                    break;
                }
                case R.id.menu_shared_data_contextual_unshare: {
                    sendUnShareMessage();
                    break;
                }
                default: {
                    // Returning false leaves unknown items for other handlers.
                    result = false;
                }
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving multi mode and clearing actionMode lets taps open folders again.
            adapter.exitMultiMode();
            actionMode = null;
        }
    }
}
