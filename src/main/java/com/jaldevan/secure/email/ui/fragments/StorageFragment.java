/*
 * Shows the user's server-side file storage as a list, with folder navigation, a trash view and a
 * contextual multi-select menu, all drawn from the cached tree in CacheManager's file storage.
 * Each server operation is sent as a Message through a Messenger to a service bound in onResume.
 * Results come back as broadcasts, which the inner receivers (registered from onResume to onPause)
 * turn into list refreshes, toasts or downloads. The current folder lives in the shared cache,
 * while inTrash, folder and actionMode hold this screen's mode between a request and its reply.
 * Uploads copy the picked content into the cache directory and may encrypt it in an AsyncTask
 * before sending.
 */
package com.jaldevan.secure.email.ui.fragments;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.DownloadResponse;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObjectInfo;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.encryption.EncryptionManager;
import com.jaldevan.secure.email.receivers.CacheFileReceiver;
import com.jaldevan.secure.email.receivers.DownloadReceiver;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.services.FileDecryptorService;
import com.jaldevan.secure.email.ui.activities.FolderChooseActivity;
import com.jaldevan.secure.email.ui.activities.SharedDataActivity;
import com.jaldevan.secure.email.ui.adapters.StorageListAdapter;
import com.jaldevan.secure.email.ui.dialogs.InputDialog;
import com.jaldevan.secure.email.ui.dialogs.UsersListDialog;
import com.elralin.pgp.PGPException;

import org.spongycastle.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

public class StorageFragment extends ListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Request code for the system file picker; it is kept apart from the request codes 1 (move)
     * and 2 (copy) that onActivityResult also handles.
     */
    public static final int OPEN_FILE_REQUEST = 1024;
    /**
     * Value sent under the "FROM" key by move, delete and download whenever inTrash is set;
     * otherwise an empty string is sent.
     */
    private static final String PARAMETER_TRASH = "trash";
    private DownloadManager downloadManager;
    private StorageListAdapter storageListAdapter;
    private OkReceiver okReceiver;
    private SuccessReceiver successReceiver;
    private ErrorReceiver errorReceiver;
    private DownloadReceiver downloadReceiver;
    private CacheFileReceiver cacheFileReceiver;
    private ActionMode actionMode;
    /**
     * Current folder saved just before the folder chooser is opened for copy or move, so it can be
     * restored when the chooser is cancelled or the copy or move succeeds.
     */
    private StorageObject folder;
    private InputDialog inputDialog;
    private EditFileOrFolderListener editFileOrFolderListener;
    private CreateFolderListener createFolderListener;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every send* method goes
     * through it.
     */
    private Messenger messenger;

    private ProgressDialog progressDialog;
    /**
     * Container inside the first list header, shown by CacheDownloadReceiver while cached files
     * are being fetched.
     */
    private View progressContainer;

    private View header;
    private TextView headerTrash;
    private TextView headerShared;
    private TextView headerUp;

    /**
     * True while the trash listing is shown; it changes the options menu, the contextual menu, the
     * "FROM" and "FULLY" values, and which listing replies OkReceiver will apply.
     */
    private boolean inTrash = false;
    private CacheDownloadReceiver cacheDownloadReceiver;
    private MarkOfflineReceiver markOfflineReceiver;

    /**
     * On connection, the root listing is requested only when the app is online. A blocking dialog
     * is used when the cached root is empty, because the screen has nothing to show yet; otherwise
     * the cached root stays visible and only the activity's indeterminate indicator runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
            if (!CacheManager.getInstance().isOffline()) {
                Message message = getListItemsMessage(CacheManager.getInstance().getFileStorage().getRoot().getParentFolderId());
                if (CacheManager.getInstance().getFileStorage().getRoot().isEmpty()) {
                    sendMessage(message);
                } else {
                    sendMessageSilent(message);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The progress dialog and header views are built before updateContent, because
        // updateContent sets header visibility and the senders show the dialog.
        super.onCreate(savedInstanceState);
        initProgressDialog();
        inputDialog = new InputDialog(getActivity());
        createFolderListener = new CreateFolderListener();
        editFileOrFolderListener = new EditFileOrFolderListener();
        setupHeaders();
        storageListAdapter = new StorageListAdapter(getActivity(), R.layout.storage_list_item);
        // The cached root is shown at once, so the list has content before the service replies.
        updateContent(CacheManager.getInstance().getFileStorage().getRoot());

        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        okReceiver = new OkReceiver();
        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();
        downloadReceiver = new DownloadReceiver();
        markOfflineReceiver = new MarkOfflineReceiver();
        cacheDownloadReceiver = new CacheDownloadReceiver();
        cacheFileReceiver = new CacheFileReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Clearing the shared current folder keeps it matched with the root listing that onCreate
     * shows next time; getCurrentFolderId and the receivers treat null as the root.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CacheManager.getInstance().getFileStorage().setCurrentFolder(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The progress header is added first and the storage header second, so they take list
        // positions 0 and 1 and the adapter's rows start at position 2.
        View progressHeaderView = getActivity().getLayoutInflater().inflate(R.layout.progress_header_view, null, false);
        progressContainer = progressHeaderView.findViewById(R.id.progress_container);
        getListView().addHeaderView(progressHeaderView);
        getListView().addHeaderView(header);
        setListAdapter(storageListAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Starts at the root, so there is no parent to go up to; updateContent changes this when
        // the level changes.
        headerUp.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add-file and new-folder actions are offered only online and outside the trash; callers
        // run invalidateOptionsMenu after flipping inTrash so this is evaluated again.
        if (!CacheManager.getInstance().isOffline() && !inTrash)
            inflater.inflate(R.menu.menu_storage_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.storage_action_add_file:
                // The picker's result arrives in onActivityResult under OPEN_FILE_REQUEST and goes
                // on to sendUploadFile.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(intent, OPEN_FILE_REQUEST);
                break;

            case R.id.storage_action_new_folder:
                inputDialog.setListener(createFolderListener);
                inputDialog.setTitle(R.string.dialog_input_title_create);
                // The same InputDialog serves both create and rename, so the listener, title and
                // initial text are reset each time before it is shown.
                inputDialog.setData("");
                inputDialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause ties the Messenger's lifetime to the resumed
        // state; replies are only received while the receivers below are registered.
        getActivity().bindService(new Intent(getActivity(), JaldevanService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        ContextCompat.registerReceiver(getActivity(), okReceiver, new IntentFilter(Actions.OK), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), successReceiver, new IntentFilter(Actions.SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), errorReceiver, new IntentFilter(Actions.ERROR), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), markOfflineReceiver, new IntentFilter("files_mark_offline_action"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), cacheDownloadReceiver, new IntentFilter("file_check_action"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // One receiver is registered under two filters. The single unregisterReceiver call in
        // onPause removes both registrations, and the same holds for cacheFileReceiver.
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        ContextCompat.registerReceiver(getActivity(), cacheFileReceiver, new IntentFilter("com.jaldevan.secure.email.services.FileDecryptorService.ACTION_SUCCESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), cacheFileReceiver, new IntentFilter("com.jaldevan.secure.email.services.FileDecryptorService.ACTION_ERROR"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume exactly, so every receiver registered there is unregistered once.
        getActivity().unbindService(serviceConnection);
        getActivity().unregisterReceiver(okReceiver);
        getActivity().unregisterReceiver(successReceiver);
        getActivity().unregisterReceiver(errorReceiver);
        getActivity().unregisterReceiver(markOfflineReceiver);
        getActivity().unregisterReceiver(cacheDownloadReceiver);
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(cacheFileReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 and 1 are the two header views, so adapter index = position − 2; for
        // example, a tap at position 5 is adapter item 3.
        if (position < 2) return;
        // While the contextual mode is active, a tap toggles selection instead of opening, and
        // invalidate re-runs onPrepareActionMode so the menu and count follow the new selection.
        if (actionMode != null) {
            storageListAdapter.toggleCheckedItem(position - 2);
            actionMode.invalidate();
        } else {
            StorageObject item = storageListAdapter.getItem(position - 2);
            if (item.getInfo().isDir()) {
                if (!CacheManager.getInstance().isOffline()) {
                    // The cached content of the folder is shown straight away, and a silent
                    // listing request refreshes it; OkReceiver redraws from the current folder
                    // when the reply arrives.
                    sendMessageSilent(getListItemsMessage(item.getInfo().getId()));
                }
                CacheManager.getInstance().getFileStorage().setCurrentFolder(item);
                updateContent(item.getContent());
            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows can't start a selection. Returning false while a mode is active lets the
        // long press fall through as a normal click.
        if (position < 2) return false;
        if (actionMode != null) {
            return false;
        }
        storageListAdapter.setItemChecked(position - 2, true);
        // startActionMode calls onCreateActionMode, which stores the mode in actionMode, so the
        // invalidate below acts on the new mode and builds its menu for one checked item.
        getActivity().startActionMode(new StorageMultipleChoiceModeListener());
        actionMode.invalidate();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.storage_up:
                // Going up from the trash first leaves trash mode, so the options menu returns and
                // later replies update the folder view again.
                if (inTrash) {
                    inTrash = false;
                    getActivity().invalidateOptionsMenu();
                }
                if (actionMode != null) actionMode.finish();
                StorageObjectCollection collection;
                // The parent is looked up by id anywhere in the cached tree. For example, a
                // current folder whose parentId is 3 is replaced by folder 3 and its content is
                // shown. If the search finds nothing, the root is shown and the current folder
                // becomes null.
                StorageObject currentFolder = CacheManager.getInstance().getFileStorage().getCurrentFolder();
                if (currentFolder != null) {
                    long parentFolderId = CacheManager.getInstance().getFileStorage().getCurrentFolder().getParentId();
                    currentFolder = CacheManager.getInstance().getFileStorage().getRoot().getByIdRecursively(parentFolderId);
                    collection = currentFolder != null ? currentFolder.getContent() : CacheManager.getInstance().getFileStorage().getRoot();
                } else {
                    collection = CacheManager.getInstance().getFileStorage().getRoot();
                }
                CacheManager.getInstance().getFileStorage().setCurrentFolder(currentFolder);
                updateContent(collection);
                break;

            case R.id.storage_trash:
                // The cached trash is shown first; the silent FILE_STORAGE_LIST_TRASH request then
                // refreshes it through OkReceiver, which applies it only while inTrash is still
                // set.
                updateContent(CacheManager.getInstance().getFileStorage().getTrash());
                inTrash = true;
                getActivity().invalidateOptionsMenu();
                sendMessageSilent(Message.obtain(null, CommandType.FILE_STORAGE_LIST_TRASH));
                break;
            case R.id.storage_shared:
                startActivity(new Intent(getActivity(), SharedDataActivity.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For copy and move, the chosen target comes back as SELECTED_FOLDER_ID (−1 if missing),
        // and the ids are read from the adapter's selection, which is still active from the
        // contextual mode.
        if (resultCode == FolderChooseActivity.RESULT_OK) {
            long[] idsList = storageListAdapter.getCheckedItemsIds();
            long folderId = data.getLongExtra("SELECTED_FOLDER_ID", -1);
            switch (requestCode) {
                case 2: // copy
                    Bundle copyBundle = new Bundle();
                    copyBundle.putLongArray("IDS_LIST", idsList);
                    copyBundle.putLong("FOLDER_ID", folderId);

                    Message copyMessage = Message.obtain(null, CommandType.FILE_STORAGE_COPY);
                    copyMessage.setData(copyBundle);
                    sendMessage(copyMessage);
                    break;
                case 1: // move
                    Bundle moveBundle = new Bundle();
                    moveBundle.putLongArray("IDS_LIST", idsList);
                    moveBundle.putString("FROM", inTrash ? PARAMETER_TRASH : "");
                    moveBundle.putLong("FOLDER_ID", folderId);
                    Message moveMessage = Message.obtain(null, CommandType.FILE_STORAGE_MOVE);
                    moveMessage.setData(moveBundle);
                    sendMessage(moveMessage);
                    break;
                // The picked content is copied into the cache directory and uploaded to the
                // current folder; the toast shows the picked URI's path.
                case OPEN_FILE_REQUEST:
                    Toast.makeText(getActivity(), data.getData().getPath(), Toast.LENGTH_LONG).show();
                    sendUploadFile(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }

        } else if (requestCode != OPEN_FILE_REQUEST) {
            CacheManager.getInstance().getFileStorage().setCurrentFolder(folder);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private TextView getProgressTextView() {
        return progressContainer.findViewById(R.id.progress_text);
    }

    private ProgressBar getProgressBar() {
        return progressContainer.findViewById(R.id.progress_bar);
    }

    private void sendUploadFile(Intent data) {
        // The cache file is named after the last segment of the URI's path. If opening or copying
        // fails, the error is logged and nothing is uploaded.
        File file = new File(getActivity().getCacheDir(), new File(data.getData().getPath()).getName());
        try (InputStream fileInput = getActivity().getContentResolver().openInputStream(data.getData());
             OutputStream fileOutput = new FileOutputStream(file)) {
            Streams.pipeAll(fileInput, fileOutput);
        } catch (IOException e) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
            return;
        }
        // When isCseUser is true, the file is encrypted off the main thread and sent as content by
        // uploadFileContent; otherwise the plain cache file is sent as is.
        if (CacheManager.getInstance().getUser().isCseUser()) {
            new EncryptFileTask().execute(file);
        } else {
            uploadFile(file);
        }
    }

    private void uploadFile(File file) {
        Bundle bundle = new Bundle();
        // The upload goes into the folder that is current now; SuccessReceiver refreshes that
        // folder once the upload reports back.
        bundle.putLong("FOLDER_ID", getCurrentFolderId());
        bundle.putSerializable("FILE", file);
        Message msg = Message.obtain(null, CommandType.FILE_STORAGE_UPLOAD_FILE);
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Sends encrypted text instead of a File under "FILE", with the original name under "NAME"; it
     * uses the silent indicator because EncryptFileTask already showed and hid the dialog.
     */
    private void uploadFileContent(String name, String content) {
        Bundle bundle = new Bundle();
        bundle.putLong("FOLDER_ID", getCurrentFolderId());
        bundle.putString("NAME", name);
        bundle.putSerializable("FILE", content);
        Message msg = Message.obtain(null, CommandType.FILE_STORAGE_UPLOAD_FILE);
        msg.setData(bundle);
        sendMessageSilent(msg);
    }

    /**
     * Builds, but does not send, a listing request for one folder id; callers choose between the
     * blocking and the silent send.
     */
    private Message getListItemsMessage(long folderId) {
        Message msg = Message.obtain(null, CommandType.FILE_STORAGE_LIST_FILES);
        Bundle bundle = new Bundle();
        bundle.putLong("FOLDER_ID", folderId);
        msg.setData(bundle);
        return msg;
    }

    /**
     * Blocking variant: shows the modal dialog before sending. hideProgress, called by the
     * receivers, dismisses it when a reply arrives. A RemoteException is only logged, so the
     * dialog stays up.
     */
    private void sendMessage(Message msg) {
        progressDialog.show();
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Non-blocking variant: only the activity's indeterminate indicator is shown, so the cached
     * list stays usable while the request runs.
     */
    private void sendMessageSilent(Message msg) {
        getActivity().setProgressBarIndeterminateVisibility(true);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Builds the list header that holds the trash, shared and up entries; this fragment handles
     * clicks on all three in onClick.
     */
    private void setupHeaders() {
        header = View.inflate(getActivity(), R.layout.storage_list_header, null);
        headerTrash = header.findViewById(R.id.storage_trash);
        headerTrash.setText(R.string.trash);
        headerTrash.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_trash, 0, 0, 0);
        headerTrash.setClickable(true);
        headerTrash.setOnClickListener(this);

        headerShared = header.findViewById(R.id.storage_shared);
        headerShared.setText(R.string.shared);
        headerShared.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_shared_folder, 0, 0, 0);
        headerShared.setClickable(true);
        headerShared.setOnClickListener(this);

        headerUp = header.findViewById(R.id.storage_up);
        headerUp.setText(R.string.up);
        headerUp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_level_up, 0, 0, 0);
        headerUp.setClickable(true);
        headerUp.setOnClickListener(this);
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Builds a new collection that keeps the source's parent folder id, then sets the headers. At
     * root level, trash and shared are shown only when online, and up is hidden. In a subfolder,
     * only up is shown. The rows are then sorted and swapped into the adapter.
     */
    private void updateContent(StorageObjectCollection collection) {
        StorageObjectCollection newCollection = new StorageObjectCollection(collection);
        newCollection.setParentFolderId(collection.getParentFolderId());
        // A collection counts as root level when its parent folder id equals the cached root's
        // parent folder id; the same value stands for the root in getCurrentFolderId.
        if (newCollection.getParentFolderId() == CacheManager.getInstance().getFileStorage().getRoot().getParentFolderId()) {
            if (CacheManager.getInstance().isOffline()) {
                headerTrash.setVisibility(View.GONE);
                headerShared.setVisibility(View.GONE);
            } else {
                headerTrash.setVisibility(View.VISIBLE);
                headerShared.setVisibility(View.VISIBLE);
            }
            headerUp.setVisibility(View.GONE);
        } else {
            headerTrash.setVisibility(View.GONE);
            headerShared.setVisibility(View.GONE);
            headerUp.setVisibility(View.VISIBLE);
        }
        newCollection.sort();
        storageListAdapter.swapData(newCollection);
    }

    /**
     * A null current folder means the root, whose id is taken as the root collection's parent
     * folder id; for example, creating a folder at the top level sends that id as FOLDER_ID.
     */
    private long getCurrentFolderId() {
        StorageObject currentFolder = CacheManager.getInstance().getFileStorage().getCurrentFolder();
        return currentFolder != null ? currentFolder.getInfo().getId() : CacheManager.getInstance().getFileStorage().getRoot().getParentFolderId();
    }

    /**
     * Sends the selected ids with the OFFLINE flag; if getCheckedFileIds returns an empty array,
     * nothing is sent and no dialog appears. MarkOfflineReceiver hides the progress.
     */
    private void sendMarkOfflineCommand(boolean addToOffline) {
        long[] ids = storageListAdapter.getCheckedFileIds();
        if (ids.length > 0) {
            Bundle bundle = new Bundle();
            bundle.putLongArray("IDS_LIST", ids);
            bundle.putBoolean("OFFLINE", addToOffline);
            Message msg = Message.obtain(null, 1002);
            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    private void sendDeleteCommand() {
        // Inside the trash, "FROM" is "trash" and "FULLY" is 1; elsewhere they are "" and 0.
        // SuccessReceiver later removes the same checked ids from the shown collection.
        long[] idsList = storageListAdapter.getCheckedItemsIds();
        Bundle trashBundle = new Bundle();
        trashBundle.putLongArray("IDS_LIST", idsList);
        trashBundle.putString("FROM", inTrash ? PARAMETER_TRASH : "");
        trashBundle.putInt("FULLY", inTrash ? 1 : 0);
        Message msg = Message.obtain(null, CommandType.FILE_STORAGE_DELETE);
        msg.setData(trashBundle);
        sendMessage(msg);
    }

    private void sendDownloadCommand() {
        // Only the first selected id is sent; the contextual menu offers download only when
        // exactly one item is checked.
        long id = storageListAdapter.getCheckedItemsIds()[0];
        Bundle downloadBundle = new Bundle();
        downloadBundle.putLong("FILE_ID", id);
        downloadBundle.putString("FROM", inTrash ? PARAMETER_TRASH : "");
        Message msg = Message.obtain(null, CommandType.FILE_STORAGE_DOWNLOAD_FILE);
        msg.setData(downloadBundle);
        sendMessage(msg);
    }

    /**
     * The entered email addresses travel under the "NAME" key together with every selected id.
     */
    private void sendShareCommand(String[] emails) {
        long[] idsList = storageListAdapter.getCheckedItemsIds();
        Bundle shareBundle = new Bundle();
        shareBundle.putLongArray("IDS_LIST", idsList);
        shareBundle.putStringArray("NAME", emails);
        Message msg = Message.obtain(null, CommandType.FILE_STORAGE_SHARE);
        msg.setData(shareBundle);
        sendMessage(msg);
    }

    /**
     * Clears both kinds of progress, so receivers can call it whatever kind of send was used.
     */
    private void hideProgress() {
        progressDialog.hide();
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Re-lists the current folder (or the root) in the background; OkReceiver then redraws it.
     */
    private void sendRefreshFolder() {
        sendMessageSilent(getListItemsMessage(getCurrentFolderId()));
    }

    /**
     * Rejects names that escape the folder after canonicalisation. For example, the title "../x"
     * resolves outside the folder and returns false. The trailing separator keeps a sibling such
     * as "/a/bc/x" from matching the folder "/a/b". Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private class CreateFolderListener implements InputDialog.OnInputDoneListener {

        @Override
        public void onInputDone(String name) {
            // The new folder is created under the current folder, or under the root id when none
            // is set.
            long id = getCurrentFolderId();
            Bundle bundle = new Bundle();
            bundle.putLong("FOLDER_ID", id);
            bundle.putString("FOLDER_TITLE", name);
            Message msg = Message.obtain(null, CommandType.FILE_STORAGE_CREATE_DIR);
            msg.setData(bundle);
            sendMessage(msg);
        }
    }


    private class EditFileOrFolderListener implements InputDialog.OnInputDoneListener {

        @Override
        public void onInputDone(String title) {
            // Renames the first checked item, folder or file; its id goes under "FOLDER_ID", and
            // edit is offered only for a single selection.
            long id = storageListAdapter.getCheckedItems().get(0).getInfo().getId();
            Bundle bundle = new Bundle();
            bundle.putLong("FOLDER_ID", id);
            bundle.putString("FOLDER_TITLE", title);
            Message msg = Message.obtain(null, CommandType.FILE_STORAGE_EDIT);
            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    /**
     * Drives the contextual bar for multi-selection; actionMode is non-null exactly between
     * onCreateActionMode and onDestroyActionMode, which is how the click handlers tell that
     * selection mode is on.
     */
    private class StorageMultipleChoiceModeListener implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            storageListAdapter.enterMultiMode();
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {
            // The menu is rebuilt from scratch on every invalidate, because the allowed actions
            // depend on the checked count, trash mode and offline state.
            menu.clear();
            int checkedCount = storageListAdapter.getCheckedItemsCount();
            mode.setTitle(String.valueOf(checkedCount));
            switch (checkedCount) {
                case 0:
                    // Unchecking the last item ends the mode, and onDestroyActionMode then leaves
                    // multi mode in the adapter.
                    mode.finish();
                    break;
                case 1:
                    mode.getMenuInflater().inflate(R.menu.menu_storage_contextual, menu);
                    // A single item in the trash keeps only actions that don't apply to shared or
                    // offline copies, such as delete, move and download.
                    if (inTrash) {
                        menu.removeItem(R.id.storage_context_menu_share);
                        menu.removeItem(R.id.storage_context_menu_edit);
                        menu.removeItem(R.id.storage_context_menu_copy);
                        menu.removeItem(R.id.storage_context_menu_mark_offline);
                        menu.removeItem(R.id.storage_context_menu_unmark_offline);
                    } else {
                        // Offline, a single item keeps only the actions not removed here, since
                        // the others need the server.
                        if (CacheManager.getInstance().isOffline()) {
                            menu.removeItem(R.id.storage_context_menu_share);
                            menu.removeItem(R.id.storage_context_menu_edit);
                            menu.removeItem(R.id.storage_context_menu_copy);
                            menu.removeItem(R.id.storage_context_menu_delete);
                            menu.removeItem(R.id.storage_context_menu_move);
                            menu.removeItem(R.id.storage_context_menu_mark_offline);
                            menu.removeItem(R.id.storage_context_menu_unmark_offline);
                        } else {
                            storageListAdapter.getCheckedItems().size();
                        }
                    }
                    break;
                default:
                    // Offline with several items, the menu stays empty; only the count in the
                    // title is shown.
                    if (CacheManager.getInstance().isOffline()) break;
                    mode.getMenuInflater().inflate(R.menu.menu_storage_contextual, menu);
                    if (inTrash) {
                        menu.removeItem(R.id.storage_context_menu_share);
                        menu.removeItem(R.id.storage_context_menu_download);
                        menu.removeItem(R.id.storage_context_menu_edit);
                        menu.removeItem(R.id.storage_context_menu_copy);
                    } else {
                        // Download and edit act on the first checked item only, so they are
                        // removed whenever more than one is checked.
                        menu.removeItem(R.id.storage_context_menu_download);
                        menu.removeItem(R.id.storage_context_menu_edit);
                    }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.storage_context_menu_delete:
                    sendDeleteCommand();
                    return true;

                case R.id.storage_context_menu_download:
                    sendDownloadCommand();
                    return true;

                case R.id.storage_context_menu_edit:
                    inputDialog.setListener(editFileOrFolderListener);
                    inputDialog.setTitle(R.string.dialog_input_title_edit);
                    inputDialog.setData(storageListAdapter.getCheckedItems().get(0).getInfo().getTitle());
                    inputDialog.show();
                    return true;

                case R.id.storage_context_menu_copy:
                    // The current folder is saved before the chooser opens, so onActivityResult or
                    // SuccessReceiver can put it back afterwards.
                    folder = CacheManager.getInstance().getFileStorage().getCurrentFolder();
                    Intent copyIntent = new Intent(getActivity(), FolderChooseActivity.class);
                    startActivityForResult(copyIntent, 2);
                    return true;

                case R.id.storage_context_menu_move:
                    folder = CacheManager.getInstance().getFileStorage().getCurrentFolder();
                    Intent moveIntent = new Intent(getActivity(), FolderChooseActivity.class);
                    startActivityForResult(moveIntent, 1);
                    return true;
                case R.id.storage_context_menu_share:
                    new UsersListDialog(getActivity(), new SharingUsersListener()).show();
                    return true;

                case R.id.storage_context_menu_mark_offline:
                    sendMarkOfflineCommand(true);
                    return true;

                case R.id.storage_context_menu_unmark_offline:
                    sendMarkOfflineCommand(false);
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaves the adapter's multi mode and clears actionMode, so taps open folders again.
            storageListAdapter.exitMultiMode();
            actionMode = null;
        }
    }

    private class OkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "MESSAGE" carries the command type of the finished request; types with no case here
            // are ignored.
            switch (intent.getIntExtra("MESSAGE", -1)) {
                case CommandType.FILE_STORAGE_LIST_FILES:
                    hideProgress();
                    if (inTrash) break; // the trash shows its own listing (FILE_STORAGE_LIST_TRASH)
                    StorageObjectCollection collection;
                    // Redraws whatever folder is current when the reply arrives, which may differ
                    // from the folder that was requested if the user moved on.
                    StorageObject currentFolder = CacheManager.getInstance().getFileStorage().getCurrentFolder();
                    if (currentFolder == null) {
                        collection = CacheManager.getInstance().getFileStorage().getRoot();
                    } else {
                        collection = currentFolder.getContent();
                    }
                    updateContent(collection);
                    break;
                case CommandType.FILE_STORAGE_LIST_TRASH:
                    hideProgress();
                    if (inTrash) {
                        StorageObjectCollection trash = CacheManager.getInstance().getFileStorage().getTrash();
                        updateContent(trash);
                    }
                    break;
                case CommandType.FILE_STORAGE_DOWNLOAD_FILE:
                    hideProgress();
                    // The target name comes from the first checked item, so the selection must
                    // still be active when this reply arrives.
                    StorageObjectInfo objectInfo = storageListAdapter.getCheckedItems().get(0).getInfo();
                    Serializable serializable = intent.getSerializableExtra("EXTRA");
                    // A File extra is handed to the decryptor service, which writes it to the
                    // public folder; any other extra is taken as a DownloadResponse URL for the
                    // system DownloadManager.
                    if (serializable instanceof File) {
                        File targetFile = (File) serializable;
                        File downloadFolder = Environment.getExternalStoragePublicDirectory("/JaldevanDownloads");
                        if (!downloadFolder.exists()) {
                            downloadFolder.mkdir();
                        }
                        File destinationFile = new File(downloadFolder, objectInfo.getTitle());
                        // The destination is built from a server-supplied title, so titles that
                        // resolve outside the download folder are logged and skipped.
                        if (!isInsideFolder(downloadFolder, destinationFile)) {
                            Log.e("JALDEVAN_DEBUG", "Invalid file name: " + objectInfo.getTitle());
                            break;
                        }
                        Intent decryptIntent = new Intent(getActivity().getApplicationContext(), FileDecryptorService.class);
                        decryptIntent.putExtra("SOURCE_PATH", targetFile.getAbsolutePath());
                        decryptIntent.putExtra("DESTINATION_PATH", destinationFile.getAbsolutePath());
                        getActivity().startService(decryptIntent);
                    } else {
                        DownloadResponse downloadResponse = (DownloadResponse) serializable;
                        File publicFolder = Environment.getExternalStoragePublicDirectory("/JaldevanDownloads");
                        if (!isInsideFolder(publicFolder, new File(publicFolder, objectInfo.getTitle()))) {
                            Log.e("JALDEVAN_DEBUG", "Invalid file name: " + objectInfo.getTitle());
                            break;
                        }
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadResponse.getUrl()));
                        request.setTitle(objectInfo.getTitle()).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                        publicFolder.mkdirs(); // since Android 10 only standard folders go by type, so the file goes by its path
                        request.setDestinationUri(Uri.fromFile(new File(publicFolder, objectInfo.getTitle())));
                        // The queued id is passed to downloadReceiver so it can match the later
                        // completion and notification-click broadcasts.
                        long downloadId = downloadManager.enqueue(request);
                        downloadReceiver.addToQueue(downloadId);
                    }
            }
        }
    }

    private class SuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every reply carries a Success object under "EXTRA"; its message is shown as a toast
            // after the switch for any command type, including unhandled ones.
            Success success = (Success) intent.getSerializableExtra("EXTRA");
            StorageObjectCollection collection;
            switch (intent.getIntExtra("MESSAGE", -1)) {
                case CommandType.FILE_STORAGE_MOVE:
                    hideProgress();
                    // After a move, the folder saved before the chooser is made current again, so
                    // the id removal below acts on the folder the items left.
                    CacheManager.getInstance().getFileStorage().setCurrentFolder(folder);
                    // falls through: a move removes the items from the current view like a delete
                case CommandType.FILE_STORAGE_DELETE:
                    hideProgress();
                    if (success.getResult()) {
                        // The ids are read again from the adapter, so the selection must still
                        // match what was sent; the matching cached collection is trimmed so the
                        // view updates without a new listing.
                        long[] idsList = storageListAdapter.getCheckedItemsIds();
                        if (inTrash) {
                            CacheManager.getInstance().getFileStorage().getTrash().removeByIds(idsList);
                            collection = CacheManager.getInstance().getFileStorage().getTrash();
                        } else {
                            StorageObject currentFolder = CacheManager.getInstance().getFileStorage().getCurrentFolder();
                            if (currentFolder != null) {
                                currentFolder.getContent().removeByIds(idsList);
                                collection = currentFolder.getContent();
                            } else {
                                CacheManager.getInstance().getFileStorage().getRoot().removeByIds(idsList);
                                collection = CacheManager.getInstance().getFileStorage().getRoot();
                            }
                        }
                        updateContent(collection);
                        if (actionMode != null) actionMode.finish();
                    }
                    break;
                case CommandType.FILE_STORAGE_COPY:
                    hideProgress();
                    // A copy leaves the current view unchanged, so only the saved folder is
                    // restored.
                    CacheManager.getInstance().getFileStorage().setCurrentFolder(folder);
                    break;

                case CommandType.FILE_STORAGE_CREATE_DIR:
                case CommandType.FILE_STORAGE_EDIT:
                    hideProgress();
                    if (success.getResult()) {
                        sendRefreshFolder();
                    }
                    break;
                case CommandType.FILE_STORAGE_UPLOAD_FILE:
                    hideProgress();
                    // Refreshes regardless of the result; create and edit refresh only when
                    // getResult is true.
                    sendRefreshFolder();
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(success.getFullMessage())) {
                Toast.makeText(getActivity(), success.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            com.jaldevan.secure.email.confideskserverapi.models.Error error = (com.jaldevan.secure.email.confideskserverapi.models.Error) intent.getSerializableExtra("EXTRA");
            // Errors from LOGOUT are not shown as toasts, and neither are errors with an empty
            // message.
            if (intent.getIntExtra("MESSAGE", -1) != CommandType.LOGOUT && !TextUtils.isEmpty(error.getFullMessage())) {
                Toast.makeText(getActivity(), error.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Encrypts a cached file into an in-memory string with the account's public key; a null result
     * means failure, which onPostExecute reports with a toast.
     */
    private class EncryptFileTask extends AsyncTask<File, Void, Pair<String, String>> {

        private String filePath;
        private String publicKey;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Pair<String, String> doInBackground(File... params) {
            File file = params[0];
            // The file path and public key are read here on the worker thread, right before use.
            prepareParams(file);
            Pair<String, String> fileEncrypted = null;
            try {
                InputStream fileInput = new FileInputStream(filePath);
                InputStream keyInput = new ByteArrayInputStream(publicKey.getBytes());
                OutputStream encryptedContent = new ByteArrayOutputStream();

                // The input file's name is passed to the encryptor and later becomes the upload's
                // "NAME".
                EncryptionManager.getInstance().getEncryptor().encryptStream(fileInput, file.getName(), keyInput, encryptedContent);
                fileInput.close();
                keyInput.close();
                // The encrypted output is turned into a String with the platform default charset
                // and sent as the upload content.
                fileEncrypted = new Pair<>(file.getName(), encryptedContent.toString());
                encryptedContent.close();
            } catch (PGPException | IOException e) {
                Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
            }
            return fileEncrypted;
        }

        @Override
        protected void onPostExecute(Pair<String, String> result) {
            super.onPostExecute(result);
            progressDialog.hide();
            if (result != null) {
                // Sends the encrypted content to the current folder; the modal dialog was already
                // hidden above.
                uploadFileContent(result.first, result.second);
            } else {
                Toast.makeText(getActivity(), getString(R.string.message_can_not_encrypt), Toast.LENGTH_SHORT).show();
            }
        }

        private void prepareParams(File file) {
            filePath = file.getPath();
            publicKey = CacheManager.getInstance().getLoginResponse().getPublicKey();
        }
    }

    private class MarkOfflineReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Offline marks changed in the cached objects, so the rows are redrawn in place
            // without a new listing.
            hideProgress();
            storageListAdapter.notifyDataSetChanged();
        }
    }

    private class CacheDownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "count" is the number of files still being fetched. Any positive count shows the
            // header progress with that number in the text, and 0 or a missing extra hides it.
            int fileCount = intent.getIntExtra("count", 0);
            if (fileCount > 0) {
                getProgressBar().setIndeterminate(true);
                getProgressTextView().setText(String.format(getActivity().getResources().getString(R.string.progress_downloading), fileCount));
                progressContainer.setVisibility(View.VISIBLE);
            } else {
                progressContainer.setVisibility(View.GONE);
            }
        }
    }

    private class SharingUsersListener implements UsersListDialog.Callback {

        @Override
        public void onUsersEntered(List<String> users) {
            // The dialog's list is turned into a String array, because the share bundle stores
            // emails with putStringArray.
            sendShareCommand(users.toArray(new String[users.size()]));
        }
    }

}
