/*
 * Shows the contacts cached for one group in a list. The user can search them, open one, add a new
 * one, or long-press to pick several and start a new email to them. While the fragment is resumed
 * it binds to JaldevanService and registers three receivers. On connect it sends CONTACTS_LIST_ITEMS:
 * with a modal progress dialog when the contact cache is empty, and with only the activity's
 * title-bar spinner otherwise. The service answers with OK, SUCCESS or ERROR broadcasts, which
 * hide both indicators. An OK for CONTACTS_LIST_ITEMS reloads the list from CacheManager.
 */
package com.jaldevan.secure.email.ui.fragments;

import android.app.ProgressDialog;
import android.app.SearchManager;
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
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.ContactCollection;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.activities.ComposeMessageActivity;
import com.jaldevan.secure.email.ui.activities.ContactActivity;
import com.jaldevan.secure.email.ui.adapters.ContactsAdapter;

public class ContactsFragment extends ListFragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
    /**
     * Argument key: newInstance writes the group id under it and onCreate reads it back.
     */
    private static final String KEY_GROUP_ID = "GROUP_ID";
    /**
     * Binding callbacks. The Messenger created here is the only route for requests to the service,
     * so sendMessage and sendMessageSilent depend on a connection having been made first.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
            Message message = Message.obtain(null, CommandType.CONTACTS_LIST_ITEMS);
            // With an empty cache the list has nothing to show, so the user waits behind the modal
            // dialog. Otherwise the cached contacts stay visible while the request runs with only
            // the spinner.
            if (CacheManager.getInstance().getContacts().isEmpty())
                sendMessage(message);
            else sendMessageSilent(message);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropped when the connection is lost; the next onResume binds again and replaces it.
            messenger = null;
        }
    };


    /**
     * Non-null exactly while the contextual multi-select bar is shown. onCreateActionMode sets it
     * and onDestroyActionMode clears it. It decides whether a tap opens a contact or toggles its
     * check.
     */
    private ActionMode actionMode;
    private long groupId;
    private OkReceiver okReceiver;
    private ErrorReceiver errorReceiver;
    private SuccessReceiver successReceiver;
    private ContactsAdapter adapter;
    private ProgressDialog progressDialog;
    private Messenger messenger;

    /**
     * Puts the group id in the arguments bundle, so it survives the system re-creating the
     * fragment, where a constructor parameter would be lost.
     */
    public static ContactsFragment newInstance(long groupId) {
        ContactsFragment fragment = new ContactsFragment();

        Bundle arguments = new Bundle();
        arguments.putLong(KEY_GROUP_ID, groupId);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once and reused: sendMessage shows it and every receiver hides it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_wait));

        okReceiver = new OkReceiver();
        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();

        adapter = new ContactsAdapter(getActivity(), R.layout.contact_list_item);
        groupId = getArguments().getLong(KEY_GROUP_ID);
        // Fills the adapter from the cache before any view exists, so cached contacts appear
        // before the service has answered.
        updateContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The layout supplies the list and an android.R.id.empty view, which onViewCreated wires
        // up as the empty view.
        return inflater.inflate(R.layout.empty_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(adapter);

        getListView().setEmptyView(view.findViewById(android.R.id.empty));

        getListView().setOnItemLongClickListener(this);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything bound and registered here is undone in onPause, keeping each pair balanced.
        // Because every resume rebinds, onServiceConnected, and with it the CONTACTS_LIST_ITEMS request, runs
        // again each time the screen returns.
        getActivity().bindService(new Intent(getActivity(), JaldevanService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from within the app.
        ContextCompat.registerReceiver(getActivity(), okReceiver, new IntentFilter(Actions.OK), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), successReceiver, new IntentFilter(Actions.SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), errorReceiver, new IntentFilter(Actions.ERROR), ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    public void onPause() {
        super.onPause();
        getActivity().unbindService(serviceConnection);
        getActivity().unregisterReceiver(okReceiver);
        getActivity().unregisterReceiver(successReceiver);
        getActivity().unregisterReceiver(errorReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contacts_main, menu);
        super.onCreateOptionsMenu(menu, inflater);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.menu_contacts_search);
        SearchView searchView = (SearchView) item.getActionView();
        // Takes the hosting activity's searchable configuration, but typed text is handled locally
        // through onQueryTextChange.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_contacts_add:
                Intent intent = new Intent(getActivity(), ContactActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_contacts_back:
                // Back pops the fragment back stack instead of finishing the activity.
                getFragmentManager().popBackStack();
                break;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Blocking variant: the modal dialog covers the screen until one of the receivers hides it. A
     * RemoteException is only logged.
     */
    private void sendMessage(Message message) {
        progressDialog.show();
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
    }

    /**
     * Non-blocking variant: it only turns on the activity's indeterminate title-bar progress.
     */
    private void sendMessageSilent(Message message) {
        getActivity().setProgressBarIndeterminateVisibility(true);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // While the bar is already open, the long press returns false and is not consumed.
        if (actionMode != null) return false;
        // The pressed row is checked before the mode starts, so onPrepareActionMode sees a count
        // of at least one and does not finish the mode at once.
        adapter.toggleCheckedItem(position);
        // startActionMode calls onCreateActionMode synchronously, and that callback assigns
        // actionMode. So the invalidate on the next line has a mode to act on, and it reruns
        // onPrepareActionMode.
        getActivity().startActionMode(new MultipleChoiceModeListener());
        actionMode.invalidate();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (actionMode == null) {
            Intent intent = new Intent(getActivity(), ContactActivity.class);
            // Passes the tapped contact object itself under VIEW_CONTACT_ACTION.
            intent.putExtra("VIEW_CONTACT_ACTION", adapter.getItem(position));
            startActivity(intent);
        } else {
            adapter.toggleCheckedItem(position);
            // Invalidating reruns onPrepareActionMode, which closes the bar once the last check is
            // removed.
            actionMode.invalidate();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter's Filter runs asynchronously; afterwards, positions given to the click
        // handlers refer to the filtered rows.
        adapter.getFilter().filter(newText);
        return true;
    }

    private void updateContent() {
        // Keeps only the cached contacts for groupId and replaces the adapter's content with them.
        // Runs on creation and whenever the service reports CONTACTS_LIST_ITEMS as done.
        ContactCollection contactCollection = new ContactCollection(CacheManager.getInstance().getContacts().getForGroup(groupId));
        adapter.clear();
        adapter.addAll(contactCollection);
    }

    private class OkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hides both indicators because the sending method may have used either one.
            progressDialog.hide();
            getActivity().setProgressBarIndeterminateVisibility(false);
            // A missing MESSAGE extra reads as -1 and is ignored; only CONTACTS_LIST_ITEMS triggers a reload.
            int messageType = intent.getIntExtra("MESSAGE", -1);
            if (messageType == CommandType.CONTACTS_LIST_ITEMS)
                updateContent();
        }
    }

    private class SuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();
            getActivity().setProgressBarIndeterminateVisibility(false);
            // The EXTRA payload is cast to Success, so the sender has to put one there.
            Success success = (Success) intent.getSerializableExtra("EXTRA");
            success.getResult();
            // Toasts only when the server supplied text; an empty or null message stays silent.
            if (!TextUtils.isEmpty(success.getFullMessage()))
                Toast.makeText(getActivity(), success.getFullMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();
            getActivity().setProgressBarIndeterminateVisibility(false);
            com.jaldevan.secure.email.confideskserverapi.models.Error e = (com.jaldevan.secure.email.confideskserverapi.models.Error) intent.getSerializableExtra("EXTRA");
            int messageType = intent.getIntExtra("MESSAGE", -1);
            // Errors for LOGOUT are never toasted, and neither are empty messages.
            if (messageType != CommandType.LOGOUT && !TextUtils.isEmpty(e.getFullMessage()))
                Toast.makeText(getActivity(), e.getFullMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drives the contextual bar. Creating it switches the adapter into multi mode. Each prepare
     * rebuilds the menu and closes the bar when nothing is checked. Destroying it clears
     * actionMode and leaves multi mode.
     */
    private class MultipleChoiceModeListener implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            adapter.enterMultiMode();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Cleared first because each invalidate calls this method again, and inflating onto
            // the old items would duplicate them.
            menu.clear();
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_contacts_contextual, menu);
            // With zero checks the mode ends, which in turn runs onDestroyActionMode.
            if (adapter.getCheckedItemsCount() == 0)
                mode.finish();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;

            switch (item.getItemId()) {
                case R.id.menu_contacts_contextual_new_email:
                    result = true;
                    // Collects the checked contacts and hands them to the compose screen with mode
                    // MODE_CONTACTS. Finishing the mode afterwards returns the list to single-tap behaviour.
                    final ContactCollection contacts = adapter.getSelectedContacts();
                    Intent intent = new Intent(getActivity(), ComposeMessageActivity.class);
                    intent.putExtra(ComposeMessageActivity.EXTRA_MODE, ComposeMessageActivity.MODE_CONTACTS);
                    intent.putExtra("EXTRA_CONTACTS", contacts);
                    startActivity(intent);
                    mode.finish();
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.exitMultiMode();
        }
    }


}
