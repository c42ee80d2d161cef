/*
 * Shows the cached mailbox folders in an expandable list and lets the user open, create, rename or
 * delete folders by messaging JaldevanService. While resumed, it binds to the service and
 * registers four broadcast receivers. Requests go out through a Messenger as Message codes with
 * Bundle data, and results come back as OK, SUCCESS, ERROR or mail-check broadcasts. An OK reply
 * to MAIL_LIST_FOLDERS reloads the folder list from CacheManager and may then start a one-time mail check,
 * whose progress appears in a list header. Long-pressing a folder starts a contextual action mode
 * that tracks the selection in the adapter for rename and delete.
 */
package com.jaldevan.secure.email.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderCollection;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.activities.ComposeMessageActivity;
import com.jaldevan.secure.email.ui.adapters.ExpandableMailboxAdapter;
import com.jaldevan.secure.email.ui.dialogs.InputDialog;

public class MailboxFoldersFragment extends Fragment implements AdapterView.OnItemLongClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    /**
     * Non-null only between FolderChoiceMode's create and destroy callbacks; the click handlers
     * use it to tell selection mode from normal browsing.
     */
    private ActionMode actionMode;

    /**
     * Holds a new MailboxFolderCollection built from the cache (see updateFolders), plus the
     * selected group and child that edit and delete act on.
     */
    private ExpandableMailboxAdapter adapter;

    private CreateFolderListener createFolderListener;
    private EditFolderListener editFolderListener;

    private ErrorReceiver errorReceiver;

    /**
     * One dialog is shared by create and rename; its listener and title are reset before every
     * show, so the last setListener decides what the entered text does.
     */
    private InputDialog inputDialog;

    private MailReceiver mailReceiver;
    /**
     * Set when the service binds and cleared on disconnect; while it is null, sendMessage and
     * sendMessageSilent drop requests without sending.
     */
    private Messenger messenger;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            messenger = new Messenger(service);
            // Offline there is nothing to fetch, so the folder list stays as loaded from the cache
            // in onCreate.
            if( !CacheManager.getInstance().isOffline() ) {
                // MAIL_LIST_FOLDERS is sent silently on every bind; OkReceiver handles its reply by
                // reloading folders and starting the mail check.
                Message msg = Message.obtain (null, CommandType.MAIL_LIST_FOLDERS);
                sendMessageSilent(msg);
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            messenger = null;
        }
    };

    private OkReceiver okReceiver;

    private ProgressDialog progressDialog;

    /**
     * Wraps the header's progress bar and text; it is hidden unless a mail-check broadcast reports
     * state 1 or 2.
     */
    private View progressContainer;

    private SuccessReceiver successReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ExpandableMailboxAdapter(getActivity());
        // Fills the adapter from the cache right away, so folders show before the service has
        // answered.
        updateFolders();

        // Blocking spinner used by sendMessage for user actions; each receiver hides it when a
        // reply arrives.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        createFolderListener = new CreateFolderListener();
        editFolderListener = new EditFolderListener();
        inputDialog = new InputDialog(getActivity());
        okReceiver = new OkReceiver();
        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();
        mailReceiver = new MailReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        this.setHasOptionsMenu(true);

        ExpandableListView listView = (ExpandableListView) inflater.inflate(android.R.layout.expandable_list_content, container, false);

        // Inflated without a parent because the list attaches it as a header; as a header it sits
        // at flat position 0, which onItemLongClick handles by converting through
        // getExpandableListPosition.
        View progressHeader = inflater.inflate(R.layout.progress_header_view, null, false);
        progressContainer = progressHeader.findViewById(R.id.progress_container);

        listView.addHeaderView(progressHeader);

        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removes the default expand/collapse arrow drawn beside each group.
        getListView().setGroupIndicator(null);
        setListAdapter(adapter);
        getListView().setOnItemLongClickListener(this);
        getListView().setOnGroupClickListener(this);
        getListView().setOnChildClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binding here and unbinding in onPause keeps the connection only while the fragment is
        // visible; each resume rebinds, so MAIL_LIST_FOLDERS is sent again when online.
        getActivity().bindService (new Intent(getActivity(), JaldevanService.class), serviceConnection , Context.BIND_AUTO_CREATE);

        // Receivers are registered as not exported, so only this app's broadcasts reach them;
        // every register here must be matched by an unregister in onPause, because unregistering a
        // receiver that was never registered throws.
        ContextCompat.registerReceiver(getActivity(), okReceiver, new IntentFilter(Actions.OK), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), successReceiver, new IntentFilter(Actions.SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), errorReceiver, new IntentFilter(Actions.ERROR), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), mailReceiver, new IntentFilter("mail_check_action"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unbindService(serviceConnection);

        getActivity().unregisterReceiver(okReceiver);
        getActivity().unregisterReceiver(successReceiver);
        getActivity().unregisterReceiver(errorReceiver);
        getActivity().unregisterReceiver(mailReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Offline, no menu is inflated, so the new-mail and new-folder actions are unavailable.
        if( !CacheManager.getInstance().isOffline() ) {
            inflater.inflate(R.menu.menu_mailbox_main, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mailbox_action_new_email:
                startActivity(new Intent(getActivity(), ComposeMessageActivity.class));
                break;
            case R.id.mailbox_action_new_folder:
                inputDialog.setListener(createFolderListener);
                inputDialog.setTitle(R.string.dialog_input_title_create);
                inputDialog.show();
                break;
        }

        // Handled items still go to super, so the return value comes from the default handling.
        return super.onOptionsItemSelected (item);
    }

    /* AdapterView.OnItemLongClickListener */

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only one action mode runs at a time; returning false leaves this long press unconsumed.
        if (actionMode != null) {
            return false;
        }

        int groupPosition = -1;
        int childPosition = -1;
        // The flat list position counts the header view, and converting it gives a packed
        // group/child position. If the packed type is neither group nor child, both indexes stay
        // -1 and the adapter gets a cleared selection.
        long packedPosition = ((ExpandableListView)parent).getExpandableListPosition(position);
        int itemType = ExpandableListView.getPackedPositionType(id);

        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        } else if(itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
            childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        }

        adapter.selectItem(groupPosition, childPosition);

        // startActionMode calls FolderChoiceMode.onCreateActionMode, which assigns actionMode
        // before returning; the invalidate on the next line relies on that to run
        // onPrepareActionMode and build the menu.
        getActivity().startActionMode(new FolderChoiceMode());
        actionMode.invalidate();

        return true;
    }

    /* ExpandableListView.OnGroupClickListener */

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // In selection mode a group tap only moves the selection (child -1) and never opens
        // messages.
        if( actionMode != null ) {
            adapter.selectItem(groupPosition, -1);
        } else if (parent.isGroupExpanded(groupPosition) || adapter.getGroup(groupPosition).getSubfolders().isEmpty()) {
            switchToMessagesFragment(adapter.getGroup(groupPosition), false);
        }

        return true;
    }

    /* ExpandableListView.OnChildClickListener */

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if( actionMode != null ) {
            adapter.selectItem(groupPosition, childPosition);
        } else {
            // Children are passed with isSubfolder true, so the messages list can tell them apart
            // from top-level folders.
            switchToMessagesFragment(adapter.getChild(groupPosition, childPosition), true);
        }

        return false;
    }

    /**
     * Looks the list up through the fragment's view on each call, so it works only while that view
     * exists.
     */
    private ExpandableListView getListView() {
        return getView().findViewById(android.R.id.list);
    }

    private TextView getProgressTextView() {
        return progressContainer.findViewById(R.id.progress_text);
    }

    private ProgressBar getProgressBar() {
        return progressContainer.findViewById(R.id.progress_bar);
    }

    private void setListAdapter(ExpandableListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * For user-started requests: shows the blocking dialog, which stays up until one of the
     * receivers hides it, or the send fails. If the service is not bound, nothing is sent and no
     * dialog appears.
     */
    private void sendMessage(Message msg) {
        if( messenger == null ) {
            return;
        }

        progressDialog.show();

        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
            progressDialog.hide();
        }
    }

    /**
     * Background variant: uses the activity's indeterminate title progress instead of a dialog,
     * and turns it off again if the send fails.
     */
    private void sendMessageSilent(Message msg) {
        if( messenger == null ) {
            return;
        }

        getActivity().setProgressBarIndeterminateVisibility(true);

        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Uses the adapter's current selection, so it must run while the action mode that set it is
     * still active; onDestroyActionMode clears the selection.
     */
    private void sendDeleteFolder() {
        MailboxFolder folder = adapter.getSelectedItem();

        Bundle data = new Bundle();
        data.putString("FOLDER_ID", folder.getId());

        Message msg = Message.obtain (null, CommandType.MAIL_DELETE_FOLDER);
        msg.setData(data);
        sendMessage(msg);
    }

    /**
     * The adapter receives a new collection built from the cached one, not the cache's own object.
     * For that reason a successful delete is removed from both, as SuccessReceiver does.
     */
    private void updateFolders() {
        MailboxFolderCollection collection = CacheManager.getInstance().getMailbox();
        MailboxFolderCollection clonedCollection = new MailboxFolderCollection(collection);
        adapter.swapData(clonedCollection);
    }

    /**
     * Sends request 100 with FULL_SYNC; its progress comes back through MailReceiver.
     */
    private void sendCheckNewMailsMessage(boolean fullSync) {
        Bundle data = new Bundle();
        data.putBoolean("FULL_SYNC", fullSync);

        Message msg = Message.obtain (null, 100);
        msg.setData(data);
        sendMessageSilent(msg);
    }

    private void checkNewMails() {
        // Runs at most once until the synchronized flag in CacheManager is reset, and never runs
        // offline.
        if (CacheManager.getInstance().isOffline() ||
                CacheManager.getInstance().isMailboxSynchronized()) {
            return;
        }

        // The flag is set before sending, so a second OK reply to MAIL_LIST_FOLDERS (for example after a rename)
        // does not start another check or show the dialog again.
        CacheManager.getInstance().setMailboxSynchronized(true);

        // Only a new database with user folders triggers the prompt. Yes sends FULL_SYNC true; No
        // and every other path send false.
        if( CacheManager.getInstance().isNewDatabase() &&
                CacheManager.getInstance().getMailbox().hasUserFolders() ) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_mail_sync_title)
                .setMessage(R.string.alert_mail_sync_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCheckNewMailsMessage(true);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCheckNewMailsMessage(false);
                    }
                })
                .create();
            alertDialog.show();
        } else {
            sendCheckNewMailsMessage(false);
        }
    }

    private void switchToMessagesFragment(MailboxFolder folder, boolean isSubfolder) {
        Bundle data = new Bundle();
        data.putSerializable("FOLDER", folder);
        data.putBoolean("IS_SUBFOLDER", isSubfolder);

        // The folder is passed serialized under FOLDER, together with IS_SUBFOLDER; adding the
        // transaction to the back stack lets Back return to this list.
        Fragment fragment = Fragment.instantiate(getActivity(), MessagesListFragment.class.getName());
        fragment.setArguments(data);

        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    private class FolderChoiceMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is cleared and rebuilt on every invalidate, so it follows the current
            // online state; offline, the action mode shows no items.
            menu.clear();
            if( !CacheManager.getInstance().isOffline() ) {
                mode.getMenuInflater().inflate(R.menu.menu_mailbox_contextual_folder, menu);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.mailbox_context_menu_folders_edit:
                    inputDialog.setListener(editFolderListener);
                    inputDialog.setTitle(R.string.dialog_input_title_edit);
                    inputDialog.show();
                    return true;
                case R.id.mailbox_context_menu_folders_delete:
                    // Delete asks for confirmation first. Only Yes sends MAIL_DELETE_FOLDER, and the
                    // selection stays until its success reply removes the folder.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_delete_folder_title)
                        .setMessage(R.string.alert_delete_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendDeleteFolder();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create();
                    alertDialog.show();
                    return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode brings back normal clicks and long presses, and -1,-1 clears the
            // adapter's selection.
            actionMode = null;
            adapter.selectItem(-1, -1);
        }
    }

    private class EditFolderListener implements InputDialog.OnInputDoneListener {
        @Override
        public void onInputDone(String text) {
            // Reads the selection when the text is confirmed, so the rename targets whatever is
            // selected at that moment.
            MailboxFolder folder = adapter.getSelectedItem();

            Bundle data = new Bundle();
            data.putString("FOLDER_ID", folder.getId());
            data.putString("FOLDER_TITLE", text);

            // MAIL_EDIT_FOLDER carries the folder id and the new title; a successful reply makes
            // SuccessReceiver request MAIL_LIST_FOLDERS again to reload folders.
            Message msg = Message.obtain (null, CommandType.MAIL_EDIT_FOLDER);
            msg.setData(data);
            sendMessage(msg);
        }
    }

    private class CreateFolderListener implements InputDialog.OnInputDoneListener {
        @Override
        public void onInputDone(String text) {
            Bundle data = new Bundle();
            data.putString("FOLDER_TITLE", text);

            // MAIL_CREATE_FOLDER carries only the title; as with rename, success triggers a reload
            // through MAIL_LIST_FOLDERS.
            Message msg = Message.obtain (null, CommandType.MAIL_CREATE_FOLDER);
            msg.setData(data);
            sendMessage(msg);
        }
    }

    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both progress indicators are cleared first, whichever send path was used.
            progressDialog.hide();
            getActivity().setProgressBarIndeterminateVisibility(false);

            com.jaldevan.secure.email.confideskserverapi.models.Error error = (com.jaldevan.secure.email.confideskserverapi.models.Error)intent.getSerializableExtra("EXTRA");

            // Errors for LOGOUT are dropped without a toast, after the indicators have been
            // cleared.
            int action = intent.getIntExtra("MESSAGE", -1);
            if( action == CommandType.LOGOUT ) {
                return;
            }

            // A toast appears only when the error has non-empty text.
            String message = error.getFullMessage();
            if( !TextUtils.isEmpty(message )) {
                Toast.makeText(getActivity(), error.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class MailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to state -1 and zero counts; -1 falls into the default branch
            // and hides the header.
            int state = intent.getIntExtra("state", -1);
            int progressCount = intent.getIntExtra("progress_count", 0);
            int progressComplete = intent.getIntExtra("progress_complete", 0);
            int mailsCount = intent.getIntExtra("count", 0);

            int progress = 0;
            // Percent done, raised to at least 1 once a total is known so the bar visibly starts.
            // For example, 3 of 400 gives 300/400 = 0, which is shown as 1, and 50 of 200 gives
            // 25. With a zero total the division is skipped and progress stays 0.
            if (progressCount > 0) {
                progress = Math.max((progressComplete * 100) / progressCount, 1);
            }

            // States 1 and 2 differ only in the text format, and each is filled with the mail
            // count.
            switch (state) {
                case 1:
                    getProgressBar().setProgress(progress);
                    getProgressTextView().setText(String.format(getActivity().getResources().getString(R.string.progress_checking_for_mails), mailsCount));
                    progressContainer.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    getProgressBar().setProgress(progress);
                    getProgressTextView().setText(String.format(getActivity().getResources().getString(R.string.progress_downloading), mailsCount));
                    progressContainer.setVisibility(View.VISIBLE);
                    break;
                default:
                    progressContainer.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private class SuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();
            getActivity().setProgressBarIndeterminateVisibility(false);

            Success success = (Success)intent.getSerializableExtra("EXTRA");

            // Follow-up actions run only when the result is true; the toast below shows for both
            // outcomes.
            if( success.getResult() ) {
                switch (intent.getIntExtra("MESSAGE", -1)) {
                    case CommandType.MAIL_CREATE_FOLDER:
                    case CommandType.MAIL_EDIT_FOLDER:
                        // After create or rename, MAIL_LIST_FOLDERS goes through sendMessage, so the
                        // blocking dialog shows again until its OK reply reloads folders.
                        Message msg = Message.obtain (null, CommandType.MAIL_LIST_FOLDERS);
                        sendMessage(msg);
                        break;
                    case CommandType.MAIL_DELETE_FOLDER:
                        // The id is read before removeSelectedItem, since the selection is what
                        // gets removed. The cache is then updated by id, so a later updateFolders
                        // does not bring the folder back.
                        String folderId = adapter.getSelectedItem().getId();
                        adapter.removeSelectedItem();
                        adapter.notifyDataSetChanged();
                        CacheManager.getInstance().getMailbox().removeById(folderId);
                        // Ends selection mode, which clears the adapter selection through
                        // onDestroyActionMode.
                        actionMode.finish();
                        break;
                }
            }

            String message = success.getFullMessage();
            if( !TextUtils.isEmpty(message )) {
                Toast.makeText(getActivity(), success.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class OkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();
            getActivity().setProgressBarIndeterminateVisibility(false);

            // Only OK replies to MAIL_LIST_FOLDERS refresh the list. The list is reloaded from the cache
            // before checkNewMails reads that same cache for its prompt.
            if( intent.getIntExtra("MESSAGE", -1) == CommandType.MAIL_LIST_FOLDERS ) {
                updateFolders();
                checkNewMails();
            }
        }
    }
}
