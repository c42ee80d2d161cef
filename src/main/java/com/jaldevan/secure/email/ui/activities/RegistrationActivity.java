/*
 * Registration form that collects name, login, password, email and two checkboxes, plus a spinner
 * whose selection sets the current datacenter in the cache. The register button checks that the
 * required fields are not empty and that the terms box is ticked, then sends the form as a Message
 * bundle through a Messenger to a bound service. Replies arrive as app-local broadcasts: success
 * opens a dialog or a toast, and error shows a toast. Every call to finish also opens the login
 * screen.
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
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.Datacenter;
import com.jaldevan.secure.email.confideskserverapi.models.Error;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class RegistrationActivity extends Activity implements View.OnClickListener {

    /**
     * Not cancelable, so only a receiver or a RemoteException in sendRegistration hides it.
     */
    private ProgressDialog progressDialog;
    private SuccessReceiver successReceiver;
    private ErrorReceiver errorReceiver;

    /**
     * Null until the service connects and after it disconnects; sendRegistration then returns
     * without showing the spinner or sending.
     */
    private Messenger messenger;

    private EditText editFirstName;
    private EditText editLastName;
    private EditText editLogin;
    private EditText editPassword;
    private EditText editPasswordConfirmation;
    private EditText editEmail;

    private CheckBox checkEasyPassword;
    private CheckBox checkAgreeTerms;

    private ServiceConnection serviceConnection = new ServiceConnection() {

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

        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_registration);

        TextView textTerms = findViewById(R.id.activity_registration_text_terms);
        // getText keeps the styled spans of the resource, and LinkMovementMethod makes any links
        // in them tappable.
        textTerms.setText(getText(R.string.terms));
        textTerms.setMovementMethod(LinkMovementMethod.getInstance());

        editFirstName = findViewById(R.id.activity_registration_edit_first_name);
        editLastName = findViewById(R.id.activity_registration_edit_last_name);
        editLogin = findViewById(R.id.activity_registration_edit_login);
        editPassword = findViewById(R.id.activity_registration_edit_password);
        editPasswordConfirmation = findViewById(R.id.activity_registration_edit_password_confirm);
        editEmail = findViewById(R.id.activity_registration_edit_email);

        checkEasyPassword = findViewById(R.id.activity_registration_check_easy_password);
        checkAgreeTerms = findViewById(R.id.activity_registration_check_terms);

        Spinner spinner = findViewById(R.id.activity_registration_spinner_datacenters);
        spinner.setAdapter(initSpinnerAdapter());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used directly as the datacenter index, which works
                // because the adapter lists datacenters in cache order. With no datacenters, the
                // placeholder's position 0 is passed too.
                CacheManager.getInstance().getDatacenters().setCurrentDatacenter(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        findViewById(R.id.activity_registration_button_register).setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_wait));
        progressDialog.setCancelable(false);

        successReceiver = new SuccessReceiver();
        errorReceiver = new ErrorReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bound and registered in onResume and undone in onPause, so replies are handled only
        // while the form is in front; the receivers accept only broadcasts from this app.
        bindService(new Intent(getApplicationContext(), JaldevanService.class), serviceConnection, BIND_AUTO_CREATE);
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_registration_button_register:
                // The && chain stops at the first empty field, so only that field gets focus and a
                // toast. Email is not in the chain and may be sent empty.
                boolean checkFields = checkEdit(editFirstName) && checkEdit(editLastName) && checkEdit(editLogin) && checkEdit(editPassword) && checkEdit(editPasswordConfirmation);
                if (checkFields) {
                    // The terms are checked only after every required field is filled.
                    if (!checkAgreeTerms.isChecked()) {
                        Toast.makeText(getApplicationContext(), R.string.terms_warning, Toast.LENGTH_LONG).show();
                        return;
                    }
                    sendRegistration();
                }
        }
    }

    /**
     * Any finish, including the default back press, also starts the login screen.
     */
    @Override
    public void finish() {
        super.finish();
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
    }

    private void sendRegistration() {
        if (messenger == null) {
            return;
        }
        progressDialog.show();
        // AGREE_TERMS below is always true here, because onClick reaches this only after checking
        // the box.
        Message msg = Message.obtain(null, 5);
        Bundle data = new Bundle();
        data.putString("FIRST_NAME", editFirstName.getText().toString());
        data.putString("LAST_NAME", editLastName.getText().toString());
        data.putString("LOGIN", editLogin.getText().toString());
        data.putString("PASSWORD", editPassword.getText().toString());
        data.putString("PASSWORD_CONFIRM", editPasswordConfirmation.getText().toString());
        data.putBoolean("EASY_PASS", checkEasyPassword.isChecked());
        data.putString("EMAIL", editEmail.getText().toString());
        data.putBoolean("AGREE_TERMS", checkAgreeTerms.isChecked());
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            progressDialog.hide();
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
        }
    }

    private ArrayAdapter<String> initSpinnerAdapter() {
        List<String> spinnerArray = new ArrayList<>();
        // With no datacenters, a single placeholder entry is shown; otherwise there is one name
        // per datacenter in iteration order.
        if (CacheManager.getInstance().getDatacenters().isEmpty()) {
            spinnerArray.add(getString(R.string.empty_datacenters));
        }
        for (Datacenter datacenter : CacheManager.getInstance().getDatacenters()) {
            spinnerArray.add(datacenter.getName());
        }
        return new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, spinnerArray);
    }

    private boolean checkEdit(EditText editText) {
        if (TextUtils.isEmpty(editText.getText())) {
            editText.requestFocus();
            Toast.makeText(getApplicationContext(), R.string.empty_field, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Drops the first message when there is more than one and joins the rest with newlines.
     * Example: [A, B, C] gives "B\nC", [A] gives "A", and an empty list gives "". The list passed
     * in is changed.
     */
    private String getMessageErrors(List<String> messages) {
        StringBuilder builder = new StringBuilder();

        if (messages.size() > 1) {
            messages.remove(0);
        }

        for (String message : messages) {
            builder.append(message);
            builder.append("\n");
        }

        if (builder.length() == 0) {
            return "";
        }
        // Removes the newline appended after the last message.
        return builder.toString().substring(0, builder.length() - 1);
    }

    private class SuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();
            int responseMessage = intent.getIntExtra("MESSAGE", -1);

            switch (responseMessage) {
                // On a true result, a dialog shows the first server message or a default text. On
                // false, the joined error messages go to a toast.
                case CommandType.REGISTER:
                    Success response = (Success) intent.getSerializableExtra("EXTRA");
                    if (response.getResult()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setTitle(android.R.string.dialog_alert_title);
                        if (response.getMessages().size() > 0) {
                            builder.setMessage(response.getMessages().get(0));
                        } else {
                            builder.setMessage(R.string.message_registration_success);
                        }
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The no-argument Handler uses this thread's looper, the main one
                                // for broadcast callbacks, so the screen closes one second after
                                // OK is tapped.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RegistrationActivity.this.finish();
                                    }
                                }, 1000);
                            }
                        }).create().show();
                    } else {
                        Toast.makeText(getApplicationContext(), getMessageErrors(response.getMessages()), Toast.LENGTH_LONG).show();
                    }
                    break;
            }

        }
    }

    private class ErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.hide();
            Error error = (Error) intent.getSerializableExtra("EXTRA");
            // Only the first message of the error's array is shown.
            Toast.makeText(getApplicationContext(), error.getMessages()[0], Toast.LENGTH_LONG).show();
        }
    }

}
