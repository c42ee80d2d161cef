/*
 * Collects one message recipient's address and delivery method, and asks a bound service whether
 * the address is external before handing the recipient to the caller. Callers use setRecipient and
 * setAction before the dialog is shown to make onCreate pre-fill it for creating or editing. On
 * OK, an unchecked address goes to the service as a Message through the Messenger obtained on
 * binding. The reply arrives as a CHECK_EMAIL broadcast handled by EmailReceiver. An internal
 * address completes at once; an external one reveals the encryption choices or a suggested
 * address. dismiss undoes the binding and the receiver registration made in onCreate.
 */
package com.jaldevan.secure.email.ui.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.CheckEmailResponse;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.PublicKey;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MessageRecipient;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own click and radio-group listener, so onClick and onCheckedChanged dispatch on view
 * ids.
 */
public class RecipientDataDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private EditText editEmail;
    private EditText editPassOrPhone;
    private ProgressBar progressBar;
    private RadioGroup radioGroupMethods;
    private Button buttonOk;
    private Button buttonCancel;
    private Callback callback;
    /**
     * The recipient being built; the radio group, spinner, text watcher and check reply all mutate
     * it before it is passed to Callback.onAddRecipient.
     */
    private MessageRecipient recipient;
    private ImageButton buttonAddFromContacts;
    private Spinner spinner;
    /**
     * Address proposed by an external check reply; it fills the suggestion text and is adopted by
     * confirmSuggestedEmail.
     */
    private String suggestedEmail;

    //View for suggestion menu
    private View suggestionContainer;
    private TextView suggestionText;

    /**
     * Hidden while the suggestion choice is open, so only that panel's two buttons can be used.
     */
    private View mainButtonsContainer;


    /**
     * Messenger of the bound JaldevanService
     */
    private Messenger messenger;

    /**
     * This receiver responsible for communication between dialog and JaldevanService
     */
    private EmailReceiver emailReceiver;

    /**
     * Flag which indicates that email was checked
     */
    private boolean emailChecked = false;


    /**
     * Passed to setAction; with ACTION_CREATE, check replies are ignored until OK has been
     * pressed.
     */
    public static final int ACTION_CREATE = 1;

    public static final int ACTION_EDIT = 2;

    /**
     * This field contains ACTION_CREATE or ACTION_EDIT
     * depending on which action did the user call dialog
     */
    private int action = -1;

    /**
     * Set when OK starts a check; it lets EmailReceiver act on replies while creating.
     */
    private boolean okClicked = false;

    /**
     * type becomes the recipient's copy type and is later passed back through onAddFromContacts;
     * setRecipient replaces this recipient, copy type included.
     */
    public RecipientDataDialog(Context context, Callback callback, int type) {
        super(context);
        this.callback = callback;
        this.recipient = new MessageRecipient();
        recipient.setCopyType(type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recipient_data);
        // Back presses and outside touches do not close the dialog, so it is left only through its
        // own buttons or a completed internal check.
        setCancelable(false);
        initControls();
        setListeners();
        // Pre-filling needs both a recipient with an email and an action; with action still at -1
        // neither branch runs. The contacts button is hidden in both cases.
        if(!TextUtils.isEmpty(recipient.getEmail())) {
            switch (action) {
                case ACTION_CREATE:
                    initializeForCreating();
                    buttonAddFromContacts.setVisibility(View.GONE);
                    break;
                case ACTION_EDIT:
                    initializeForEditing();
                    buttonAddFromContacts.setVisibility(View.GONE);
                    break;
            }
        }
        /**
         * Send a request to bind
         */
        emailReceiver = new EmailReceiver();
        // Binding is asynchronous: until onServiceConnected sets messenger, sendMessage drops
        // requests without showing progress.
        getContext().bindService(new Intent(getContext(), JaldevanService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        // Registered as not exported, so only broadcasts from within the app reach EmailReceiver;
        // dismiss unregisters it.
        ContextCompat.registerReceiver(getContext(), emailReceiver, new IntentFilter(Actions.CHECK_EMAIL), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void dismiss() {
        // Both calls reverse registrations made in onCreate, so dismiss relies on onCreate having
        // run.
        getContext().unbindService(serviceConnection);
        getContext().unregisterReceiver(emailReceiver);
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_recipient_data_ok:
                // A checked address on a checked recipient finishes at once; otherwise OK starts a
                // server check and stays disabled until EmailReceiver or sendMessageSilent
                // re-enables it.
                if(emailChecked && recipient.isChecked()){
                    actionDone();
                }else{
                    okClicked = true;
                    buttonOk.setEnabled(false);
                    sendCheckEmailMessage(editEmail.getText().toString());
                    return;
                }
            // OK reaches here after actionDone by falling through, so both paths dismiss and then
            // clear the email and passphrase/phone fields.
            case R.id.dialog_recipient_data_cancel:
                dismiss();
                dropData();
                break;
            case R.id.dialog_recipient_data_add_from_contacts:
                if (callback != null) {
                    // Hands back the recipient's copy type, then closes the dialog.
                    callback.onAddFromContacts(recipient.getCopyType());
                }
                dismiss();
                break;
            // button1 declines the suggestion and shows the method choices for the typed address.
            case android.R.id.button1:
                suggestionContainer.setVisibility(View.GONE);
                showExternalEmailMenu();
                mainButtonsContainer.setVisibility(View.VISIBLE);
                break;
            // button2 accepts the suggestion and rechecks the suggested address.
            case android.R.id.button2:
                confirmSuggestedEmail();
                mainButtonsContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            // Each case clears the data of the other methods, so switching method drops the
            // previous passphrase or phone.
            case R.id.dialog_recipient_data_unencrypted:
                spinner.setVisibility(View.GONE);
                editPassOrPhone.setVisibility(View.GONE);
                recipient.setMethod(MessageRecipient.Methods.METHOD_UNENCRYPTED);
                recipient.setPassphrase("");
                recipient.setPhone("");
                break;
            case R.id.dialog_recipient_data_passphrase:
                spinner.setVisibility(View.GONE);
                editPassOrPhone.setVisibility(View.VISIBLE);
                editPassOrPhone.setHint(R.string.dialog_recipient_data_passphrase_hint);
                recipient.setMethod(MessageRecipient.Methods.METHOD_PASSPHRASE);
                // Captures the current text; actionDone reads the field again before handing off,
                // so later edits still count.
                recipient.setPassphrase(editPassOrPhone.getText().toString());
                recipient.setPhone("");
                break;
            case R.id.dialog_recipient_data_sms:
                spinner.setVisibility(View.GONE);
                editPassOrPhone.setVisibility(View.VISIBLE);
                editPassOrPhone.setHint(R.string.dialog_recipient_data_phone_number_hint);
                recipient.setMethod(MessageRecipient.Methods.METHOD_SMS);
                recipient.setPassphrase("");
                recipient.setPhone(editPassOrPhone.getText().toString());
                break;
            // Only shows the spinner; its selection listener sets the method to the key
            // fingerprint. updateSpinnerData needs a non-null contact.
            case R.id.dialog_recipient_data_public_key:
                editPassOrPhone.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
                updateSpinnerData();
                break;

        }
    }

    /**
     * Must be called before the dialog is shown for onCreate to pre-fill from it.
     */
    public void setRecipient(MessageRecipient recipient) {
        this.recipient = recipient;
    }

    public void setAction(int action) {
        this.action = action;
    }

    /**
     * Setting the text fires EmailTextWatcher, which stores the email and enables OK if it is
     * valid; emailChecked stays false, so OK still runs a check.
     */
    private void initializeForCreating() {
        editEmail.setText(recipient.getEmail());
        emailChecked = false;
    }

    /**
     * Treats the stored recipient as already checked, so OK finishes without a server round trip
     * when recipient.isChecked() is also true.
     */
    private void initializeForEditing() {
        emailChecked = true;
        editEmail.setText(recipient.getEmail());

        if (recipient.isExternal()) {
            radioGroupMethods.setVisibility(View.VISIBLE);
            switch (recipient.getMethod()) {
                case MessageRecipient.Methods.METHOD_UNENCRYPTED:
                    radioGroupMethods.check(R.id.dialog_recipient_data_unencrypted);
                    break;
                case MessageRecipient.Methods.METHOD_PASSPHRASE:
                    editPassOrPhone.setText(recipient.getPassphrase());
                    radioGroupMethods.check(R.id.dialog_recipient_data_passphrase);
                    break;
                case MessageRecipient.Methods.METHOD_SMS:
                    editPassOrPhone.setText((recipient.getPhone()));
                    radioGroupMethods.check(R.id.dialog_recipient_data_sms);
                    break;
                // Any other method value is taken as a public key fingerprint. The loop selects
                // the matching spinner entry, and because it does not stop early, the last match
                // wins.
                default://method field holds the publicKey fingerprint
                    radioGroupMethods.check(R.id.dialog_recipient_data_public_key);
                    updateSpinnerData();
                    for (int i = 0; i < spinner.getCount(); i++) {
                        if (((PublicKey) spinner.getItemAtPosition(i)).getFingerprint().equals(recipient.getMethod())) {
                            spinner.setSelection(i);
                        }
                    }
            }
        }
        // The fourth child of the radio group is revealed only when the contact has public keys.
        if (recipient.getContact() != null && !recipient.getContact().getPublicKeys().isEmpty()) {
            radioGroupMethods.getChildAt(3).setVisibility(View.VISIBLE);
        }
    }

    private void initControls() {
        editEmail = findViewById(R.id.dialog_recipient_data_email);
        editPassOrPhone = findViewById(R.id.dialog_recipient_data_pass_or_phone);
        editPassOrPhone.setVisibility(View.GONE);
        radioGroupMethods = findViewById(R.id.dialog_recipient_data_encryption_types);
        radioGroupMethods.setVisibility(View.GONE);
        // The third radio child is shown only when the cached login settings enable SMS; this
        // needs a cached login response.
        boolean settingsHasSmsEnabled = CacheManager.getInstance()
                .getLoginResponse().getSettings().isHasSms();
        radioGroupMethods.getChildAt(2).setVisibility(settingsHasSmsEnabled ? View.VISIBLE : View.GONE);
        progressBar = findViewById(R.id.dialog_recipient_data_progress);
        progressBar.setVisibility(View.GONE);
        buttonOk = findViewById(R.id.dialog_recipient_data_ok);
        // OK starts disabled; EmailTextWatcher enables it once the email matches the pattern.
        buttonOk.setEnabled(false);
        buttonCancel = findViewById(R.id.dialog_recipient_data_cancel);
        buttonAddFromContacts = findViewById(R.id.dialog_recipient_data_add_from_contacts);
        spinner = findViewById(R.id.dialog_recipient_data_pk_spinner);
        spinner.setVisibility(View.GONE);
        //init suggestion container
        suggestionContainer = findViewById(R.id.email_suggestion_container);
        suggestionContainer.setVisibility(View.GONE);
        suggestionText = findViewById(R.id.dialog_recipient_data_email_suggestion);
        //getMainButtons container
        mainButtonsContainer = findViewById(R.id.main_buttons_container);
    }

    private void setListeners() {
        buttonOk.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        buttonAddFromContacts.setOnClickListener(this);
        radioGroupMethods.setOnCheckedChangeListener(this);
        editEmail.addTextChangedListener(new EmailTextWatcher());
        // Choosing a key stores its fingerprint as the recipient's method and its body as the
        // public key.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PublicKey pk = (PublicKey) spinner.getSelectedItem();
                recipient.setMethod(pk.getFingerprint());
                recipient.setPublicKey(pk.getBody());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The suggestion panel's decline and accept buttons use the platform ids button1 and
        // button2.
        findViewById(android.R.id.button1).setOnClickListener(this);
        findViewById(android.R.id.button2).setOnClickListener(this);
    }

    private void dropData() {
        editEmail.getText().clear();
        editPassOrPhone.getText().clear();
    }

    /**
     * The email goes under the key EMAIL and the command code becomes the message's what; the
     * reply broadcast echoes that code under MESSAGE.
     */
    private void sendCheckEmailMessage(String email) {
        Bundle bundle = new Bundle();
        bundle.putString("EMAIL", email);
        Message message = Message.obtain(null, CommandType.MAIL_CHECK_EXTERNAL_MAIL_STATUS);
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Skipped with no feedback while unbound or disconnected; otherwise progress is shown before
     * sending.
     */
    private void sendMessage(Message message) {
        if (messenger == null) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        sendMessageSilent(message);
    }

    private void sendMessageSilent(Message message) {
        try {
            messenger.send(message);
        } catch (RemoteException fail) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(fail.getMessage()));
            progressBar.setVisibility(View.GONE);
            buttonOk.setEnabled(true);
        }
    }

    /**
     * Right before handing off, copies the field into the passphrase or the phone, depending on
     * the chosen method; other methods keep what was set earlier. Without a callback nothing is
     * reported.
     */
    private void actionDone(){
        if (callback != null) {
            String passOrPhone = editPassOrPhone.getText().toString();
            if (MessageRecipient.Methods.METHOD_PASSPHRASE.equals(recipient.getMethod())) {
                recipient.setPassphrase(passOrPhone);
            } else if (MessageRecipient.Methods.METHOD_SMS.equals(recipient.getMethod())) {
                recipient.setPhone(passOrPhone);
            }
            callback.onAddRecipient(recipient);
        }
    }

    /**
     * Rebuilds the adapter from the contact's public keys each time it is called; getContact()
     * must be non-null.
     */
    private void updateSpinnerData() {
        ArrayAdapter adapter = new ArrayAdapter<>(getContext()
                , R.layout.spinner_item, recipient.getContact().getPublicKeys());
        spinner.setAdapter(adapter);
    }

    /**
     * Hides OK and Cancel while the choice is open, then fills suggestedEmail into the localized
     * pattern and renders it as HTML.
     */
    private void showSuggestionMenu(){
        mainButtonsContainer.setVisibility(View.GONE);
        suggestionContainer.setVisibility(View.VISIBLE);
        String text = getContext().getString(R.string.email_suggestion_pattern);
        text = String.format(text, suggestedEmail);
        suggestionText.setText(Html.fromHtml(text));
    }

    private void showExternalEmailMenu(){
        radioGroupMethods.setVisibility(View.VISIBLE);
        // Defaults to unencrypted; when it was not already checked, onCheckedChanged sets that
        // method and clears the passphrase and phone.
        radioGroupMethods.check(R.id.dialog_recipient_data_unencrypted);
        if (recipient.getContact() != null && !recipient.getContact().getPublicKeys().isEmpty()) {
            radioGroupMethods.getChildAt(3).setVisibility(View.VISIBLE);
        } else {
            radioGroupMethods.getChildAt(3).setVisibility(View.GONE);
        }
    }

    /**
     * Marks the recipient internal and rechecks the suggested address; the new reply then sets its
     * real status.
     */
    private void confirmSuggestedEmail(){
        suggestionContainer.setVisibility(View.GONE);
        editEmail.setText(suggestedEmail);
        recipient.setEmail(suggestedEmail);
        recipient.setExternal(false);
        sendCheckEmailMessage(suggestedEmail); // its check sets it up as any internal recipient
    }

    private class EmailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            /**
             * Check request code which must be the check email code
             */
            int requestCode = intent.getIntExtra("MESSAGE", -1);
            // Ignores broadcasts for other commands; a missing MESSAGE extra reads as -1.
            if (requestCode != CommandType.MAIL_CHECK_EXTERNAL_MAIL_STATUS) {
                return;
            }
            //While creating, results are ignored until OK was clicked
            if(!okClicked && action == ACTION_CREATE) {
                return;
            }
            // The reply carries a list, and only its first entry is read.
            ArrayList<CheckEmailResponse> responses = (ArrayList<CheckEmailResponse>) intent
                    .getSerializableExtra("EXTRA");
            CheckEmailResponse response = responses.get(0);
            //Check if this message is really for us
            if (!recipient.getEmail().equalsIgnoreCase(response.getEmail())) {
                return;
            }
            // From here OK finishes directly whenever recipient.isChecked() holds.
            emailChecked = true;
            progressBar.setVisibility(View.GONE);
            editEmail.setEnabled(true);
            buttonOk.setEnabled(true);
            // Adopts the server's spelling of the address, which may differ in case because the
            // match above ignores case.
            recipient.setEmail(response.getEmail());
            recipient.setExternal(response.isExternal());
            recipient.setPublicKey(response.getPublicKey());
            if (response.isExternal()) {
                setupExternal(response);
            } else {
                setupInternal();
            }
        }

        /**
         * Internal recipients skip the method choice: CSE users get METHOD_CSE and others get
         * unencrypted, then the dialog reports and closes by itself.
         */
        private void setupInternal(){
            String method = CacheManager.getInstance()
                    .getUser().isCseUser() ? MessageRecipient.Methods.METHOD_CSE : MessageRecipient.Methods.METHOD_UNENCRYPTED;
            recipient.setMethod(method);
            actionDone();
            dismiss();
        }

        private void setupExternal(CheckEmailResponse response){
            // A suggested address is offered first; the method choices appear only after it is
            // declined, or at once when there is no suggestion.
            if(response.isHasSuggestion()){
                suggestedEmail = response.getEmailSuggest();
                showSuggestionMenu();
            }else{
                showExternalEmailMenu();
            }
        }
    }

    private class EmailTextWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only valid text is copied into recipient, so an invalid edit leaves the last valid
            // email there while OK is disabled.
            if (isEmailValid(s.toString())) {
                editEmail.setTextColor(Color.GREEN);
                recipient.setEmail(editEmail.getText().toString());
                buttonOk.setEnabled(true);
            } else {
                editEmail.setTextColor(Color.RED);
                buttonOk.setEnabled(false);
            }
        }

        /**
         * Compiles the resource regex on every call; matches() requires the whole string to match,
         * ignoring case.
         */
        private boolean isEmailValid(String email) {
            String regExpn =
                    getContext().getString(R.string.email_regexp);

            Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(email);

            return matcher.matches();
        }
    }

    /**
     * messenger is the only link to the service; it is null before binding completes and after the
     * service disconnects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            messenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
        }
    };

    /**
     * onAddRecipient receives the dialog's own recipient object, not a copy.
     */
    public interface Callback {
        void onAddFromContacts(int type);

        void onAddRecipient(MessageRecipient recipient);
    }
}
