/*
 * Lets the user pick one email address of one contact and returns that contact to the caller as
 * the activity result. Contacts are shown in an expandable list, one group per contact with its
 * emails as children. The adapter starts from CacheManager's contact collection, and the service
 * is asked for contacts only when that cache is empty; an OK broadcast for that request then
 * refreshes the adapter from the cache. Choosing a child marks that email as selected on the
 * Contact before it is returned.
 */
package com.jaldevan.secure.email.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.ContactCollection;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Contact;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;

public class ChooseContactActivity extends Activity implements ExpandableListView.OnChildClickListener {

    public static final int REQUEST_SELECT_EMAIL = 3001;
    public static final String SELECTED_CONTACT = "SELECTED_CONTACT";

    private OkReceiver okReceiver;
    private ProgressDialog progressDialog;

    private Adapter adapter;
    private Messenger messenger;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
            // Contacts are fetched only when the cache is empty, so a filled cache is shown as is
            // with no request and no spinner.
            if (CacheManager.getInstance().getContacts().isEmpty()) {
                Message msg = Message.obtain(null, CommandType.CONTACTS_LIST_ITEMS);
                sendMessage(msg);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_choose_contact);


        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_wait));
        okReceiver = new OkReceiver();

        // An empty cache gets a fresh collection, which setContacts fills in place once the
        // service replies.
        if (CacheManager.getInstance().getContacts().isEmpty()) {
            adapter = new Adapter(this, new ContactCollection());
        } else {
            adapter = new Adapter(this, CacheManager.getInstance().getContacts());
        }

        ExpandableListView listView = findViewById(R.id.contacts_list);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindService(new Intent(getApplicationContext(), JaldevanService.class), serviceConnection, BIND_AUTO_CREATE);
        ContextCompat.registerReceiver(this, okReceiver, new IntentFilter(Actions.OK), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(serviceConnection);
        unregisterReceiver(okReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // getChild marks the tapped email as selected on the Contact, so the caller receives it
        // under SELECTED_CONTACT with that choice already made.
        Contact contact = adapter.getChild(groupPosition, childPosition);
        Intent intent = new Intent();
        intent.putExtra(SELECTED_CONTACT, contact);
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }

    /**
     * Drops the request when the service is not bound; otherwise it shows the spinner, which only
     * OkReceiver hides.
     */
    private void sendMessage(Message msg) {
        if (messenger == null) {
            return;
        }
        progressDialog.show();
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
    }

    private class OkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner is hidden for any OK broadcast, but only CONTACTS_LIST_ITEMS, the contacts
            // request, refreshes the list.
            progressDialog.hide();
            int srcMsgType = intent.getIntExtra("MESSAGE", -1);
            if (srcMsgType == CommandType.CONTACTS_LIST_ITEMS) {
                adapter.setContacts(CacheManager.getInstance().getContacts());
            }

        }
    }

    /**
     * Expandable adapter over a ContactCollection: each contact is a group, and each of its emails
     * is one child row.
     */
    private static class Adapter extends BaseExpandableListAdapter {

        private Context context;
        private ContactCollection contacts;

        private Adapter(Context context, ContactCollection contacts) {
            this.context = context;
            this.contacts = contacts;
        }

        @Override
        public int getGroupCount() {
            return contacts.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The number of child rows equals the number of emails on that contact.
            return contacts.get(groupPosition).getEmails().size();
        }

        @Override
        public Contact getGroup(int groupPosition) {
            return contacts.get(groupPosition);
        }

        @Override
        public Contact getChild(int groupPosition, int childPosition) {
            // The child position is shifted by one before selectEmail, so child 0 selects email 1;
            // this changes the shared Contact object rather than a copy made here.
            Contact contact = contacts.get(groupPosition);
            contact.selectEmail(childPosition + 1);
            return contact;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids step by ten and child ids add the child offset; for example, group 2,
            // child 3 gives a child id of 23.
            return groupPosition * 10;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition * 10 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, null);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).getName());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(context).inflate(R.layout.simple_list_item_normal, parent, false);
            ((TextView) convertView.findViewById(R.id.text)).setText(getChild(groupPosition, childPosition).getSelectedEmail());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Replaces the contents of the adapter's own collection in place rather than swapping the
         * reference, then tells the list to redraw.
         */
        public void setContacts(ContactCollection contacts) {
            this.contacts.clear();
            this.contacts.addAll(contacts);
            notifyDataSetChanged();
        }
    }

}
