/*
 * Shows the user's cached mail settings in an editable form and sends the edited values to the
 * bound JaldevanService for saving. onCreate fills the widgets from CacheManager's MailSettings.
 * The Save menu item copies the widget states into changedSettings and sends them through the
 * Messenger that the service connection supplies. The service replies by broadcast:
 * SuccessReceiver and ErrorReceiver stop the progress indicator and show any message, and a
 * successful settings save also updates the cached session lifetime and closes the screen. Binding
 * and receiver registration happen in onResume and are undone in onPause, so a save can only be
 * sent while the activity is resumed and the service is connected.
 */
package com.jaldevan.secure.email.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.Locale;
import com.jaldevan.secure.email.confideskserverapi.models.MailSettings;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;

import java.util.List;

public class MailSettingsActivity extends Activity {

    private EditText editSessionTimeOut;
    private CheckBox emailNotificationCheckBox, mobileNotificationCheckBox,
            imagesInEmailsCheckBox, allowToFindMeCheckBox, autoSaveRecipientsCheckBox, autoReplyCheckBox;
    private EditText editSenderName, editAutoReplyMessage;
    private View allowToFindMeContainer;
    private Spinner localeSpinner;


    /**
     * Filled from the widgets, not from the cache, on each save attempt. It is kept in a field
     * because SuccessReceiver later reads its timeout to update the session lifetime.
     */
    private MailSettings changedSettings;

    /**
     * Non-null only between onServiceConnected and a disconnect. While it is null, sendMessage
     * drops messages without any feedback.
     */
    private Messenger messenger;

    private ErrorReceiver errorReceiver;
    private SuccessReceiver successReceiver;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView. It enables the title-bar spinner that stays on from
        // sending a save until a broadcast reply arrives.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_mail_settings);
        initializeActionBar();
        // bindWidgets must run before setListeners and initializeWidgets, because both of those
        // dereference the widget fields it assigns.
        bindWidgets();
        setListeners();
        initializeWidgets();

        changedSettings = new MailSettings();

        // Created once here, then registered in each onResume and unregistered in each onPause.
        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bound again on every resume. messenger stays null until the asynchronous
        // onServiceConnected callback runs.
        bindService(new Intent(getApplicationContext(), JaldevanService.class), connection, Context.BIND_AUTO_CREATE);
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, successReceiver, new IntentFilter(Actions.SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, errorReceiver, new IntentFilter(Actions.ERROR), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each call here pairs with the bind and the registrations in onResume. Skipping one would
        // leak the connection or fail on the next registration.
        unbindService(connection);
        unregisterReceiver(successReceiver);
        unregisterReceiver(errorReceiver);
    }

    private void initializeActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void bindWidgets() {
        emailNotificationCheckBox = findViewById(R.id.settings_email_notification);
        mobileNotificationCheckBox = findViewById(R.id.settings_mobile_notification);
        localeSpinner = findViewById(R.id.setings_lang_spinner);
        imagesInEmailsCheckBox = findViewById(R.id.settings_images_in_emails);
        allowToFindMeContainer = findViewById(R.id.allow_to_find_me_container);
        allowToFindMeCheckBox = findViewById(R.id.settings_allow_to_find_me);
        autoSaveRecipientsCheckBox = findViewById(R.id.settings_auto_save_new_recipients);
        editSessionTimeOut = findViewById(R.id.settings_session_timeout);
        editSenderName = findViewById(R.id.settings_sender_name);
        autoReplyCheckBox = findViewById(R.id.settings_auto_reply);
        editAutoReplyMessage = findViewById(R.id.settings_auto_reply_message);
    }

    private void setListeners() {
        autoReplyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The reply text can be edited only while auto-reply is checked.
                editAutoReplyMessage.setEnabled(isChecked);
            }
        });
    }

    private void initializeWidgets() {
        // Widgets start from the cached settings, so the cache must already hold them when the
        // screen opens.
        MailSettings mailSettings = CacheManager.getInstance().getMailSettings();

        emailNotificationCheckBox.setChecked(mailSettings.isEmailNotification());
        mobileNotificationCheckBox.setChecked(mailSettings.isMobileNotification());
        // The server can disable this option. A disabled checkbox still keeps its checked state,
        // and collectData still sends it.
        mobileNotificationCheckBox.setEnabled(mailSettings.isMobileNotificationEnable());
        initializeSpinner(mailSettings);

        imagesInEmailsCheckBox.setChecked(mailSettings.isAllowEmbedImages());
        allowToFindMeCheckBox.setChecked(mailSettings.isAllowMailLookup());
        autoSaveRecipientsCheckBox.setChecked(mailSettings.isAutosaveEmails());
        editSessionTimeOut.setText(String.valueOf(mailSettings.getTimeout()));
        editSenderName.setText(mailSettings.getSenderName());
        autoReplyCheckBox.setChecked(mailSettings.isAutoReply());
        editAutoReplyMessage.setText(mailSettings.getAutoreplyMessage());
        // Set explicitly because setChecked fires the listener only when the state changes. An
        // already-unchecked box set to false would otherwise leave the field enabled.
        editAutoReplyMessage.setEnabled(mailSettings.isAutoReply());
        // For CSE users only the container is hidden. The checkbox still holds its cached value
        // and is still sent on save.
        if (isCse()) {
            allowToFindMeContainer.setVisibility(View.GONE);
        }
    }

    private boolean isCse() {
        return CacheManager.getInstance().getUser().isCseUser();
    }

    @SuppressWarnings("unchecked")
    private void initializeSpinner(MailSettings mailSettings) {
        List<Locale> locales = mailSettings.getLocales();

        ArrayAdapter<Locale> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout
                .simple_spinner_dropdown_item, locales);
        localeSpinner.setAdapter(spinnerArrayAdapter);
        for (int i = 0; i < locales.size(); i++) {
            if (locales.get(i).getValue().equals(mailSettings.getLocale())) {
                localeSpinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_mail_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The Up arrow closes the screen without saving.
                finish();
                break;
            case R.id.save:
                saveSettings();
                break;
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Only NumberFormatException is caught. An empty or non-numeric timeout such as "" or "10m"
     * makes parseInt throw, so nothing is sent and focus moves to that field. Fields set before
     * the timeout stay on changedSettings and are overwritten on the next attempt.
     */
    private void saveSettings() {
        try {
            collectData();
        } catch (NumberFormatException e) {
            editSessionTimeOut.requestFocus();
            Toast.makeText(getApplicationContext(), R.string.empty_field, Toast.LENGTH_SHORT).show();
            return;
        }
        sendSaveMessage();
    }

    private void collectData() {
        changedSettings.setEmailNotification(emailNotificationCheckBox.isChecked());
        changedSettings.setMobileNotification(mobileNotificationCheckBox.isChecked());
        Locale locale = (Locale) localeSpinner.getSelectedItem();
        changedSettings.setLocale(locale.getValue());
        changedSettings.setAllowEmbedImages(imagesInEmailsCheckBox.isChecked());
        changedSettings.setAllowMailLookup(allowToFindMeCheckBox.isChecked());
        changedSettings.setAutosaveEmails(autoSaveRecipientsCheckBox.isChecked());
        // parseInt accepts only an optional sign followed by digits. Spaces or decimals throw and
        // are handled by saveSettings.
        changedSettings.setTimeout(Integer.parseInt(editSessionTimeOut.getText().toString()));
        changedSettings.setSenderName(editSenderName.getText().toString());
        changedSettings.setAutoReply(autoReplyCheckBox.isChecked());
        changedSettings.setAutoreplyMessage(editAutoReplyMessage.getText().toString());
    }

    private void sendSaveMessage() {
        Bundle data = new Bundle();
        // The settings travel as a serialized Bundle entry under the key MAIL_SETTINGS.
        data.putSerializable("MAIL_SETTINGS", changedSettings);
        // The command code goes in the message's what field. The handler argument is null because
        // the message is sent through the Messenger, not a local Handler.
        Message message = Message.obtain(null, 64);
        message.setData(data);
        sendMessage(message);
    }

    /**
     * If the service is not connected, this returns before the progress indicator is turned on, so
     * the user gets no sign that the save was dropped.
     */
    private void sendMessage(Message message) {
        if (messenger == null) {
            return;
        }
        setProgressBarIndeterminateVisibility(true);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            // A failed send is only logged.
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
    }


    /**
     * Expects an Error serialized under the EXTRA key. The activity stays open so the user can
     * correct the input and save again.
     */
    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setProgressBarIndeterminateVisibility(false);
            com.jaldevan.secure.email.confideskserverapi.models.Error error =
                    (com.jaldevan.secure.email.confideskserverapi.models.Error) intent.getSerializableExtra("EXTRA");
            if (!TextUtils.isEmpty(error.getFullMessage())) {
                Toast.makeText(getApplicationContext(), error.getFullMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles every success broadcast while resumed. Only a positive result for the settings-save
     * command closes the screen.
     */
    private class SuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setProgressBarIndeterminateVisibility(false);
            Success success = (Success) intent.getSerializableExtra("EXTRA");
            // When the MESSAGE extra is missing, it defaults to -1 and so never matches
            // SETTINGS_SAVE.
            int message = intent.getIntExtra("MESSAGE", -1);
            if (message == CommandType.SETTINGS_SAVE && success.getResult()) {
                // The entered timeout is multiplied by 60 for the cached session lifetime. For
                // example, 15 becomes 900.
                long timeoutSeconds = changedSettings.getTimeout() * 60;
                CacheManager.getInstance().getLoginResponse().setSessionLifetime(timeoutSeconds);
                finish();
            }
            // Uses the application context, so the toast still shows after finish has closed the
            // activity.
            if (!TextUtils.isEmpty(success.getFullMessage())) {
                Toast.makeText(getApplicationContext(), success.getFullMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
