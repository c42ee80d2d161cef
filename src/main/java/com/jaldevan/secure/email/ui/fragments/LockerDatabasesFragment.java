/*
 * Lists the password-locker database files, those whose titles contain ".cpl", held in the cached
 * "PasswordSafe" storage folder, and lets the user create, rename, remove and open them. Requests
 * go to the bound JaldevanService as Messenger messages, and replies come back as OK, SUCCESS and
 * ERROR broadcasts keyed by the command type in the "MESSAGE" extra. onResume binds and registers
 * and onPause undoes both, so the receivers only act while the fragment is resumed. Opening a
 * database takes two steps: a download command to the service, then SafeDownloadService, whose
 * success broadcast starts LockerActivity. Long press enters a contextual action mode, and its
 * rename and remove actions act on the adapter's selected position.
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
import android.os.Build;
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
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.DownloadResponse;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.helpers.CseHelper;
import com.jaldevan.secure.email.locker.PasswordLocker;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.services.SafeDownloadService;
import com.jaldevan.secure.email.ui.activities.LockerActivity;
import com.jaldevan.secure.email.ui.dialogs.InputDialog;
import com.jaldevan.secure.email.utils.FileUtils;

import java.io.File;
import java.io.Serializable;

/**
 * Fragment to display list of databases - PasswordLocker feature
 * 
 */
public class LockerDatabasesFragment extends BaseLockerFragment implements
		AdapterView.OnItemLongClickListener {

	/**
	 * Null until the service connects and again after it disconnects; sendMessageSilent drops
	 * messages while it is null.
	 */
	private Messenger messenger;
	private OkReceiver okReceiver;
	private SuccessReceiver successReceiver;
	private ErrorReceiver errorReceiver;
	private DownloadSuccessReceiver downloadSuccessReceiver;
	private DownloadErrorReceiver downloadErrorReceiver;
	/**
	 * One dialog shared by create and rename; each setup swaps in its own listener before showing
	 * it.
	 */
	private InputDialog inputDialog;
	/**
	 * Non-null only between onCreateActionMode and onDestroyActionMode, so it doubles as the "in
	 * contextual mode" flag.
	 */
	private ActionMode actionMode;
	private Adapter adapter;

	/**
	 * Integer.MIN_VALUE means no download is pending. A tap stores the row here, OkReceiver reads
	 * it to name the file when the reply arrives, and that reply or an error resets it, so only
	 * one download runs at a time.
	 */
	private int downloadingItemPosition = Integer.MIN_VALUE;
	/**
	 * Needed because finishing the action mode resets the adapter selection to -1 before the
	 * delete reply arrives; SuccessReceiver only uses it when it is 0 or more.
	 */
	private int removingItemPosition = Integer.MIN_VALUE;

	// connect to service
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// A fresh listing is requested only when online; offline, the list shows what the cache
		// already holds.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			messenger = new Messenger(binder);
			if (!CacheManager.getInstance().isOffline()) {
				sendUpdateContent();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			messenger = null;
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // create receivers
		okReceiver = new OkReceiver();
		successReceiver = new SuccessReceiver();
		errorReceiver = new ErrorReceiver();
		downloadSuccessReceiver = new DownloadSuccessReceiver();
		downloadErrorReceiver = new DownloadErrorReceiver();
		
		// init input dialog
		inputDialog = new InputDialog(getActivity());
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Plain taps arrive through the onItemClick override; long presses start the contextual
		// mode.
		getListView().setOnItemLongClickListener(this);
		
		// set adapter
		prepareAdapter();
		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// bind service and register receivers
		getActivity().bindService(new Intent(getActivity(), JaldevanService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
		registerAppReceiver(okReceiver, new IntentFilter(Actions.OK));
		registerAppReceiver(successReceiver, new IntentFilter(Actions.SUCCESS));
		registerAppReceiver(errorReceiver, new IntentFilter(Actions.ERROR));
		registerAppReceiver(
				downloadSuccessReceiver,
				new IntentFilter("com.jaldevan.secure.email.services.SafeDownloadService.ACTION_SUCCESS"));
		registerAppReceiver(
				downloadErrorReceiver,
				new IntentFilter("com.jaldevan.secure.email.services.SafeDownloadService.ACTION_ERROR"));
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the flag keeps broadcasts from other apps out of these receivers; older
		// releases lack this overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	
		// unbind service and unregister receivers
		getActivity().unbindService(serviceConnection);
		getActivity().unregisterReceiver(okReceiver);
		getActivity().unregisterReceiver(successReceiver);
		getActivity().unregisterReceiver(errorReceiver);
		getActivity().unregisterReceiver(downloadSuccessReceiver);
		getActivity().unregisterReceiver(downloadErrorReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// inflate menu
		if (!CacheManager.getInstance().isOffline()) {
			inflater.inflate(R.menu.menu_password_locker_main, menu);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// create button clicked. open create database input dialog
		if (item.getItemId() == R.id.menu_password_locker_create) {
			createDatabaseInputSetup();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In action mode a tap only moves the selection. Otherwise it starts a download, but only
		// if none is pending and the service is bound.
		if (actionMode != null) {
			// set selected item position if we in action mode
			adapter.setSelectedItemPosition(position);
		} else {
			// if we not in action mode - download selected database
			if (downloadingItemPosition == Integer.MIN_VALUE && messenger != null) {
				// Stored before sending so OkReceiver can find the row when the reply arrives.
				downloadingItemPosition = position;
				sendDownloadFile(adapter.getItem(position));
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves the long press unconsumed while a mode is already open.
		if (actionMode != null) {
			return false;
		}

		// set current selected item position and start contextual action mode
		adapter.setSelectedItemPosition(position);
		// startActionMode calls onCreateActionMode, which assigns actionMode, so the next line
		// acts on the new mode; invalidate then runs onPrepareActionMode to build its menu.
		getActivity().startActionMode(new SingleChoiceListener());
		actionMode.invalidate();
		
		return true;
	}
	
	private void startViewCategories() {
		Intent intent = new Intent(getActivity(),
				LockerActivity.class);
		startActivity(intent);
	}

	private void prepareAdapter() {
		adapter = new Adapter(getActivity(), R.layout.list_item_password_safe_database);
		updateAdapter();
	}

	/**
	 * Rebuilds the adapter from the cached folder, not from the server; OkReceiver calls it after
	 * a listing reply has refreshed the cache.
	 */
	private void updateAdapter() {
		// remove all file except ".cpl"
		StorageObjectCollection filesList = new StorageObjectCollection(getPasswordSafeFolder().getContent());
		filesList = removeNotCplFiles(filesList);
		
		// set filtered objects to adapter
		adapter.clear();
		adapter.addAll(new StorageObjectCollection(filesList));
	}
	
	private StorageObjectCollection removeNotCplFiles(StorageObjectCollection fileStorage) {
		// Runs backwards so that removing index i never shifts an unvisited element. For [a.cpl,
		// b.txt, c.txt], i=2 removes c and i=1 removes b, while a forward loop would skip whatever
		// followed a removed item.
		for (int i = fileStorage.size() - 1; i >= 0; i--) {
			// A substring test, so a title such as "x.cpl.bak" is kept as well.
			if (!fileStorage.get(i).getInfo().getTitle().contains(".cpl")) {
				fileStorage.remove(i);
			}
		}
		return fileStorage;
	}

	private void sendUpdateContent() {
		StorageObject folder = getPasswordSafeFolder();
		// A null info means the folder is not in the cache, so there is no id to ask for.
		if (folder.getInfo() == null) {
			return;
		}
		
		Message message = android.os.Message.obtain(null, CommandType.FILE_STORAGE_LIST_FILES);
		Bundle data = new Bundle();
		data.putLong("FOLDER_ID", folder.getInfo().getId());
		message.setData(data);
		
		sendMessageSilent(message);
	}

	/**
	 * "Silent" because a send failure is only logged. The spinner shown here is hidden by
	 * whichever receiver handles the reply, or right away on RemoteException.
	 */
	private void sendMessageSilent(Message message) {
		if (messenger == null) {
			return;
		}

		getActivity().setProgressBarIndeterminateVisibility(true);
		
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
			
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}

	private void createDatabaseInputSetup() {
		inputDialog.setListener(new CreateInputListener());
		inputDialog.setTitle(R.string.dialog_title_create_database);
		inputDialog.setData("");
		inputDialog.show();
	}
	
	private void renameDatabaseInputSetup() {
		// get current database
		String filename = adapter.getSelectedItem().getInfo().getTitle();
		filename = FileUtils.getFileNameWithoutExtension(filename);
		
		// start input dialog
		inputDialog.setListener(new RenameInputListener());
		inputDialog.setTitle(R.string.dialog_title_rename_database);
		inputDialog.setData(filename);
		inputDialog.show();
	}
	
	private void removeDatabase() {
		sendRemoveMessage();
	}
	
	/**
	 * Creates the database locally, encrypts its content when CSE applies, then uploads it. The
	 * list refreshes only after the upload's success broadcast, and any exception on the way gives
	 * a toast instead.
	 */
	private void createDatabase(String databaseName) {
		try {
			PasswordLocker.getInstance().createDatabase(databaseName);

			// file name and content
			String fileName = PasswordLocker.getInstance().getManagedDatabase().getName();
			String fileContent = PasswordLocker.getInstance().getManagedDatabaseContent();
			fileContent = CseHelper.encryptIfCse(fileContent, fileName);

			// send upload message
			sendUploadMessage(fileName, fileContent);
		} catch (Exception e) {
			Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
			Toast toast = Toast.makeText(getActivity(), R.string.error_cant_save_db,
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	private void renameDatabase(String newName) {
		// Read before actionMode.finish(), which clears the selection.
		StorageObject object = adapter.getSelectedItem();
		
		// create bundle
		Bundle data = new Bundle();
		data.putLong("FOLDER_ID", object.getInfo().getId());
		// The dialog showed the name without its extension, so the extension is added back here.
		data.putString("FOLDER_TITLE", newName + PasswordLocker.SAFE_DB_FILE_EXTENSION);

		// create message
		Message message = android.os.Message.obtain(null, CommandType.FILE_STORAGE_EDIT);
		message.setData(data);
		
		// send
		sendMessageSilent(message);
		actionMode.finish();
	}
	
	private void sendUploadMessage(String fileName, String data) {
		StorageObject folder = getPasswordSafeFolder();
		// Nothing is uploaded if the PasswordSafe folder is absent from the cache.
		if (folder.getInfo() == null) {
			return;
		}

		// prepare data
		Bundle params = new Bundle();
		params.putLong("FOLDER_ID", folder.getInfo().getId());
		params.putString("NAME", fileName);
		params.putSerializable("FILE", data);
		
		// send message
		Message message = android.os.Message.obtain(null, CommandType.FILE_STORAGE_UPLOAD_FILE);
		message.setData(params);
		sendMessageSilent(message);
	}

	// send message to Service to remove file or folder
	private void sendRemoveMessage() {
		// Saved because actionMode.finish() below resets the adapter selection to -1.
		removingItemPosition = adapter.getSelectedItemPosition();

		// get selected ids list
		long[] idsList = new long[1];
		idsList[0] = adapter.getSelectedItem().getInfo().getId();

		Bundle data = new Bundle();
		data.putLongArray("IDS_LIST", idsList);
		data.putString("FROM", "");
		data.putInt("FULLY", 0);

		Message message = android.os.Message.obtain(null, CommandType.FILE_STORAGE_DELETE);
		message.setData(data);

		sendMessageSilent(message);

		// finish action mode
		actionMode.finish();
	}

	private void showRemoveAlert() {
		AlertDialog alert = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_remove_database)
				.setMessage(R.string.alert_delete_message)
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Deletion runs only on the positive button; the negative button
								// just closes the dialog.
								removeDatabase();
							}
						}).create();
		alert.show();
	}

	/**
	 * Only asks the service for the file; the actual fetch starts in OkReceiver once the reply
	 * says where the file is.
	 */
	private void sendDownloadFile(StorageObject object) {
		// prepare data
		Bundle data = new Bundle();
		data.putLong("FILE_ID", object.getInfo().getId());
		data.putString("FROM", "");
		
		// send downloading message
		Message message = android.os.Message.obtain(null, CommandType.FILE_STORAGE_DOWNLOAD_FILE);
		message.setData(data);
		
		sendMessageSilent(message);
	}

	/**
	 * Exactly one of url and path is non-null: a local file path or a remote URL.
	 * SafeDownloadService reports the result through the two download receivers.
	 */
	private void startDownload(String url, String path, String fileName, long fileId) {
		getActivity().setProgressBarIndeterminateVisibility(true);
		
		Intent intent = new Intent(getActivity().getApplicationContext(), SafeDownloadService.class);
		intent.putExtra("SOURCE_URL", url);
		intent.putExtra("SOURCE_FILE", path);
		intent.putExtra("FILE_NAME", fileName);
		intent.putExtra("FILE_ID", fileId);

		getActivity().startService(intent);
	}
	
	@Override
	protected Bundle prepareData() {
		return null;
	}

	/**
	 * An empty StorageObject stands in for a missing folder; callers treat its null info as
	 * "folder absent".
	 */
	private StorageObject getPasswordSafeFolder() {
		StorageObject data = CacheManager.getInstance()
				.getFileStorage().getRoot()
				.getFolderByName("PasswordSafe");
		return (data == null) ? new StorageObject() : data;
	}
	
	private class RenameInputListener implements InputDialog.OnInputDoneListener {
		@Override
		public void onInputDone(String newTitle) {
			renameDatabase(newTitle);
		}
	}
	
	private class CreateInputListener implements InputDialog.OnInputDoneListener {
		@Override
		public void onInputDone(String name) {
			createDatabase(name);
		}
	}
	
	private class OkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().setProgressBarIndeterminateVisibility(false);
			
			// Unknown command types, including the -1 default, are ignored apart from hiding the
			// spinner.
			switch (intent.getIntExtra("MESSAGE", -1)) {
			case CommandType.FILE_STORAGE_DOWNLOAD_FILE:
				// preparing for open file
				Serializable obj = intent.getSerializableExtra("EXTRA");
				// Uses the stored row, so this assumes the list has not been rebuilt since the
				// tap.
				String fileName = adapter.getItem(downloadingItemPosition).getInfo().getTitle();
				long fileId = adapter.getItem(downloadingItemPosition).getInfo().getId();
				
				if (obj instanceof File) {
					// open from local file
					File file = (File) obj;
					startDownload(null, file.getAbsolutePath(), fileName, fileId);
				} else {
					// download from url
					DownloadResponse response = (DownloadResponse) intent
							.getSerializableExtra("EXTRA");
					startDownload(response.getUrl(), null, fileName, fileId);
				}
				
				// Cleared so the next tap may start another download.
				downloadingItemPosition = Integer.MIN_VALUE;
				break;
			case CommandType.FILE_STORAGE_LIST_FILES:
				updateAdapter();
				break;
			}
		}

	}

	private class SuccessReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().setProgressBarIndeterminateVisibility(false);
			
			// get object and message values
			Success successData = (Success) intent
					.getSerializableExtra("EXTRA");
			int message = intent
					.getIntExtra("MESSAGE", -1);
			
			switch (message) {
			case CommandType.FILE_STORAGE_DELETE:
				// The row is dropped from both the cached folder and the adapter, so a later
				// updateAdapter does not bring it back.
				if (successData.getResult()) {
					if (removingItemPosition >= 0) {
						StorageObject file = adapter
								.getItem(removingItemPosition);
						getPasswordSafeFolder().getContent()
								.removeById(file.getInfo().getId());
						adapter.remove(file);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			// Upload and edit change the folder on the server, so a new listing is requested
			// instead of patching the list locally.
			case CommandType.FILE_STORAGE_UPLOAD_FILE:
				sendUpdateContent();
				break;
			case CommandType.FILE_STORAGE_EDIT:
				sendUpdateContent();
				break;
			}

			// The server message, when there is one, is shown for every success type.
			if (!TextUtils.isEmpty(successData.getFullMessage())) {
				Toast.makeText(getActivity(), successData.getFullMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	private class ErrorReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().setProgressBarIndeterminateVisibility(false);
			
			com.jaldevan.secure.email.confideskserverapi.models.Error errorData =
					(com.jaldevan.secure.email.confideskserverapi.models.Error) intent
					.getSerializableExtra("EXTRA");
			int messageType = intent.getIntExtra("MESSAGE",
					-1);
			// Clearing the pending download lets the user tap again after a failed request.
			if (messageType == CommandType.FILE_STORAGE_DOWNLOAD_FILE) {
				downloadingItemPosition = Integer.MIN_VALUE;
			}

			// No toast is shown for logout errors.
			if (messageType != CommandType.LOGOUT) {
				if (!TextUtils.isEmpty(errorData.getFullMessage())) {
					Toast.makeText(getActivity(), errorData.getFullMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}

			// Any error closes the contextual mode, which also clears the selection.
			if (actionMode != null) {
				actionMode.finish();
			}
		}

	}

	private class SingleChoiceListener implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			switch (item.getItemId()) {
			case R.id.menu_password_locker_rename:
				renameDatabaseInputSetup();
				break;
			case R.id.menu_password_locker_remove:
				showRemoveAlert();
				break;
			}

			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			actionMode = mode;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// After this, getSelectedItem throws until a new row is selected.
			adapter.setSelectedItemPosition(-1);
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Cleared and rebuilt on each prepare so a change to offline state is picked up;
			// offline, the mode opens with no actions.
			menu.clear();
			
			if (!CacheManager.getInstance().isOffline()) {
				// inflate menu
				mode.getMenuInflater().inflate(
						R.menu.menu_password_locker_contextual, menu);
			}
			
			return true;
		}


	}

	private class DownloadSuccessReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().setProgressBarIndeterminateVisibility(false);
			
			// The download service has prepared the database, so the locker activity is opened on
			// it.
			startViewCategories();
		}

	}

	private class DownloadErrorReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().setProgressBarIndeterminateVisibility(false);
			
			Toast toast = Toast.makeText(getActivity(), R.string.error_cant_open_db,
					Toast.LENGTH_SHORT);
			toast.show();
		}

	}
	
	/**
	 * Highlights at most one row; selectedItemPosition of -1 means none.
	 */
	private class Adapter extends ArrayAdapter<StorageObject> {
		
		private int selectedItemPosition = -1;

		public Adapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Casting the row to TextView relies on the item layout's root being a TextView.
			View view = super.getView(position, convertView, parent);
			
			// get filename without extension
			StorageObject item = getItem(position);
			String filename = FileUtils.getFileNameWithoutExtension(item.getInfo().getTitle());
			((TextView) view).setText(filename);
			
			// set selected background for selected item
			if (position == selectedItemPosition) {
				// Every row sets its background explicitly because recycled views keep the
				// previous row's colour.
				view.setBackgroundResource(android.R.color.holo_blue_light);
			} else {
				view.setBackgroundResource(android.R.color.transparent);
			}
			
			return view;
		}
		
		public void setSelectedItemPosition(int selectedItemPosition) {
			this.selectedItemPosition = selectedItemPosition;
			
			// notify data set changed to update ui
			notifyDataSetChanged();
		}
		
		public int getSelectedItemPosition() {
			return selectedItemPosition;
		}
		
		public StorageObject getSelectedItem() {
			if (selectedItemPosition >=0) {
				return getItem(selectedItemPosition);
			} else {
				throw new IllegalStateException("Select item before calling this method");
			}
		}
		
	}

}
