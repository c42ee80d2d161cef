/*
 * Shows the categories of the password locker's managed database, and opens EntriesFragment for
 * the tapped one with its list position. While resumed, it binds to JaldevanService and listens
 * for Actions.OK broadcasts. Once connected, if the app is online and the locker needs an update,
 * it asks the service to list the PasswordSafe storage folder. The OK reply to that listing leads
 * to a request for the database file, and the OK reply to that request starts SafeDownloadService
 * with either a local file path or a download URL. The activity's progress spinner shows while a
 * request is out and hides on every OK broadcast or failed send.
 */
package com.jaldevan.secure.email.ui.fragments;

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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.DownloadResponse;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.locker.PasswordLocker;
import com.jaldevan.secure.email.locker.models.Database;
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
import com.jaldevan.secure.email.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends BaseLockerFragment {

    private Messenger messenger;
    /**
     * The messenger exists only between connect and disconnect. Because onPause unbinds, the
     * update check can run again after each resume.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
            if (!CacheManager.getInstance().isOffline() && PasswordLocker.getInstance().isNeedUpdate()){
                sendUpdateContent();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };
    private OkReceiver okReceiver;
    private Adapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once, so the same instance is registered in onResume and unregistered in
        // onPause.
        okReceiver = new OkReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no managed database, the title stays as it is and the list stays empty.
        if (PasswordLocker.getInstance().getManagedDatabase() != null){
            setActivityTitle(FileUtils.getFileNameWithoutExtension(PasswordLocker.getInstance().getManagedDatabase().getName()));
        }

        prepareAdapter();

        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairing these with onPause limits the binding and the receiver to the resumed period, so
        // OK broadcasts sent while paused are not received here. The receiver is not exported, so
        // only this app's broadcasts reach it.
        getActivity().bindService(new Intent(getActivity(), JaldevanService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        ContextCompat.registerReceiver(getActivity(), okReceiver, new IntentFilter(Actions.OK), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Reloads the categories on every return to this screen, so changes made on other locker
        // screens appear.
        updateData();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unbindService(serviceConnection);
        getActivity().unregisterReceiver(okReceiver);
    }

    private void sendUpdateContent() {
        StorageObject passwordSafeFolder = getPasswordSafeFolder();
        // Stops before sending anything when the folder has no info, so the spinner is left
        // untouched.
        if (passwordSafeFolder.getInfo() == null){
            return;
        }
        Message msg = Message.obtain(null, CommandType.FILE_STORAGE_LIST_FILES);
        Bundle data = new Bundle();
        data.putLong("FOLDER_ID", passwordSafeFolder.getInfo().getId());
        msg.setData(data);
        sendMessageSilent(msg);
    }

    private void sendDownloadFile(long id){
        Bundle data = new Bundle();
        data.putLong("FILE_ID", id);

        data.putString("FROM", "");
        // Only the file id names what to fetch. The receiver handles the reply under
        // FILE_STORAGE_DOWNLOAD_FILE.
        Message msg = Message.obtain(null, CommandType.FILE_STORAGE_DOWNLOAD_FILE);
        msg.setData(data);
        sendMessageSilent(msg);
    }

    /**
     * The receiver passes exactly one of url and file, and the other is null.
     */
    private void startDownload(String url, String file, String name, long id){
        getActivity().setProgressBarIndeterminateVisibility(true);
        Intent intent = new Intent(getActivity().getApplicationContext(), SafeDownloadService.class);
        intent.putExtra("SOURCE_URL", url);
        intent.putExtra("SOURCE_FILE", file);
        intent.putExtra("FILE_NAME", name);
        intent.putExtra("FILE_ID", id);
        getActivity().startService(intent);
    }

    private StorageObject getPasswordSafeFolder(){
        // Looks up the exact name under the storage root. A miss yields an empty StorageObject
        // instead of null, so callers need no null check.
        StorageObject result = CacheManager.getInstance().getFileStorage().getRoot().getFolderByName("PasswordSafe");
        if (result == null){
            result = new StorageObject();
        }
        return result;
    }

    /**
     * Service errors are logged and not rethrown. The spinner is turned off again, since no OK
     * broadcast will follow a failed send.
     */
    private void sendMessageSilent(Message msg) {
        getActivity().setProgressBarIndeterminateVisibility(true);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
    }

    private void setActivityTitle(String title){
        getActivity().setTitle(title);
    }

    private void prepareAdapter(){
        // The row layout's root must be a TextView, because both ArrayAdapter's default getView
        // and the cast in Adapter treat it as one.
        adapter = new Adapter(getActivity(), R.layout.share_owners_list_item);
        updateData();
    }

    private void updateData(){
        // Clearing first keeps repeated calls, such as the one on each resume, from stacking
        // duplicate rows.
        adapter.clear();
        if (PasswordLocker.getInstance().getManagedDatabase() != null){
            List<Category> categories = PasswordLocker.getInstance().getManagedDatabase().getCategories();
            // Rows keep the database's category order, so a row's position equals that category's
            // index in getCategories.
            adapter.addAll(new ArrayList<Category>(categories));
        }
    }

    @Override
    protected Bundle prepareData() {
        Bundle data = new Bundle();
        // EntriesFragment gets the tapped position under CATEGORY_INDEX.
        data.putInt("CATEGORY_INDEX", selectedItem);
        return data;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedItem = position;
        switchFragment(EntriesFragment.class, prepareData());
    }

    private class OkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner is hidden before the switch, so any OK broadcast clears it, even when
            // MESSAGE is missing (-1) or names another command.
            getActivity().setProgressBarIndeterminateVisibility(false);
            int which = intent.getIntExtra("MESSAGE", -1);
            switch (which){
                case CommandType.FILE_STORAGE_LIST_FILES:{
                    // The listing reply itself is not read; it only triggers the download of the
                    // managed database's file.
                    Database db = PasswordLocker.getInstance().getManagedDatabase();
                    if (db != null){
                        sendDownloadFile(db.getFileId());
                    }
                    break;
                }
                case CommandType.FILE_STORAGE_DOWNLOAD_FILE:{
                    Database db = PasswordLocker.getInstance().getManagedDatabase();
                    if (db != null){
                        Object obj = intent.getSerializableExtra("EXTRA");
                        String name = db.getName();
                        long fileId = db.getFileId();
                        // A File extra is passed on as a local path with a null URL. Any other
                        // extra is read as a DownloadResponse, and its URL is passed with a null
                        // file.
                        if (obj instanceof File){
                            startDownload(null, ((File) obj).getAbsolutePath(), name, fileId);
                        }
                        else{
                            DownloadResponse object = (DownloadResponse) intent.getSerializableExtra("EXTRA");
                            startDownload(object.getUrl(), null, name, fileId);
                        }
                    }
                    break;
                }
            }
        }
    }

    private class Adapter extends ArrayAdapter<Category>{

        /**
         * Holds the view being bound, shared between getView and setCategoryResources, and is
         * meaningful only during a getView call.
         */
        private TextView row;

        public Adapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The default getView inflates or reuses the row and fills it with the category's
            // toString text, which determineCategory then overwrites.
            View view = super.getView(position, convertView, parent);
            row = (TextView) view;
            Category item = getItem(position);
            determineCategory(item);
            return view;
        }

        /**
         * Picks the label and icon by the category's runtime class. A category of none of these
         * classes keeps the toString text from the default view.
         */
        private void determineCategory(Category category){
            if (category instanceof AccessCodesCategory){
                setCategoryResources(R.string.category_access_codes, R.drawable.ic_action_access_codes_red);
            }
            else if (category instanceof BankAccountsCategory){
                setCategoryResources(R.string.category_bank_accounts, R.drawable.ic_action_bank_accounts_red);
            }
            else if (category instanceof CreditCardsCategory){
                setCategoryResources(R.string.category_credit_cards, R.drawable.ic_action_credit_cards_red);
            }
            else if (category instanceof DevicesCategory){
                setCategoryResources(R.string.category_devices, R.drawable.ic_action_device_red);
            }
            else if (category instanceof EmailAccountsCategory){
                setCategoryResources(R.string.category_emails, R.drawable.ic_action_new_email_red);
            }
            else if (category instanceof GeneralCategory){
                setCategoryResources(R.string.category_general, R.drawable.ic_action_general_red);
            }
            else if (category instanceof IdentityCardsCategory){
                setCategoryResources(R.string.category_identity_cards, R.drawable.ic_action_identity_card_red);
            }
            else if (category instanceof OnlineAccountsCategory){
                setCategoryResources(R.string.category_online_accounts, R.drawable.ic_action_online_accounts_red);
            }
            else if (category instanceof VehiclesCategory){
                setCategoryResources(R.string.category_vehicles, R.drawable.ic_action_vehicle_red);
            }
        }

        private void setCategoryResources(int title, int drawableId){
            row.setText(title);
            // Puts the icon to the left of the text; the zeros leave the other sides empty.
            row.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        }
    }
}
