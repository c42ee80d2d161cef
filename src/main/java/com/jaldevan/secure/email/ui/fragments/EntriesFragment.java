/*
 * Lists the entries of one category in the password locker's managed database, filters them by
 * title as the user types, and opens an entry for viewing, or a blank one for creation, in
 * EntryActivity. While resumed it binds to JaldevanService, reloads the adapter from
 * PasswordLocker, and listens for OK broadcasts and for SafeDownloadService success broadcasts.
 * When online and the locker needs an update, a chain of requests runs. FILE_STORAGE_LIST_FILES targets
 * the PasswordSafe folder; its OK sends FILE_STORAGE_DOWNLOAD_FILE for the database file; that OK starts a download
 * through SafeDownloadService; and the download's success reloads the entries.
 */
package com.jaldevan.secure.email.ui.fragments;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SearchView;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.DownloadResponse;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.locker.PasswordLocker;
import com.jaldevan.secure.email.locker.models.Database;
import com.jaldevan.secure.email.locker.models.Entry;
import com.jaldevan.secure.email.locker.models.categories.AccessCodesCategory;
import com.jaldevan.secure.email.locker.models.categories.BankAccountsCategory;
import com.jaldevan.secure.email.locker.models.categories.Category;
import com.jaldevan.secure.email.locker.models.categories.CreditCardsCategory;
import com.jaldevan.secure.email.locker.models.categories.DevicesCategory;
import com.jaldevan.secure.email.locker.models.categories.EmailAccountsCategory;
import com.jaldevan.secure.email.locker.models.categories.GeneralCategory;
import com.jaldevan.secure.email.locker.models.categories.IdentityCardsCategory;
import com.jaldevan.secure.email.locker.models.categories.OnlineAccountsCategory;
import com.jaldevan.secure.email.locker.models.categories.VehiclesCategory;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.services.SafeDownloadService;
import com.jaldevan.secure.email.ui.activities.EntryActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EntriesFragment extends BaseLockerFragment implements SearchView.OnQueryTextListener {
    /**
     * Argument key read by extractArguments. The same index is passed on to EntryActivity as
     * CATEGORY_INDEX.
     */
    public static final String KEY_CATEGORY_INDEX = "CATEGORY_INDEX";
    private OkReceiver okReceiver;
    private DownloadSuccessReceiver downloadSuccessReceiver;

    private Messenger serviceMessenger;
    private int categoryIndex;
    private EntriesAdapter adapter;


    /**
     * Every request needs serviceMessenger, so the update chain can only start here, once binding
     * completes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            // When offline, or when the locker needs no update, nothing is requested and the list
            // shows the in-memory database as it is.
            if (!CacheManager.getInstance().isOffline()) {
                if (PasswordLocker.getInstance().isNeedUpdate()) {
                    sendUpdateContent();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        okReceiver = new OkReceiver();
        downloadSuccessReceiver = new DownloadSuccessReceiver();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The category index has to be read before the title and the adapter are set up, because
        // both look up the category list with it.
        extractArguments();

        setActivityTitle();

        prepareAdapter();
        setListAdapter(adapter);
    }

    private void setActivityTitle() {
        // With no category list the activity title is left unchanged.
        if (PasswordLocker.getInstance().getManagedDatabase().getCategories() != null) {
            String categoryTitle = getCategoryName(PasswordLocker.getInstance().getManagedDatabase().getCategories().get(categoryIndex));
            getActivity().setTitle(categoryTitle);
        }
    }

    private String getCategoryName(Category category) {
        // Maps the concrete category type to its localized name with instanceof checks; any other
        // type gives an empty title.
        return category instanceof AccessCodesCategory ? getString(R.string.category_access_codes)
                : category instanceof BankAccountsCategory ? getString(R.string.category_bank_accounts)
                : category instanceof CreditCardsCategory ? getString(R.string.category_credit_cards)
                : category instanceof DevicesCategory ? getString(R.string.category_devices)
                : category instanceof EmailAccountsCategory ? getString(R.string.category_emails)
                : category instanceof GeneralCategory ? getString(R.string.category_general)
                : category instanceof IdentityCardsCategory ? getString(R.string.category_identity_cards)
                : category instanceof OnlineAccountsCategory ? getString(R.string.category_online_accounts)
                : category instanceof VehiclesCategory ? getString(R.string.category_vehicles) : "";
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().bindService(new Intent(getActivity(), JaldevanService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        ContextCompat.registerReceiver(getActivity(), okReceiver, new IntentFilter(Actions.OK), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), downloadSuccessReceiver, new IntentFilter("com.jaldevan.secure.email.services.SafeDownloadService.ACTION_SUCCESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Reloads from PasswordLocker on every resume, so changes made to the managed database
        // while the fragment was paused show up on return.
        updateData();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unbindService(serviceConnection);
        getActivity().unregisterReceiver(okReceiver);
        getActivity().unregisterReceiver(downloadSuccessReceiver);
    }

    private class DownloadSuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A finished download turns the spinner off and reloads the list from PasswordLocker.
            getActivity().setProgressBarIndeterminateVisibility(false);
            updateData();
        }
    }

    @Override
    protected Bundle prepareData() {
        return null;
    }

    private void sendUpdateContent() {

        // getPasswordSafeFolder never returns null, so a missing folder arrives here as a fresh
        // StorageObject. Whenever getInfo is null, no request is sent.
        StorageObject passwordSafeFolder = getPasswordSafeFolder();
        if (passwordSafeFolder.getInfo() == null) return;


        // FILE_STORAGE_LIST_FILES carries the folder id; its OK broadcast continues the chain in
        // OkReceiver.
        Message message = Message.obtain(null, CommandType.FILE_STORAGE_LIST_FILES);
        Bundle data = new Bundle();
        data.putLong("FOLDER_ID", passwordSafeFolder.getInfo().getId());
        message.setData(data);
        sendMessageSilent(message);
    }

    private void sendDownloadFile(long fileId) {


        Bundle data = new Bundle();
        data.putLong("FILE_ID", fileId);
        data.putString("FROM", "");

        // FILE_STORAGE_DOWNLOAD_FILE carries the database file id; OkReceiver turns the answer into a
        // download.
        Message message = Message.obtain(null, CommandType.FILE_STORAGE_DOWNLOAD_FILE);
        message.setData(data);
        sendMessageSilent(message);
    }

    /**
     * The two calls in OkReceiver pass exactly one of sourceUrl and sourceFile as non-null: a
     * local path when the service returned a File, and a URL otherwise.
     */
    private void startDownload(String sourceUrl, String sourceFile, String fileName, long fileId) {
        getActivity().setProgressBarIndeterminateVisibility(true);

        Intent intent = new Intent(getActivity().getApplicationContext(), SafeDownloadService.class);
        intent.putExtra("SOURCE_URL", sourceUrl);
        intent.putExtra("SOURCE_FILE", sourceFile);
        intent.putExtra("FILE_NAME", fileName);
        intent.putExtra("FILE_ID", fileId);
        getActivity().startService(intent);
    }

    private StorageObject getPasswordSafeFolder() {

        StorageObject foundFolder = CacheManager.getInstance().getFileStorage().getRoot().getFolderByName("PasswordSafe");
        return foundFolder == null ? new StorageObject() : foundFolder;
    }

    private void sendMessageSilent(Message message) {
        getActivity().setProgressBarIndeterminateVisibility(true);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
            // A failed send also turns the spinner off again, since the request never reached the
            // service.
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
    }

    private class OkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any OK ends the spinner for the request just answered; the next step in the chain
            // may turn it on again.
            getActivity().setProgressBarIndeterminateVisibility(false);
            int messageType = intent.getIntExtra("MESSAGE", -1);
            switch (messageType) {
                // Folder request done: ask for the managed database's file, but only if there is a
                // database.
                case CommandType.FILE_STORAGE_LIST_FILES:
                    Database expectedDatabase = PasswordLocker.getInstance().getManagedDatabase();
                    if (expectedDatabase != null) {
                        sendDownloadFile(expectedDatabase.getFileId());
                    }
                    break;

                case CommandType.FILE_STORAGE_DOWNLOAD_FILE:
                    Database database = PasswordLocker.getInstance().getManagedDatabase();
                    if (database == null) break;
                    Serializable extra = intent.getSerializableExtra("EXTRA");
                    String databaseName = database.getName();
                    long fileId = database.getFileId();
                    // The service answers with a File for a local copy, or with a DownloadResponse
                    // holding a URL. Either way the download service receives the database name
                    // and file id.
                    if (extra instanceof File) {
                        File databaseFile = (File) extra;
                        startDownload(null, databaseFile.getAbsolutePath(), databaseName, fileId);
                    } else {
                        DownloadResponse downloadResponse = (DownloadResponse) intent.getSerializableExtra("EXTRA");
                        startDownload(downloadResponse.getUrl(), null, databaseName, fileId);
                    }
                    break;

            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_entry_list_main, menu);
        // When offline the add item is removed, so only viewing is offered.
        if (CacheManager.getInstance().isOffline())
            menu.removeItem(R.id.menu_entry_list_add);
        super.onCreateOptionsMenu(menu, inflater);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.menu_entries_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_entry_list_add:
                startCreatingEntry();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void prepareAdapter() {
        adapter = new EntriesAdapter(getActivity(), R.layout.list_item_password_locker_entry);
        // Fills the adapter right after creating it, so setListAdapter receives a populated
        // adapter.
        updateData();
    }

    private void updateData() {
        adapter.clear();
        // The index comes straight from the arguments. The entries are copied, so the adapter
        // never holds the category's own list.
        Category category = PasswordLocker.getInstance().getManagedDatabase().getCategories().get(categoryIndex);
        List<Entry> entries = category.getEntries();

        adapter.addAll(new ArrayList<>(entries));
    }

    private void extractArguments() {
        categoryIndex = getArguments().getInt(KEY_CATEGORY_INDEX);
    }


    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        startViewEntry(position);
    }

    private void startViewEntry(int position) {

        // Adapter positions refer to the filtered rows, so the position is mapped back to the
        // entry's index in the unfiltered list, which EntryActivity receives along with Mode.View.
        // Example: the query leaves one match that is third in the category, so position 0 becomes
        // index 2.
        int originalEntryIndex = getOriginalEntryIndex(position);

        Intent intent = new Intent(getActivity(), EntryActivity.class);
        intent.putExtra("CATEGORY_INDEX", categoryIndex);
        intent.putExtra("ENTRY_INDEX", originalEntryIndex);
        intent.putExtra(EntryActivity.KEY_MODE, EntryActivity.Mode.View);
        startActivity(intent);
    }

    private int getOriginalEntryIndex(int position) {
        Entry item = adapter.getItem(position);
        // indexOf compares with equals. With duplicate equal entries the first index is returned,
        // and -1 if the item is not in originalData.
        return adapter.originalData.indexOf(item);
    }

    private void startCreatingEntry() {
        Intent intent = new Intent(getActivity(), EntryActivity.class);
        intent.putExtra("CATEGORY_INDEX", categoryIndex);
        // Sends Mode.Create and no ENTRY_INDEX, unlike the view path.
        intent.putExtra(EntryActivity.KEY_MODE, EntryActivity.Mode.Create);
        startActivity(intent);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.getFilter().filter(newText);
        return true;
    }

    /**
     * Keeps originalData, an unfiltered copy of the last addAll, next to ArrayAdapter's displayed
     * list. The custom Filter searches the copy and rewrites the displayed list.
     */
    private class EntriesAdapter extends ArrayAdapter<Entry> implements Filterable {
        private List<Entry> originalData;
        private EntriesFilter filter;

        public EntriesAdapter(Context context, int resource) {
            super(context, resource);
            this.originalData = new ArrayList<>();
            this.filter = new EntriesFilter();
        }

        @Override
        public void addAll(Collection<? extends Entry> collection) {
            // Appends to the displayed list but replaces originalData outright. updateData clears
            // the adapter first, so the two match after each reload.
            super.addAll(collection);
            originalData.clear();
            originalData.addAll(new ArrayList<>(collection));
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        private class EntriesFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // An empty or null query restores the full unfiltered copy.
                if (constraint == null || TextUtils.isEmpty(constraint)) {
                    filterResults.values = originalData;
                    filterResults.count = originalData.size();
                } else {
                    // Both the pattern and each title are lowercased, so this is a
                    // case-insensitive substring match. Example: "BA" matches "Bank" and "Alibaba"
                    // but not "Car".
                    String filterPattern = constraint.toString().toLowerCase();
                    List<Entry> filteredEntries = filterEntries(filterPattern);
                    filterResults.values = filteredEntries;
                    filterResults.count = filteredEntries.size();
                }
                return filterResults;
            }

            private List<Entry> filterEntries(CharSequence constraint) {
                List<Entry> filteredEntries = new ArrayList<>();
                for (Entry entry : originalData) {
                    if (entry.getTitle().toLowerCase().contains(constraint))
                        filteredEntries.add(entry);
                }
                return filteredEntries;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the displayed rows one at a time and notifies once at the end.
                // originalData is never touched, so clearing the query brings every entry back.
                clear();
                for (Entry entry : (List<Entry>) results.values) {
                    add(entry);
                }
                notifyDataSetChanged();
            }
        }
    }
}
