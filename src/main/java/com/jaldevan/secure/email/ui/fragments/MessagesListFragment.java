/*
 * Shows the messages of one mailbox folder in a list and carries out every folder action by
 * sending Message requests to a bound service, then updates the screen when the service answers
 * through app-local broadcasts. The folder comes from the fragment arguments in onViewCreated.
 * onResume binds the service and registers three receivers, and onPause undoes both, so requests
 * go out and answers come in only while the fragment is resumed. Each request has an integer code
 * and a Bundle, and each reply arrives as an OK, SUCCESS or ERROR broadcast carrying the same code
 * under "MESSAGE" and a payload under "EXTRA". A long press starts a contextual mode whose checked
 * items feed delete, mark, move and copy requests, and scrolling to the end pages in more
 * messages.
 */
package com.jaldevan.secure.email.ui.fragments;

import android.app.Activity;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxMessageCollection;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessage;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessageData;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxReplyObject;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.activities.ComposeMessageActivity;
import com.jaldevan.secure.email.ui.activities.ExpandableMailboxChooseActivity;
import com.jaldevan.secure.email.ui.activities.ViewMessageActivity;
import com.jaldevan.secure.email.ui.adapters.MailboxMessagesAdapter;
import com.jaldevan.secure.email.ui.dialogs.InputDialog;

import java.io.Serializable;

/**
 * The fragment is its own listener for item clicks, long clicks, scrolling and the header's "up"
 * click, so every list event is handled in this class.
 */
public class MessagesListFragment extends ListFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * These receivers are created once in onCreate and registered only between onResume and
     * onPause, and the same instances must be passed when they are unregistered.
     */
    private OkReceiver okReceiver;
    private SuccessReceiver successReceiver;
    private ErrorReceiver errorReceiver;

    /**
     * These are the argument keys read in onViewCreated. KEY_FOLDER must hold a MailboxFolder,
     * because nearly every request builder dereferences parentFolder.
     */
    public static final String KEY_IS_SUBFOLDER = "IS_SUBFOLDER";
    public static final String KEY_FOLDER = "FOLDER";

    private MailboxMessagesAdapter messagesAdapter;

    /**
     * Holds null until the service connects and again after it disconnects. While it is null,
     * sendMessage and sendMessageSilent drop requests without any notice.
     */
    private Messenger messenger;
    /**
     * A modal spinner shown by sendMessage; every receiver hides it again through hideProgress.
     */
    private ProgressDialog progressDialog;
    private InputDialog inputDialog;

    private MailboxFolder parentFolder;
    private boolean isSubfolder;
    /**
     * Not null only while the contextual mode runs: onCreateActionMode sets it and
     * onDestroyActionMode clears it. While it is set, taps toggle checks instead of opening
     * messages.
     */
    private ActionMode actionMode;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            messenger = new Messenger(service);
            // The service is bound again in every onResume, so each return to this fragment while
            // online reloads the first page from offset 0.
            if (!CacheManager.getInstance().isOffline()) {
                sendRefreshFolder();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the messenger makes later sends return early instead of using a dead
            // binder.
            messenger = null;
        }
    };
    /**
     * The header is added to the list in onViewCreated, so list position 0 is always the header
     * and adapter index equals list position minus one.
     */
    private View headerContainer;

    /**
     * Allows only one page request at a time: onScroll clears it when it sends a load, and the OK
     * or ERROR broadcast for MAIL_LIST_FOLDER_MAILS sets it again.
     */
    private boolean needMoreItems = true;
    /**
     * The id whose body was requested because the cache lacked it. The MAIL_VIEW_EMAIL reply opens a
     * message only when its id matches, so replies for earlier taps do not open screens.
     */
    private String openingMessageId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupHeader must run here, before onViewCreated adds headerContainer to the list.
        setupHeader();
        messagesAdapter = new MailboxMessagesAdapter(getActivity(), R.layout.mailbox_message_list_item);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        inputDialog = new InputDialog(getActivity());

        okReceiver = new OkReceiver();
        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu contents depend on the offline state at the moment it is inflated.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header is added before the adapter is set, which puts the header at position 0 and
        // shifts every message down by one.
        getListView().addHeaderView(headerContainer);
        setListAdapter(messagesAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        getListView().setOnScrollListener(this);

        // parentFolder is set only here. The service refresh that uses it is triggered from
        // onResume, which comes after the view exists.
        parentFolder = (MailboxFolder) getArguments().getSerializable(KEY_FOLDER);
        isSubfolder = getArguments().getBoolean(KEY_IS_SUBFOLDER);

        // Shows the cached messages at once, before any refresh reply arrives.
        updateContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE creates the service if it is not running. RECEIVER_NOT_EXPORTED limits
        // all three receivers to broadcasts from this app.
        getActivity().bindService(new Intent(getActivity(), JaldevanService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
        ContextCompat.registerReceiver(getActivity(), okReceiver, new IntentFilter(Actions.OK),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), successReceiver, new IntentFilter(Actions.SUCCESS),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), errorReceiver, new IntentFilter(Actions.ERROR),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This must mirror onResume exactly, because unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        getActivity().unbindService(serviceConnection);
        getActivity().unregisterReceiver(okReceiver);
        getActivity().unregisterReceiver(successReceiver);
        getActivity().unregisterReceiver(errorReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When offline, no menu is inflated at all. Subfolders lose the new-folder item, so
        // folders can be created only one level below the top.
        if (!CacheManager.getInstance().isOffline()) {
            inflater.inflate(R.menu.menu_mailbox_main, menu);
            if (isSubfolder) {
                menu.removeItem(R.id.mailbox_action_new_folder);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled cases still fall through to the superclass, and its return value is what
        // gets returned.
        switch (item.getItemId()) {
            case R.id.mailbox_action_new_email:
                startActivity(new Intent(getActivity(), ComposeMessageActivity.class));
                break;
            case R.id.mailbox_action_new_folder:
                inputDialog.setListener(new CreateFolderListener());
                inputDialog.setTitle(R.string.dialog_input_title_create);
                inputDialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * MailboxMessageData list click (not contextual use)
     *
     * @see AdapterView.OnItemClickListener
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) // header
        {
            return;
        }

        // In contextual mode a tap toggles the check. invalidate reruns onPrepareActionMode, which
        // recounts the title and ends the mode when the count reaches 0.
        if (actionMode != null) {
            messagesAdapter.toggleCheckedItem(position - 1);
            actionMode.invalidate();
        } else {
            MailboxMessage message = (messagesAdapter.getItem(position - 1));
            String messageId = message.getId();
            try {
                // The cache is checked first. A cached body opens at once and, when online and
                // unread, a silent mark-read is sent for that single id. Otherwise the id is
                // remembered and MAIL_VIEW_EMAIL is sent. For example, a tap on uncached message "a" sets
                // openingMessageId to "a", shows the spinner, and opens "a" only when the OK reply
                // carries data with id "a".
                MailboxMessageData data = CacheManager.getInstance().getMessageData(messageId);
                if (data == null) {
                    openingMessageId = messageId;
                    sendViewMessage(messageId);
                } else {
                    openMessage(data);
                    if (!CacheManager.getInstance().isOffline() && !message.isRead()) {
                        sendMarkRead(true, new String[]{data.getId()}, true);
                    }
                }
            } catch (Exception e) {
                // A failure in the cache lookup or while opening is reported as a toast instead of
                // crashing the screen.
                e.printStackTrace();
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press is ignored while the contextual mode is already active.
        if (actionMode != null) {
            return false;
        }
        if (position == 0) // header
        {
            return false;
        }
        // The pressed item is checked first so onPrepareActionMode counts at least 1 and does not
        // end the mode. startActionMode calls onCreateActionMode, which stores actionMode before
        // invalidate runs.
        messagesAdapter.setItemChecked(position - 1, true);
        getActivity().startActionMode(new MailboxMultipleChoiceModeListener());
        actionMode.invalidate();
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With an empty adapter no page is requested, so nothing loads before the first page has
        // arrived.
        if (messagesAdapter.getCount() == 0) {
            return;
        }
        // Paging needs four things: the last row is visible (totalItemCount includes the header),
        // fewer messages are loaded than the folder's total, no load is pending, and the service is
        // connected, so a load is never counted as pending without having been sent. Example:
        // header plus 20 messages gives 21 rows; with first visible 12 and 9 visible, 12 + 9 = 21,
        // and 20 < 50, so a load at offset 20 goes out.
        if ((firstVisibleItem + visibleItemCount == totalItemCount) && (messagesAdapter.getCount() < parentFolder.getTotalCount()) && needMoreItems && messenger != null) {
            sendMessageSilent(getLoadMailsMessage(messagesAdapter.getCount()));
            needMoreItems = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.storage_up:
                // The contextual mode is ended before leaving so the adapter leaves multi mode.
                if (actionMode != null) {
                    actionMode.finish();
                }
                // Popping the back stack returns to the previous folder level.
                getFragmentManager().popBackStack(); // Simulate back navigation
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // These are the ids still checked in the adapter when the folder chooser returns. The
            // chosen folder id comes back under "SELECTED_FOLDER_ID".
            String[] ids = messagesAdapter.getCheckedItemsIds();
            String folderId = data.getStringExtra("SELECTED_FOLDER_ID");

            switch (requestCode) {
                // Code 2001 is the request code used for move and 2002 the one used for copy, both
                // started from onActionItemClicked.
                case 2001:
                    sendMoveMessages(ids, folderId);
                    break;
                case 2002:
                    // External source folders use their own copy request, which also carries the
                    // source folder id.
                    if (parentFolder.isExternal()) {
                        sendExternalCopyMessages(ids, folderId);
                    } else {
                        sendCopyMessages(ids, folderId);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult


    /**
     * Links the system contextual mode to the adapter's multi mode, and builds the menu from the
     * current checked count.
     */
    private class MailboxMultipleChoiceModeListener implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            messagesAdapter.enterMultiMode();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is rebuilt on every invalidate. When offline it stays empty, so only the
            // count is shown.
            menu.clear();
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            if (!CacheManager.getInstance().isOffline()) {
                mode.getMenuInflater().inflate(R.menu.menu_mailbox_contextual_messages, menu);
            }
            int count = messagesAdapter.getCheckedItemsCount();
            mode.setTitle(String.valueOf(count));
            // Unchecking the last item therefore closes the mode.
            if (count == 0) {
                mode.finish();
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case R.id.mailbox_context_menu_messages_delete:
                    // Deletion goes ahead only after the Yes button is pressed.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_delete_messages_title)
                            .setMessage(R.string.alert_delete_message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    sendDeleteMessages();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).create().show();
                    break;
                case R.id.mailbox_context_menu_messages_mark_read:
                    sendMarkRead(true);
                    break;
                case R.id.mailbox_context_menu_messages_mark_not_read:
                    sendMarkRead(false);
                    break;
                case R.id.mailbox_context_menu_messages_mark_important:
                    sendMarkImportant(true);
                    break;
                case R.id.mailbox_context_menu_messages_mark_not_important:
                    sendMarkImportant(false);
                    break;
                case R.id.mailbox_context_menu_messages_move:
                    // The chooser's result arrives in onActivityResult, which picks the action by
                    // request code.
                    startActivityForResult(new Intent(getActivity(), ExpandableMailboxChooseActivity.class), 2001);
                    break;
                case R.id.mailbox_context_menu_messages_copy:
                    startActivityForResult(new Intent(getActivity(), ExpandableMailboxChooseActivity.class), 2002);
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode makes later taps open messages again.
            actionMode = null;
            messagesAdapter.exitMultiMode();
        }
    }

    /**
     * The move and copy builders use the same keys: "IDS_LIST" holds the checked ids and
     * "FOLDER_ID" the target. External copy and move also send the source under "FROM", which
     * plain copy does not. All of them show the modal spinner until a reply arrives.
     */
    private void sendExternalCopyMessages(String[] ids, String folderId) {
        Bundle data = new Bundle();
        data.putStringArray("IDS_LIST", ids);
        data.putString("FROM", parentFolder.getId());
        data.putString("FOLDER_ID", folderId);
        Message msg = Message.obtain(null, CommandType.MAIL_EXTERNAL_COPY);
        msg.setData(data);
        sendMessage(msg);
    }

    private void sendMoveMessages(String[] ids, String folderId) {
        Bundle data = new Bundle();
        data.putStringArray("IDS_LIST", ids);
        data.putString("FROM", parentFolder.getId());
        data.putString("FOLDER_ID", folderId);
        Message msg = Message.obtain(null, CommandType.MAIL_MOVE_TO);
        msg.setData(data);
        sendMessage(msg);
    }

    private void sendCopyMessages(String[] ids, String folderId) {
        Bundle data = new Bundle();
        data.putStringArray("IDS_LIST", ids);
        data.putString("FOLDER_ID", folderId);
        Message msg = Message.obtain(null, CommandType.MAIL_COPY_TO);
        msg.setData(data);
        sendMessage(msg);
    }

    /**
     * The offset is the number of messages already in the adapter, so each page continues after
     * the last loaded one.
     */
    private Message getLoadMailsMessage(int offset) {
        Bundle data = new Bundle();
        data.putString("FOLDER_ID", parentFolder.getId());
        data.putInt("LOAD_OFFSET", offset);
        Message msg = Message.obtain(null, CommandType.MAIL_LIST_FOLDER_MAILS);
        msg.setData(data);
        return msg;
    }

    /**
     * Without a service the request is dropped before the spinner is shown.
     */
    private void sendMessage(Message msg) {
        if (messenger == null) {
            return;
        }
        progressDialog.show();
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
            progressDialog.hide();
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Shows only the activity's indeterminate title-bar indicator, not the modal dialog, so
     * background loads leave the list usable.
     */
    private void sendMessageSilent(Message msg) {
        if (messenger == null) {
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


    private void setupHeader() {
        // This needs the attached activity, which onCreate already has.
        headerContainer = View.inflate(getActivity(), R.layout.view_up_header, null);

        TextView txtUp = headerContainer.findViewById(R.id.storage_up);
        txtUp.setText(R.string.up);
        txtUp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_level_up, 0, 0, 0);
        txtUp.setClickable(true);
        txtUp.setOnClickListener(this);
    }

    private void sendDeleteMessages() {
        String[] ids = messagesAdapter.getCheckedItemsIds();
        MailboxMessageCollection messages = messagesAdapter.getCheckedItems();
        // The folder id is taken from the first checked message, so one folder id is sent for all
        // the checked ids.
        String folderId = messages.get(0).getParentFolderId();

        Bundle data = new Bundle();
        data.putStringArray("IDS_LIST", ids);
        data.putString("FOLDER_ID", folderId);
        Message msg = Message.obtain(null, CommandType.MAIL_DELETE);
        msg.setData(data);
        sendMessage(msg);
    }

    private void sendMarkImportant(boolean important) {
        String[] ids = messagesAdapter.getCheckedItemsIds();

        Bundle data = new Bundle();
        data.putStringArray("IDS_LIST", ids);
        // The flag is sent as an int, 1 for important and 0 for not.
        data.putInt("IMPORTANT", important ? 1 : 0);

        Message msg = Message.obtain(null, CommandType.MAIL_CHANGE_IMPORTANT);
        msg.setData(data);
        sendMessage(msg);
    }

    private void refresh() {
        sendRefreshFolder();
    }

    /**
     * Loads the first page silently. Its OK reply for MAIL_LIST_FOLDER_MAILS rebuilds the adapter from the cache
     * through updateContent.
     */
    private void sendRefreshFolder() {
        Bundle data = new Bundle();
        data.putString("FOLDER_ID", parentFolder.getId());
        data.putInt("LOAD_OFFSET", 0);
        Message msg = Message.obtain(null, CommandType.MAIL_LIST_FOLDER_MAILS);
        msg.setData(data);
        sendMessageSilent(msg);
    }

    /**
     * The contextual-menu form: it uses every checked id and the modal spinner. onItemClick uses
     * the three-argument form with a single id and a silent send.
     */
    private void sendMarkRead(boolean read) {
        String[] ids = messagesAdapter.getCheckedItemsIds();
        sendMarkRead(read, ids, false);
    }

    private void sendMarkRead(boolean read, String[] ids, boolean silent) {
        Bundle data = new Bundle();
        data.putStringArray("IDS_LIST", ids);
        data.putInt("READ", read ? 1 : 0);

        Message msg = Message.obtain(null, CommandType.MAIL_CHANGE_READ);
        msg.setData(data);
        if (silent) {
            sendMessageSilent(msg);
        } else {
            sendMessage(msg);
        }
    }

    /**
     * The body arrives as the OK reply for MAIL_VIEW_EMAIL, which OkReceiver opens only if
     * openingMessageId matches.
     */
    private void sendViewMessage(String id) {
        Bundle data = new Bundle();
        data.putString("MESSAGE_ID", id);

        Message msg = Message.obtain(null, CommandType.MAIL_VIEW_EMAIL);
        msg.setData(data);
        sendMessage(msg);
    }

    /**
     * Opens the composer with the reply payload that the OK reply for MAIL_REPLY_TO carried.
     */
    private void startReply(MailboxReplyObject replyObject) {
        Intent composeMessage = new Intent(getActivity(), ComposeMessageActivity.class);
        composeMessage.putExtra(ComposeMessageActivity.EXTRA_MODE, ComposeMessageActivity.MODE_REPLY);
        composeMessage.putExtra("EXTRA_REPLY", replyObject);
        startActivity(composeMessage);
    }

    private class OkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing code reads as -1 and matches no case.
            int code = intent.getIntExtra("MESSAGE", -1);
            switch (code) {
                case CommandType.MAIL_LIST_FOLDER_MAILS:
                    updateContent();
                    // Paging is re-enabled only after the cache has been read into the adapter, so
                    // the next end-of-list check sees the new count.
                    needMoreItems = true;
                    hideProgress();
                    break;
                case CommandType.MAIL_VIEW_EMAIL:
                    MailboxMessageData data = (MailboxMessageData) intent.getSerializableExtra("EXTRA");
                    if (TextUtils.equals(data.getId(), openingMessageId)) {
                        hideProgress();
                        openMessage(data);
                    }
                    break;
                case CommandType.MAIL_REPLY_TO:
                    hideProgress();
                    MailboxReplyObject replyObject = (MailboxReplyObject) intent.getSerializableExtra("EXTRA");
                    startReply(replyObject);
                    break;
            }
        }
    }

    private class SuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress is hidden first, whatever the result.
            hideProgress();

            Success success = (Success) intent.getSerializableExtra("EXTRA");
            if (success.getResult()) {
                switch (intent.getIntExtra("MESSAGE", -1)) {
                    case CommandType.MAIL_MOVE_TO:
                        // The still-checked ids are removed from the cached folder of the first
                        // checked message and also from the adapter, so a later updateContent does
                        // not bring them back.
                        String[] idsForCopyMove = messagesAdapter.getCheckedItemsIds();
                        MailboxMessageCollection moveMessages = messagesAdapter.getCheckedItems();

                        if (moveMessages.size() > 0) {
                            MailboxMessage moveMessage = moveMessages.get(0);
                            CacheManager.getInstance().getMailbox().getById(moveMessage.getParentFolderId()).
                                    getMessages().removeAllByIds(idsForCopyMove);
                        }

                        messagesAdapter.removeAllByIds(idsForCopyMove);
                        messagesAdapter.notifyDataSetChanged();
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        break;
                    case CommandType.MAIL_DELETE:
                        String[] idsForDelete = messagesAdapter.getCheckedItemsIds();
                        MailboxMessageCollection delMessages = messagesAdapter.getCheckedItems();

                        if (delMessages.size() > 0) {
                            MailboxMessage delMessage = delMessages.get(0);
                            CacheManager.getInstance().getMailbox().getById(delMessage.getParentFolderId()).
                                    getMessages().removeAllByIds(idsForDelete);
                        }

                        messagesAdapter.removeAllByIds(idsForDelete);
                        messagesAdapter.notifyDataSetChanged();
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        break;
                    case CommandType.MAIL_CHANGE_IMPORTANT:
                    // Mark requests do not edit the list locally; refresh reloads the first page
                    // to show the new flags.
                    case CommandType.MAIL_CHANGE_READ:
                        refresh();
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        break;
                }
            }
            // The server's message is shown even when the result is false, except for isCse users
            // or when it is empty.
            if (!isCse() && !TextUtils.isEmpty(success.getFullMessage())) {
                Toast.makeText(getActivity(), success.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            // A failed page load is no longer pending, so scrolling to the end may ask again.
            if (intent.getIntExtra("MESSAGE", -1) == CommandType.MAIL_LIST_FOLDER_MAILS) {
                needMoreItems = true;
            }

            com.jaldevan.secure.email.confideskserverapi.models.Error error =
                    (com.jaldevan.secure.email.confideskserverapi.models.Error) intent.getSerializableExtra("EXTRA");

            // Replies for LOGOUT never show a toast.
            if (intent.getIntExtra("MESSAGE", -1) != CommandType.LOGOUT && !isCse() && !TextUtils.isEmpty(error.getFullMessage())) {
                Toast.makeText(getActivity(), error.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * Updates content to current mailbox state
     */
    private void updateContent() {
        // The folder is looked up by id in the live cached mailbox. If it is missing, the adapter
        // keeps what it already shows.
        MailboxFolder folder = CacheManager.getInstance().getMailbox().getById(parentFolder.getId());
        if (folder != null) {
            MailboxMessageCollection messages = new MailboxMessageCollection(folder.getMessages());
            messagesAdapter.swapData(messages);
        }
    }

    private boolean isCse() {
        // Read from the cached user on every call, and used to suppress toasts.
        return CacheManager.getInstance().getUser().isCseUser();
    }

    private void openMessage(Serializable data) {
        // A drafts folder is recognized by comparing its name case-insensitively with the
        // localized drafts string. Online drafts open in the composer with MODE_DRAFT, and everything
        // else, including drafts while offline, opens in the viewer.
        if (!CacheManager.getInstance().isOffline() && parentFolder.getName().
                equalsIgnoreCase(getString(R.string.mailbox_folder_drafts))) {
            Intent editDraft = new Intent(getActivity(), ComposeMessageActivity.class);
            editDraft.putExtra(ComposeMessageActivity.EXTRA_MODE, ComposeMessageActivity.MODE_DRAFT);
            editDraft.putExtra("EXTRA_DRAFT", data);
            startActivity(editDraft);
        } else {
            Intent viewMessage = new Intent(getActivity(), ViewMessageActivity.class);
            viewMessage.putExtra("MESSAGE_DATA", data);
            startActivity(viewMessage);
        }
    }

    /**
     * Sends the entered text as the new folder's title under the current folder. The menu item
     * that opens this dialog is removed in subfolders.
     */
    private class CreateFolderListener implements InputDialog.OnInputDoneListener {
        @Override
        public void onInputDone(String text) {
            Bundle data = new Bundle();
            data.putString("FOLDER_TITLE", text);
            data.putString("PARENT_FOLDER_ID", parentFolder.getId());
            Message msg = Message.obtain(null, CommandType.MAIL_CREATE_FOLDER);
            msg.setData(data);
            sendMessage(msg);
        }
    }

    private void hideProgress() {
        // Both indicators are hidden because a reply does not show whether the request was sent
        // modally or silently.
        progressDialog.hide();
        getActivity().setProgressBarIndeterminateVisibility(false);
    }
}
