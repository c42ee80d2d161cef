/*
 * Shows, edits, creates and deletes a single address-book contact, sending changes to
 * JaldevanService through a bound Messenger. onCreate builds the group list and the controls,
 * then initializeContent picks view, edit or create mode from whichever intent extra is present
 * and fills the fields through initializeData. Saving and deleting pack the form into a Bundle on
 * a Message. The service's reply comes back as a SUCCESS or ERROR broadcast, whose receivers hide
 * the progress dialog, toast the text and, on success, close the screen. The messenger, the
 * receivers and entryId are shared state: binding and registration last from onResume to onPause,
 * and entryId holding the sentinel means the contact has no id yet.
 */
package com.jaldevan.secure.email.ui.activities;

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
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.ContactCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.PublicKeyCollection;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Contact;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Group;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the click and checked-change listeners itself, so the three send buttons and the
 * three show-key check boxes all route to onClick and onCheckedChanged, which dispatch on the view
 * id.
 */
public class ContactActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Intent extra keys. A Serializable Contact under VIEW_CONTACT_ACTION opens read-only and one
     * under EDIT_CONTACT_ACTION opens editable. With neither, the screen creates a new contact,
     * and if both are present the view extra wins.
     */
    public static final String VIEW_CONTACT_ACTION = "VIEW_CONTACT_ACTION";
    public static final String EDIT_CONTACT_ACTION = "EDIT_CONTACT_ACTION";

    private SuccessReceiver successReceiver;
    private ErrorReceiver errorReceiver;
    /**
     * Set when the service connection comes up and cleared on disconnect. While it is null,
     * sendMessage and sendMessageSilent drop their messages without error.
     */
    private Messenger messenger;
    private ProgressDialog progressDialog;

    /**
     * Decides which menu onCreateOptionsMenu inflates; a change only shows after
     * invalidateOptionsMenu.
     */
    private Mode mode;
    private Spinner spinner;

    /**
     * Position 0 always holds the placeholder group with id 0, followed by the groups cached when
     * the activity was created; sendSaveOrEdit reads the group id from the selected position.
     */
    private ArrayAdapter<Group> groupAdapter;
    private CountriesSpinnerAdapter countriesSpinnerAdapter;
    private EditText editName;
    private EditText editEmail1;
    private EditText editEmail2;
    private EditText editEmail3;
    private EditText editPhone1;
    private EditText editPhone2;
    private EditText editPhone3;
    private EditText editAddress;
    private EditText editCity;
    private EditText editZip;
    private Spinner countriesSpinner;
    private View publicKeysContainer;
    private TextView fingerprint1, fingerprint2, fingerprint3;

    private EditText editKey1, editKey2, editKey3;
    private ImageButton send1, send2, send3;

    /**
     * The contact being shown, which the send buttons hand to the compose screen. Nothing here
     * writes form input back into it, so edits reach the service only through the Bundle built in
     * sendSaveOrEdit.
     */
    private Contact contact;

    // marks a contact without an id yet
    private long entryId = Integer.MIN_VALUE;

    /**
     * Tracks the binding made in onResume so the messenger exists only while the service is
     * connected.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            messenger = new Messenger(service);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            messenger = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are held in portrait; tablets keep free rotation.
        if (!UIHelper.isTablet(getApplicationContext()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_contact);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_wait));

        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();

        groupAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item);
        // The no-group entry uses id 0, the same value initializeData passes when a contact has no
        // groups, so such contacts select it.
        groupAdapter.add(new Group(0L, getString(R.string.activity_contact_no_group)));
        groupAdapter.addAll(CacheManager.getInstance().getGroups());

        // Controls must be looked up before the adapter is attached and before initializeContent
        // fills them.
        initControls();
        spinner.setAdapter(groupAdapter);

        // Provisional: initializeContent overwrites it with the mode that matches the intent.
        mode = Mode.Edit;

        initializeContent();
    }

    /**
     * Initialize content depending on the intent extras
     */
    private void initializeContent() {
        Serializable contact = getIntent().getSerializableExtra(VIEW_CONTACT_ACTION);
        Serializable entry = getIntent().getSerializableExtra(EDIT_CONTACT_ACTION);
        if (contact != null) {
            initializeForViewing(contact);
        } else if (entry != null){
            initializeForEditing(entry);
        } else {
            initializeForCreating();
        }
    }

    /**
     * Prepare layout for View contact
     */
    private void initializeForViewing(Serializable contact) {
        // The extra is cast to Contact, so any other Serializable under this key fails here.
        this.contact = (Contact) contact;
        setTitle(this.contact.getName());
        initializeData(this.contact, false);
        // View mode makes onCreateOptionsMenu inflate the view menu, which offers the switch to
        // editing.
        mode = Mode.View;

        // An existing contact may carry keys, so the key section is shown.
        publicKeysContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Prepare layout for EditContact
     */
    private void initializeForEditing(Serializable entry) {
        this.contact = (Contact) entry;
        setTitle(R.string.activity_contact_title_edit);
        initializeData(this.contact, true);
        mode = Mode.Edit;

        publicKeysContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Prepare layout for Create new contact
     */
    private void initializeForCreating() {
        this.contact = new Contact();
        initializeData(this.contact, true);
        // initializeData copies the blank contact's id into entryId, so the sentinel has to be
        // restored afterwards; otherwise a save would be sent as an update with an id.
        entryId = Integer.MIN_VALUE;
        mode = Mode.Create;

        // A contact without an id has no keys to show, and keys are only saved once an id exists.
        publicKeysContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        // Binding and receiver registration are undone in onPause, so replies broadcast while the
        // screen is paused are not seen here.
        super.onResume();
        // bind to service
        bindService(new Intent(getApplicationContext(), JaldevanService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // register receivers
        ContextCompat.registerReceiver(this, successReceiver, new IntentFilter(Actions.SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, errorReceiver, new IntentFilter(Actions.ERROR), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unbind service
        unbindService(serviceConnection);
        // unregister receivers
        unregisterReceiver(successReceiver);
        unregisterReceiver(errorReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create shares the edit menu with Edit; only View inflates the view menu.
        switch (mode) {
            case View:
                getMenuInflater().inflate(R.menu.menu_activity_contact_view_mode, menu);
                break;
            case Edit:
                getMenuInflater().inflate(R.menu.menu_activity_contact_edit_mode, menu);
                break;
            case Create:
                getMenuInflater().inflate(R.menu.menu_activity_contact_edit_mode, menu);
                break;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow just closes the screen, discarding unsaved input.
                finish();
                break;
            case R.id.menu_activity_contact_edit:
                // Switching to Edit only unlocks the fields and retitles; invalidateOptionsMenu
                // makes onCreateOptionsMenu run again and swap in the edit menu.
                mode = Mode.Edit;
                setTitle(R.string.activity_contact_title_edit);
                invalidateOptionsMenu();
                enableEditing(true);
                break;
            case R.id.menu_activity_contact_save:
                // The form goes first with the progress dialog, and the keys follow silently only
                // when entryId is set, so a newly created contact never sends keys in the same
                // save. Both replies arrive as broadcasts, and any successful one schedules
                // finish.
                sendSaveOrEdit();
                if (entryId != Integer.MIN_VALUE) {
                    sendSavePublicKeys();
                }
                break;
            case R.id.menu_activity_contact_delete:
                // Deletion is sent only after the user confirms in the dialog.
                showAlert();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_contact_send1:
                // selectEmail marks which address the compose screen should use; each button is
                // enabled only when its address is non-empty.
                contact.selectEmail(1);
                composeMessage();
                break;
            case R.id.activity_contact_send2:
                contact.selectEmail(2);
                composeMessage();
                break;
            case R.id.activity_contact_send3:
                contact.selectEmail(3);
                composeMessage();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking a box shows its key field, and unchecking removes the field from the layout
        // rather than leaving a gap.
        int visibility = isChecked ? View.VISIBLE : View.GONE;
        switch (buttonView.getId()) {
            case R.id.show_key_1:
                editKey1.setVisibility(visibility);
                break;
            case R.id.show_key_2:
                editKey2.setVisibility(visibility);
                break;
            case R.id.show_key_3:
                editKey3.setVisibility(visibility);
                break;
        }
    }

    /**
     * Init references to controls
     */
    private void initControls() {
        spinner = findViewById(R.id.activity_contact_groups);
        editName = findViewById(R.id.activity_contact_name);
        editEmail1 = findViewById(R.id.activity_contact_email1);
        editEmail2 = findViewById(R.id.activity_contact_email2);
        editEmail3 = findViewById(R.id.activity_contact_email3);
        editPhone1 = findViewById(R.id.activity_contact_phone1);
        editPhone2 = findViewById(R.id.activity_contact_phone2);
        editPhone3 = findViewById(R.id.activity_contact_phone3);
        editAddress = findViewById(R.id.activity_contact_address);
        editCity = findViewById(R.id.activity_contact_city);
        editZip = findViewById(R.id.activity_contact_zip);
        countriesSpinner = findViewById(R.id.activity_contact_countries_codes);
        publicKeysContainer = findViewById(R.id.public_keys_container);
        // The show-key check boxes get their listener here; their views are not kept in fields.
        fingerprint1 = findViewById(R.id.fingerprint_1);
        ((CheckBox)findViewById(R.id.show_key_1)).setOnCheckedChangeListener(this);
        ((CheckBox)findViewById(R.id.show_key_2)).setOnCheckedChangeListener(this);
        ((CheckBox)findViewById(R.id.show_key_3)).setOnCheckedChangeListener(this);
        fingerprint2 = findViewById(R.id.fingerprint_2);
        fingerprint3 = findViewById(R.id.fingerprint_3);

        editKey1 = findViewById(R.id.activity_contact_key1);
        editKey2 = findViewById(R.id.activity_contact_key2);
        editKey3 = findViewById(R.id.activity_contact_key3);

        send1 = findViewById(R.id.activity_contact_send1);
        send1.setOnClickListener(this);
        send2 = findViewById(R.id.activity_contact_send2);
        send2.setOnClickListener(this);
        send3 = findViewById(R.id.activity_contact_send3);
        send3.setOnClickListener(this);
    }

    /**
     * Initiate controls with contact data
     */
    private void initializeData(Contact contact, boolean editable) {
        // entryId is taken from every contact passed in, including a blank new one, which is why
        // initializeForCreating resets it afterwards. The group spinner is then set to the
        // contact's first group id, or to 0 when it has none.
        entryId = contact.getId();

        // initialize spinner
        initSpinner(contact.getGroups().size() > 0 ? contact.getGroups().get(0) : 0);

        editName.setText(contact.getName());

        editEmail1.setText(contact.getEmail1());
        // Each send button is disabled when its address is empty, even while visible in view mode.
        send1.setEnabled(!TextUtils.isEmpty(contact.getEmail1()));

        editEmail2.setText(contact.getEmail2());
        send2.setEnabled(!TextUtils.isEmpty(contact.getEmail2()));

        editEmail3.setText(contact.getEmail3());
        send3.setEnabled(!TextUtils.isEmpty(contact.getEmail3()));

        editPhone1.setText(contact.getPhone1());
        editPhone2.setText(contact.getPhone2());
        editPhone3.setText(contact.getPhone3());

        editAddress.setText(contact.getAddress());

        editCity.setText(contact.getCity());

        editZip.setText(contact.getZip());

        // Key fields are filled before enableEditing so they are locked along with the rest in
        // view mode.
        initializeKeys(contact);

        // Country selection is restored from the stored code after the text fields.
        initCountriesSpinner(contact.getCountry());

        // Applied last: it locks or unlocks every field and hides the send buttons while editable,
        // showing them otherwise.
        enableEditing(editable);
    }

    private void initializeKeys(Contact contact) {
        // Keys fill the three slots in collection order: with two keys, slots 1 and 2 get text and
        // slot 3 stays as laid out.
        TextView fingerprints[] = new TextView[]{fingerprint1, fingerprint2, fingerprint3};
        EditText fields[] = new EditText[]{editKey1, editKey2, editKey3};

        PublicKeyCollection keys = contact.getPublicKeys();
        for (int i = 0; i < keys.size(); i++) {
            fingerprints[i].setText(keys.get(i).getFingerprint());
            fields[i].setText(keys.get(i).getBody());
        }
    }

    /**
     * Set selection for current spinner item
     */
    private void initSpinner(long id) {
        // Linear search by id, and the first match is selected. If no group matches, for example a
        // group missing from the cache, the selection is left unchanged.
        for (int i = 0; i < groupAdapter.getCount(); i++) {
            Group group = groupAdapter.getItem(i);
            if (group.getId() == id) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Set spinner preselected item
     */
    private void initCountriesSpinner(String code) {
        // A fresh adapter is built on each call. Position 0 is the not-selected placeholder, whose
        // equals is always false, so a null or unknown code leaves the selection on it.
        countriesSpinnerAdapter = new CountriesSpinnerAdapter(this, R.layout.spinner_item);
        countriesSpinner.setAdapter(countriesSpinnerAdapter);
        for (int i = 0; i < countriesSpinnerAdapter.getCount(); i++) {
            CountriesSpinnerAdapter.LocaleWrapper wrapper = countriesSpinnerAdapter.getItem(i);
            // Compares the stored code with Locale.getCountry. Several locales can share one
            // country, so the first one in the list wins.
            if (wrapper.equals(code)) {
                countriesSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Switch on/off edit text fields
     */
    private void enableEditing(boolean enable) {
        spinner.setEnabled(enable);
        editName.setEnabled(enable);
        editEmail1.setEnabled(enable);
        editEmail2.setEnabled(enable);
        editEmail3.setEnabled(enable);
        editPhone1.setEnabled(enable);
        editPhone2.setEnabled(enable);
        editPhone3.setEnabled(enable);
        editAddress.setEnabled(enable);
        editCity.setEnabled(enable);
        editZip.setEnabled(enable);
        countriesSpinner.setEnabled(enable);
        editKey1.setEnabled(enable);
        editKey2.setEnabled(enable);
        editKey3.setEnabled(enable);

        // Send buttons appear only when not editing, so composing always uses the loaded contact
        // rather than half-edited fields.
        send1.setVisibility(enable ? View.GONE : View.VISIBLE);
        send2.setVisibility(enable ? View.GONE : View.VISIBLE);
        send3.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    /**
     * Save UI data of a new or edited contact
     */
    private void sendSaveOrEdit() {
        Bundle bundle = new Bundle();
        // An id is sent only for an existing contact; a new contact is recognised by ENTRY_ID
        // being absent.
        if (entryId != Integer.MIN_VALUE) {
            bundle.putLong("ENTRY_ID", entryId);
        }
        // The placeholder at position 0 sends group id 0 when no group is chosen.
        bundle.putLong("GROUP_ID", groupAdapter.getItem(spinner.getSelectedItemPosition()).getId());
        bundle.putString("NAME", editName.getText().toString());
        bundle.putString("EMAIL1", editEmail1.getText().toString());
        bundle.putString("EMAIL2", editEmail2.getText().toString());
        bundle.putString("EMAIL3", editEmail3.getText().toString());
        bundle.putString("PHONE1", editPhone1.getText().toString());
        bundle.putString("PHONE2", editPhone2.getText().toString());
        bundle.putString("PHONE3", editPhone3.getText().toString());
        bundle.putString("ADDRESS", editAddress.getText().toString());
        bundle.putString("CITY", editCity.getText().toString());
        bundle.putString("ZIP", editZip.getText().toString());
        // For the placeholder, value() returns an empty string rather than null, so COUNTRY is
        // always present in the bundle.
        bundle.putString("COUNTRY", countriesSpinnerAdapter.getItem(countriesSpinner.getSelectedItemPosition()).value());

        Message message;
        // new or update entry
        if (entryId != Integer.MIN_VALUE) {
            // An existing id sends CONTACTS_EDIT_ENTRY and a new contact CONTACTS_CREATE_ENTRY; the
            // service tells the two apart by this code alone.
            message = Message.obtain(null, CommandType.CONTACTS_EDIT_ENTRY);
        } else {
            message = Message.obtain(null, CommandType.CONTACTS_CREATE_ENTRY);
        }
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Delete current contact
     */
    private void sendDeleteEntry() {
        Bundle bundle = new Bundle();
        // Uses the id loaded by initializeData for the contact on screen.
        bundle.putLong("ENTRY_ID", entryId);

        // SuccessReceiver checks the MESSAGE extra against this same CONTACTS_DELETE_ENTRY to
        // remove the contact from the cache.
        Message message = Message.obtain(null, CommandType.CONTACTS_DELETE_ENTRY);
        message.setData(bundle);

        sendMessage(message);
    }

    /**
     * All three key fields are sent with CONTACTS_SAVE_KEYS, empty ones included, under KEY1 to
     * KEY3. It goes silently so that only the form save shows the progress dialog.
     */
    private void sendSavePublicKeys() {
        Bundle bundle = new Bundle();
        bundle.putLong("ENTRY_ID", entryId);
        bundle.putString("KEY1", editKey1.getText().toString());
        bundle.putString("KEY2", editKey2.getText().toString());
        bundle.putString("KEY3", editKey3.getText().toString());

        Message message = Message.obtain(null, CommandType.CONTACTS_SAVE_KEYS);
        message.setData(bundle);

        sendMessageSilent(message);
    }

    /**
     * Send message
     */
    private void sendMessage(Message message) {
        // With no connection the message is dropped before the dialog is shown, so nothing is left
        // spinning.
        if (messenger == null) {
            return;
        }
        // Shown before sending and hidden by SuccessReceiver or ErrorReceiver when the reply
        // broadcast arrives, or at once when the send throws a RemoteException.
        progressDialog.show();
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            progressDialog.hide();
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Same as sendMessage but without the progress dialog; used for the key save that follows a
     * form save.
     */
    private void sendMessageSilent(Message message) {
        if (messenger == null) {
            return;
        }
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Show Compose Message Activity
     */
    private void composeMessage() {
        // The contact is wrapped in a one-element collection because EXTRA_CONTACTS carries a
        // ContactCollection; the address to use was chosen by selectEmail just before.
        ContactCollection collection = new ContactCollection();
        collection.add(contact);

        Intent intent = new Intent(getApplicationContext(), ComposeMessageActivity.class);
        intent.putExtra(ComposeMessageActivity.EXTRA_MODE, ComposeMessageActivity.MODE_CONTACTS);
        intent.putExtra("EXTRA_CONTACTS", collection);
        startActivity(intent);
    }

    /**
     * Show Alert
     */
    private void showAlert() {
        // Cancel has no listener and simply closes the dialog; only OK sends the delete.
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_delete_contact_title)
                .setMessage(R.string.alert_delete_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendDeleteEntry();
                    }
                })
                .create()
                .show();
    }

    /**
     * Success operation processor
     */
    private class SuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every reply dismisses the progress dialog, whichever request it answers.
            progressDialog.dismiss();
            Success success = (Success) intent.getSerializableExtra("EXTRA");
            if (!TextUtils.isEmpty(success.getFullMessage())) {
                Toast.makeText(getApplicationContext(), success.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
            // Only a successful result closes the screen, one second later so the toast can be
            // read; a failed result keeps the form open for another try.
            if (success.getResult()) {
                // For a delete, identified by MESSAGE CONTACTS_DELETE_ENTRY, the contact is looked
                // up in the cache by entryId and removed, so screens reading the cache no longer list it.
                if (intent.getIntExtra("MESSAGE", -1) == CommandType.CONTACTS_DELETE_ENTRY) {
                    // delete from cache
                    Contact contact = CacheManager.getInstance().getContacts().getById(entryId);
                    CacheManager.getInstance().getContacts().remove(contact);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Error operation processor
     */
    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Errors hide the dialog and toast the text but leave the screen open with the user's
            // input intact.
            progressDialog.hide();
            com.jaldevan.secure.email.confideskserverapi.models.Error error =
                    (com.jaldevan.secure.email.confideskserverapi.models.Error) intent.getSerializableExtra("EXTRA");
            if (!TextUtils.isEmpty(error.getFullMessage())) {
                Toast.makeText(getApplicationContext(), error.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lists every country found in Locale.getAvailableLocales, labelled by display name, behind a
     * not-selected placeholder.
     */
    private class CountriesSpinnerAdapter extends ArrayAdapter<CountriesSpinnerAdapter.LocaleWrapper> {

        /**
         * Wraps a Locale that may be null, with null standing for no country; toString supplies
         * the spinner label.
         */
        class LocaleWrapper {
            private Locale locale;

            public LocaleWrapper() {
                this(null);
            }

            public LocaleWrapper(Locale locale) {
                this.locale = locale;
            }

            public String value() {
                return locale != null ? locale.getCountry() : "";
            }

            @Override
            public String toString() {
                // The placeholder label comes from a string resource, and real entries show the
                // country name in the default locale's language.
                return locale != null ? locale.getDisplayCountry() : getContext().getString(R.string.label_not_selected);
            }

            /**
             * Overloads rather than overrides Object.equals and takes a country code.
             * initCountriesSpinner calls it directly; it returns false for the placeholder and for
             * a null code.
             */
            public boolean equals(String value) {
                return locale != null && locale.getCountry().equals(value);
            }
        }

        public CountriesSpinnerAdapter(Context context, int resource) {
            super(context, resource);
            setupCountriesData();
        }

        private void setupCountriesData() {
            List<LocaleWrapper> data = prepareData();
            // Added before the data so the placeholder sits at position 0.
            add(new LocaleWrapper());   // for not selected value
            addAll(data);
        }

        private List<LocaleWrapper> prepareData() {
            List<LocaleWrapper> result = new ArrayList<>();
            Locale[] locales = Locale.getAvailableLocales();
            for (Locale locale : locales) {
                String country = locale.getCountry();
                String name = locale.getDisplayCountry();
                // Locales without a country, such as language-only ones, or without a display name
                // are skipped. Locales sharing a country all stay, so a country can appear more
                // than once.
                if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(name)) {
                    result.add(new LocaleWrapper(locale));
                }
            }
            return result;
        }
    }

    /**
     * View is read-only with the view menu. Create and Edit are both editable and share the edit
     * menu; they differ in whether entryId holds a real id.
     */
    private enum Mode {
        Create,
        View,
        Edit
    }
}
