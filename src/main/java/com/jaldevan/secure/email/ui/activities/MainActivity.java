/*
 * Hosts the signed-in screen: a navigation drawer whose entries swap fragments into the content
 * frame or open an invite composer, plus a logout button. Commands go to JaldevanService through a
 * Messenger obtained by binding in onResume. Results come back as SUCCESS and ERROR broadcasts,
 * which two inner receivers handle and which hide the shared progress dialog. The drawer layout
 * and its toggle exist only on phones, so each use of them sits behind a non-tablet check. Every
 * logout path, and a closed database at creation, ends in doAfterLogout, which clears the cache
 * and restarts login in a fresh task.
 */
package com.jaldevan.secure.email.ui.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.Error;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;
import com.jaldevan.secure.email.ui.adapters.DrawerListAdapter;
import com.jaldevan.secure.email.ui.fragments.GroupsFragment;
import com.jaldevan.secure.email.ui.fragments.LockerDatabasesFragment;
import com.jaldevan.secure.email.ui.fragments.MailboxFoldersFragment;
import com.jaldevan.secure.email.ui.fragments.SettingsFragment;
import com.jaldevan.secure.email.ui.fragments.StorageFragment;
import com.jaldevan.secure.email.utils.FileUtils;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Title shown while the drawer is open; set once from the activity label in onCreate and never
     * changed.
     */
    private CharSequence drawerTitle;
    /**
     * Title of the current section, set through setTitle and restored when the drawer closes.
     */
    private CharSequence title;
    /**
     * Icon of the current section, kept so onDrawerClosed can put it back after the open drawer
     * has shown the logo.
     */
    private int icon;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private RelativeLayout drawerWrapper;
    private DrawerListAdapter drawerListAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private ProgressDialog progressDialog;
    private SuccessReceiver successReceiver;
    private ErrorReceiver errorReceiver;
    /**
     * Channel to the bound service; null until onServiceConnected and again after disconnection,
     * so each send checks it first.
     */
    private Messenger messenger;
    /**
     * Position of the last drawer entry that showed a fragment; the invite entry leaves it
     * unchanged.
     */
    private int lastCheckedPosition;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without an open database this screen cannot work, so it goes straight to login.
        // super.onCreate is still called because the framework requires it. Finishing inside
        // onCreate skips onResume, so the receivers and binding are never touched on this path.
        if (!CacheManager.getInstance().isDatabaseOpened()) {
            doAfterLogout();
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Phones are locked to portrait; tablets may rotate.
        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_main);
        title = drawerTitle = getTitle();
        icon = R.drawable.ic_launcher;

        // The adapter must be set before the item click below, and the progress dialog must exist
        // before any sendMessage call.
        initDrawerLayout();
        initProgressDialog();

        findViewById(R.id.logout).setOnClickListener(this);

        if (savedInstanceState == null) {
            // Open the second drawer entry (mailbox) on first start
            drawerList.performItemClick(drawerList.getAdapter().getView(0, null, null), 1, 0);
        }

        // Created here but registered only in onResume and unregistered in onPause.
        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();

        // Asks for storage permission on each creation if it is still missing on API 23 and above.
        checkPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binding on every resume and unbinding in onPause means messenger is usable only while
        // the screen is visible. Sends made before onServiceConnected arrives are dropped.
        bindService(new Intent(getApplicationContext(), JaldevanService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // The receivers are not exported, so only broadcasts from this app reach them.
        ContextCompat.registerReceiver(this, successReceiver, new IntentFilter(Actions.SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, errorReceiver, new IntentFilter(Actions.ERROR), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unbindService(serviceConnection);

        unregisterReceiver(successReceiver);
        unregisterReceiver(errorReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!UIHelper.isTablet(getApplicationContext())) {
            // On phones, every action item is hidden while the drawer covers the screen. The
            // invalidateOptionsMenu calls in the toggle callbacks make this run again.
            boolean drawerOpen = drawerLayout.isDrawerOpen(drawerWrapper);

            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(!drawerOpen);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!UIHelper.isTablet(getApplicationContext())) {
            // Lets the toggle open or close the drawer when the home icon is tapped.
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored so onDrawerClosed can restore it after the drawer title has replaced it.
        this.title = title;
        getActionBar().setTitle(this.title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (!UIHelper.isTablet(getApplicationContext())) {
            // Matches the drawer indicator to the restored open or closed state.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!UIHelper.isTablet(getApplicationContext())) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.logout) {
            if (!UIHelper.isTablet(getApplicationContext())) {
                drawerLayout.closeDrawer(drawerWrapper);
            }

            // Removes that folder through FileUtils before the logout command is built.
            FileUtils.removeFolder("/JaldevanDownloads/.ext_attachs");
            Message message = Message.obtain(null, CommandType.LOGOUT);

            // Offline there is no server reply to wait for. The command goes straight to the
            // service without a progress dialog, and the local logout follows at once; if the
            // service is not bound yet, nothing happens. Online, sendMessage shows the dialog and
            // the receivers finish the logout when the reply broadcast arrives.
            if (CacheManager.getInstance().isOffline()) {
                if (messenger == null) {
                    return;
                }
                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                doAfterLogout();
            } else {
                sendMessage(message);
            }
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Entries are dispatched by the id stored in the item rather than by position. The
            // switch therefore still works when entries are left out, as the offline list drops
            // ids 3 to 5.
            String title = getResources().getString(drawerListAdapter.getItem(position).getNameRes());
            int icon = drawerListAdapter.getItem(position).getIconRes(),
                    selectedItem = drawerListAdapter.getItem(position).getId();

            switch (selectedItem) {
                case 0: {
                    switchFragment(StorageFragment.class, title, icon);
                    lastCheckedPosition = position;
                    break;
                }
                case 1: {
                    switchFragment(MailboxFoldersFragment.class, title, icon);
                    lastCheckedPosition = position;
                    break;
                }
                case 2: {
                    switchFragment(LockerDatabasesFragment.class, title, icon);
                    lastCheckedPosition = position;
                    break;
                }
                case 3: {
                    switchFragment(GroupsFragment.class, title, icon);
                    lastCheckedPosition = position;
                    break;
                }
                case 4: {
                    switchFragment(SettingsFragment.class, title, icon);
                    lastCheckedPosition = position;
                    break;
                }
                // Invite opens another activity and leaves lastCheckedPosition alone, so the next
                // line re-checks the entry of the fragment still on screen.
                case 5: {
                    startInvite();
                    break;
                }
            }

            drawerList.setItemChecked(lastCheckedPosition, true);

            if (!UIHelper.isTablet(getApplicationContext())) {
                drawerLayout.closeDrawer(drawerWrapper);
            }
        }
    }

    /**
     * Shows the spinner before sending. Whichever receiver gets the reply hides it, or the catch
     * below hides it if sending fails. With no bound service the message is dropped and no spinner
     * appears.
     */
    private void sendMessage(Message message) {
        if (messenger == null) {
            return;
        }

        progressDialog.show();
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            progressDialog.hide();
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the service binder so commands can be sent as Message objects.
            messenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };

    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();
            Error error = (Error) intent.getSerializableExtra("EXTRA");

            // A failed logout still ends the session locally, so asking to log out always leaves
            // the device signed out.
            if (intent.getIntExtra("MESSAGE", -1) == CommandType.LOGOUT) {
                doAfterLogout();
            } else {
                Toast.makeText(getApplicationContext(), error.getFullMessage(), Toast.LENGTH_LONG).show();
                // After the toast, an error whose text contains that phrase also closes this
                // screen.
                if (error.getFullMessage().contains("null response")) {
                    finish();
                }
            }
        }
    }

    private class SuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();

            Success success = (Success) intent.getSerializableExtra("EXTRA");
            int message = intent.getIntExtra("MESSAGE", -1);

            // Only a successful logout acts; a success for any other command just hides the
            // spinner.
            if (message == CommandType.LOGOUT && success.getResult()) {
                doAfterLogout();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On phones Back toggles the drawer. super is never called, so Back does not leave this
        // screen, and on tablets it does nothing.
        if (!UIHelper.isTablet(getApplicationContext())) {
            if (drawerLayout.isDrawerOpen(drawerWrapper)) {
                drawerLayout.closeDrawer(drawerWrapper);
            } else {
                drawerLayout.openDrawer(drawerWrapper);
            }
        }
    }

    private void initDrawerLayout() {
        drawerWrapper = findViewById(R.id.drawer_wrapper);
        drawerList = findViewById(R.id.left_drawer);
        // Offline mode lists only storage, mailbox and locker; contacts, settings and invite are
        // added only when online.
        boolean isOffline = CacheManager.getInstance().isOffline();

        drawerListAdapter = new DrawerListAdapter(this, R.layout.drawer_list_item);
        drawerListAdapter.add(new DrawerListAdapter.DrawerListItem(0, R.string.label_storage, R.drawable.ic_action_storage));
        drawerListAdapter.add(new DrawerListAdapter.DrawerListItem(1, R.string.label_mailbox, R.drawable.ic_action_mailbox));
        drawerListAdapter.add(new DrawerListAdapter.DrawerListItem(2, R.string.label_locker, R.drawable.ic_action_locker_white));
        if (!isOffline) {
            drawerListAdapter.add(new DrawerListAdapter.DrawerListItem(3, R.string.label_contacts, R.drawable.ic_action_contacts_white));
            drawerListAdapter.add(new DrawerListAdapter.DrawerListItem(4, R.string.label_settings, R.drawable.ic_action_settings));
            drawerListAdapter.add(new DrawerListAdapter.DrawerListItem(5, R.string.label_invite, R.drawable.ic_action_invite));
        }

        drawerList.setAdapter(drawerListAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Home-as-up starts off and is turned on only for phones, where the home icon opens the
        // drawer.
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);

        if (!UIHelper.isTablet(getApplicationContext())) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);

            // The drawer layout and toggle are created only here, on phones, so code that can run
            // on a tablet must not touch them.
            drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

                @Override
                public void onDrawerOpened(View drawerView) {
                    // While the drawer is open, the bar shows the drawer title and the logo;
                    // closing it restores the section's title and icon.
                    getActionBar().setTitle(drawerTitle);
                    getActionBar().setIcon(R.drawable.ic_logo);
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View view) {
                    getActionBar().setTitle(title);
                    getActionBar().setIcon(icon);
                    invalidateOptionsMenu();
                }
            };

            drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.progress_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void switchFragment(Class<?> fragmentClass, String title, int icon) {
        // Each selection replaces the content frame with a new fragment instance, even when the
        // same entry is tapped again.
        Fragment fragment = Fragment.instantiate(getApplicationContext(), fragmentClass.getName());

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).commit();

        setTitle(title);
        // Kept in the field so the drawer-closed callback can restore this icon.
        this.icon = icon;
        getActionBar().setIcon(icon);
    }

    private void startInvite() {
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        intent.putExtra(ComposeMessageActivity.EXTRA_MODE, ComposeMessageActivity.MODE_INVITE);
        startActivity(intent);
    }

    /**
     * Finishes this screen, clears the cached session state, then starts login. It is called from
     * onCreate, the offline logout and both receivers.
     */
    private void doAfterLogout() {
        finish();
        CacheManager.getInstance().clear();
        startLoginWithClearedStack();
    }

    private void startLoginWithClearedStack() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK is needed when starting from the application context. Together with CLEAR_TASK
        // it removes every activity in the task, so Back cannot return to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission() {
        // Runtime permission checks exist only from API 23; older versions grant the permission
        // from the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // A denial, or an empty result when the request is cancelled, shows the toast
                // below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                    }
                } else {
                    Toast.makeText(this, "Permission Denied, You cannot write data to external storage.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
