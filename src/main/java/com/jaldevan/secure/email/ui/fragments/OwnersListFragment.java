/*
 * Shows the file-storage owners that other users share with the current user, and opens a storage
 * view for the owner the user taps. The list is first filled from CacheManager's cached owners.
 * Each time the fragment resumes it binds JaldevanService and asks for a fresh owner list through
 * a Messenger. Broadcast receivers registered for the same resumed period stop the progress
 * indicators. When the owner request succeeds, they reload the list from the cache; on success or
 * error they show the server's message.
 */
package com.jaldevan.secure.email.ui.fragments;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.SharedOwnerCollection;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.SharedOwner;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;

/**
 * Talks to the service only while resumed, because binding and receiver registration are paired
 * between onResume and onPause.
 */
public class OwnersListFragment extends ListFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Modal spinner used when the cache holds no owners yet; every receiver hides it.
	 */
	private ProgressDialog progressDialog;
	private OkReceiver okReceiver;
	private SuccessReceiver successReceiver;
	private ErrorReceiver errorReceiver;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected.
	 */
	private Messenger messenger;
	/**
	 * Mirrors CacheManager's shared owners; rows map one-to-one to click positions.
	 */
	private ArrayAdapter<SharedOwner> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.progress_wait));
		okReceiver = new OkReceiver();
		successReceiver = new SuccessReceiver();
		errorReceiver = new ErrorReceiver();
		adapter = new ArrayAdapter<>(getActivity(),
				R.layout.share_owners_list_item);
		// Filling from the cache here shows the last known owners at once, before the service
		// answers.
		updateContent();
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
		// Assigned here rather than in onCreate because the list view only exists once the view is
		// inflated.
		setListAdapter(adapter);
		getListView().setEmptyView(view.findViewById(android.R.id.empty));
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each bind leads to onServiceConnected, so every resume requests a fresh owner list.
		getActivity().bindService(
				new Intent(getActivity(), JaldevanService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
		ContextCompat.registerReceiver(getActivity(), okReceiver,
				new IntentFilter(Actions.OK),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), successReceiver,
				new IntentFilter(Actions.SUCCESS),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), errorReceiver,
				new IntentFilter(Actions.ERROR),
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must undo exactly what onResume did; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		getActivity().unbindService(serviceConnection);
		getActivity().unregisterReceiver(okReceiver);
		getActivity().unregisterReceiver(successReceiver);
		getActivity().unregisterReceiver(errorReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle data = new Bundle();
		// Position indexes the adapter, so it picks the owner in the cache order used by
		// updateContent.
		data.putLong("OWNER_ID", this.adapter.getItem(position).getId());
		switchFragment(SharedStorageFragment.class, data);
	}

	private void switchFragment(Class<?> fragmentClass, Bundle data) {
		// Create new fragment and transaction
		Fragment newFragment = Fragment.instantiate(getActivity()
				.getApplicationContext(), fragmentClass.getName());
		// With null data the new fragment is created with no arguments.
		if (data != null) {
			newFragment.setArguments(data);
		}
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();

		// Replace whatever is in the content_frame view with this fragment,
		// and add the transaction to the back stack
		transaction.replace(R.id.content_frame, newFragment).addToBackStack(
				null);

		// Commit the transaction
		transaction.commit();
	}

	private void sendMessage(Message msg) {
		// Blocking variant, used only when there is nothing on screen to look at.
		progressDialog.show();
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			Log.e("JALDEVAN_DEBUG", e.getMessage());
		}
	}

	private void sendMessageSilent(Message msg) {
		// Non-blocking variant: only the title-bar spinner shows while the list stays usable.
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
			Message msg = Message.obtain(null, CommandType.FILE_STORAGE_SHARE_OWNERS);
			// An empty cache means an empty list, so the user waits behind the dialog; otherwise
			// cached owners stay visible and the refresh runs silently.
			if (CacheManager.getInstance().getSharedOwners().isEmpty()) {
				sendMessage(msg);
			} else {
				sendMessageSilent(msg);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			messenger = null;
		}

	};

	private void updateContent() {
		SharedOwnerCollection shares = CacheManager.getInstance()
				.getSharedOwners();
		// Clearing first keeps repeated refreshes from adding the same owners twice.
		adapter.clear();
		adapter.addAll(shares);
	}

	private class OkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both indicators are hidden because either send method may have shown one.
			progressDialog.hide();
			getActivity().setProgressBarIndeterminateVisibility(false);
			// A missing extra yields -1, which matches no case, so only the owner request reloads
			// the list.
			int msg = intent.getIntExtra("MESSAGE", -1);
			switch (msg) {
			case CommandType.FILE_STORAGE_SHARE_OWNERS:
				updateContent();
				break;
			}
		}
	}

	private class SuccessReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			progressDialog.hide();
			getActivity().setProgressBarIndeterminateVisibility(false);
			Success response = (Success) intent
					.getSerializableExtra("EXTRA");

			// A null or empty message shows no toast.
			if (!TextUtils.isEmpty(response.getFullMessage())) {
				Toast.makeText(getActivity(), response.getFullMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class ErrorReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			progressDialog.hide();
			getActivity().setProgressBarIndeterminateVisibility(false);
			com.jaldevan.secure.email.confideskserverapi.models.Error error =
					(com.jaldevan.secure.email.confideskserverapi.models.Error) intent
							.getSerializableExtra("EXTRA");
			int msg = intent.getIntExtra("MESSAGE", -1);
			// Errors for LOGOUT are never toasted; all other errors with a message are.
			if (msg != CommandType.LOGOUT
					&& !TextUtils.isEmpty(error.getFullMessage())) {
				Toast.makeText(getActivity(), error.getFullMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
