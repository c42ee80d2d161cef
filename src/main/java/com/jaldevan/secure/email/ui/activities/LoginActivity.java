/*
 * Signs a user into the main account or the CSE account, either online through a bound background
 * service or offline by opening the local database, and also unlocks a session the service
 * restores. Requests go to the service as Messenger messages, and replies come back as broadcasts
 * that the inner receivers route by their MESSAGE extra. The CacheManager singleton is the shared
 * state: it holds the user data, the datacenters and the login response read by both sides. Unlock
 * mode is kept only as the disabled state of the login field, and it changes what the two login
 * buttons do. The binding and all receivers exist only between onResume and onPause, so replies
 * sent while paused never reach this screen.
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
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.Datacenter;
import com.jaldevan.secure.email.confideskserverapi.models.LoginResponse;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.receivers.SmsReceiver;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;
import com.jaldevan.secure.email.ui.dialogs.CompoundVerificationDialog;
import com.jaldevan.secure.email.ui.dialogs.ImageVerificationDialog;
import com.jaldevan.secure.email.ui.dialogs.SmsVerificationDialog;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides clicks and the offline switch, it receives the three verification dialog callbacks, each
 * of which forwards the user's input to the service.
 */
public class LoginActivity extends Activity implements View.OnClickListener, ImageVerificationDialog.Callback,
		SmsVerificationDialog.Callback, CompoundVerificationDialog.Callback, CompoundButton.OnCheckedChangeListener {
	private EditText editLogin;
	private EditText editPassword;
	private Button buttonLogin;
	private Button buttonLoginCse;
	private Button buttonRegister;
	private Switch switchOffline;
	/**
	 * Null until the service connects and again after it disconnects; sendMessage and
	 * sendMessageSilent drop any message while it is null.
	 */
	private Messenger messenger;
	/**
	 * onResume binds again every time, so onServiceConnected runs on each return to the
	 * foreground, not just once.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			messenger = new Messenger(binder);
			// The datacenter list is requested on every connect; its OK reply rebuilds the spinner
			// and enables the login buttons.
			Message msg = Message.obtain(null, CommandType.GET_DATACENTERS);
			sendMessageSilent(msg);
			// The flag limits message 1001 to one send per activity instance, even though every
			// resume reconnects.
			if (!sessionRestored) {
				sessionRestored = true;
				msg = Message.obtain(null, 1001);
				sendMessageSilent(msg);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			messenger = null;
		}
	};
	private Spinner spinnerDatacenters;
	private ProgressDialog progressDialog;
	private ImageVerificationDialog imageVerificationDialog;
	private SmsVerificationDialog smsVerificationDialog;
	private CompoundVerificationDialog compoundVerificationDialog;
	private OkReceiver okReceiver;
	private ErrorReceiver errorReceiver;
	private SuccessReceiver successReceiver;
	private SessionReceiver sessionReceiver;
	private SmsCodeReceiver smsCodeReceiver;
	/**
	 * Set by the first connect and never reset in this class.
	 */
	private boolean sessionRestored = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is locked to portrait only when UIHelper does not report a tablet.
		if (!UIHelper.isTablet(getApplicationContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_login);
		buttonLogin = findViewById(R.id.activity_login_button_login);
		buttonLogin.setOnClickListener(this);
		buttonLoginCse = findViewById(R.id.activity_login_button_cse);
		buttonLoginCse.setOnClickListener(this);
		buttonRegister = findViewById(R.id.activity_login_button_register);
		buttonRegister.setOnClickListener(this);
		editLogin = findViewById(R.id.activity_login_editText_login);
		editPassword = findViewById(R.id.activity_login_editText_password);
		switchOffline = findViewById(R.id.activity_login_switch_offline);
		switchOffline.setOnCheckedChangeListener(this);
		spinnerDatacenters = findViewById(R.id.activity_login_spinner_datacenters);
		// At this point the spinner shows the datacenters already in the cache, or the
		// placeholder; OkReceiver rebuilds it when the list arrives.
		spinnerDatacenters.setAdapter(initSpinnerAdapter());

		// One non-cancellable dialog is reused for every request, so it stays until a receiver
		// hides it or a send throws.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.progress_wait));
		progressDialog.setCancelable(false);

		// Each dialog is created once here and shown later by handleLoginResponse, depending on
		// the auth type.
		imageVerificationDialog = new ImageVerificationDialog(this, this);
		smsVerificationDialog = new SmsVerificationDialog(this, this);
		compoundVerificationDialog = new CompoundVerificationDialog(this, this);
		okReceiver = new OkReceiver();
		errorReceiver = new ErrorReceiver();
		successReceiver = new SuccessReceiver();
		sessionReceiver = new SessionReceiver();
		smsCodeReceiver = new SmsCodeReceiver();

		// The screen starts in normal login mode; SessionReceiver switches it to unlock mode.
		setUnlockMode(false);
		// A started service outlives the bindings made in onResume; onDestroy stops it again
		// unless a login response is cached.
		startService(new Intent(getApplicationContext(), JaldevanService.class));
	}



	/**
	 * A disabled login field is the only unlock-mode flag, so its enabled state must change only
	 * through setUnlockMode.
	 */
	private boolean isUnlockMode() {
		return !editLogin.isEnabled();
	}

	/**
	 * In unlock mode the user name is fixed, the register, offline and datacenter controls are
	 * hidden, and the buttons become Unlock and Logout; onClick reads the same flag to choose the
	 * action.
	 */
	private void setUnlockMode(boolean unlockMode) {
		editLogin.setEnabled(!unlockMode);
		if (unlockMode) {
			buttonRegister.setVisibility(View.GONE);
			switchOffline.setVisibility(View.GONE);
			spinnerDatacenters.setVisibility(View.GONE);
			buttonLogin.setText(getResources().getText(R.string.unlock));
			buttonLoginCse.setText(getResources().getText(R.string.logout));
		} else {
			buttonRegister.setVisibility(View.VISIBLE);
			switchOffline.setVisibility(View.VISIBLE);
			spinnerDatacenters.setVisibility(View.VISIBLE);
			buttonLogin.setText(getResources().getText(R.string.login));
			buttonLoginCse.setText(getResources().getText(R.string.button_login_to_cse));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each bind and registration here is undone in onPause, so a single registration exists
		// while the screen is in the foreground.
		bindService(new Intent(this.getApplicationContext(), JaldevanService.class), serviceConnection, BIND_AUTO_CREATE);
		ContextCompat.registerReceiver(this, okReceiver, new IntentFilter(Actions.OK), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, errorReceiver, new IntentFilter(Actions.ERROR), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, successReceiver, new IntentFilter(Actions.SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED);
		// The action is matched by its literal string, so it must equal the action the service
		// broadcasts.
		ContextCompat.registerReceiver(this, sessionReceiver,
				new IntentFilter("com.jaldevan.secure.email.services.JaldevanService.ACTION_SESSION_RESTORED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, smsCodeReceiver, new IntentFilter(SmsReceiver.SMS_RECEIVE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindService(serviceConnection);
		unregisterReceiver(okReceiver);
		unregisterReceiver(errorReceiver);
		unregisterReceiver(successReceiver);
		unregisterReceiver(sessionReceiver);
		unregisterReceiver(smsCodeReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service keeps running after this screen closes only when a login response is cached,
		// meaning a session is in place.
		if (CacheManager.getInstance().getLoginResponse() == null) {
			stopService(new Intent(getApplicationContext(), JaldevanService.class));
		}
	}

	@Override
	public void onClick(View v) {
		// Both login buttons change meaning with unlock mode: the CSE button logs out and the main
		// button unlocks.
		switch (v.getId()) {
			// Cse login case
			case R.id.activity_login_button_cse:
				if (isUnlockMode()) {
					logout();
				} else {
					loginToCseAccount();
				}
				break;
			// Main login case
			case R.id.activity_login_button_login:
				if (isUnlockMode()) {
					unlockSession();
				} else {
					loginToMainAccount();
				}
				break;
			case R.id.activity_login_button_register:
				startActivity(new Intent(this, RegistrationActivity.class));
				// The login screen is finished once registration starts.
				finish();
				break;
			default:
				break;
		}
	}

	private void loginToCseAccount() {
		// Short-circuit order means only the first empty field gets focus and a toast.
		if (!checkEdit(editLogin) || !checkEdit(editPassword)) {
			return;
		}

		String login = editLogin.getText().toString();
		String password = editPassword.getText().toString();
		boolean offline = switchOffline.isChecked();
		// The credentials and the selected datacenter are cached before either branch, so both the
		// decrypt screen path and the service path see them.
		saveUserData(login, password);

		// The offline CSE path goes straight to the decrypt screen; onActivityResult opens the
		// offline database when the switch is still on and no strings come back.
		if (offline) {
			startActivityForResult(new Intent(this, CseConfirmActivity.class), CseConfirmActivity.REQUEST_DECRYPT_DATA);
		} else {
			sendLoginToCse(login, password);
		}
	}

	private void sendLoginToCse(String login, String password) {
		// The credentials travel under LOGIN and PASSWORD; the outcome comes back later as a
		// broadcast, not as a return value.
		Message msg = Message.obtain(null, 57);
		Bundle bundle = new Bundle();
		bundle.putString("LOGIN", login);
		bundle.putString("PASSWORD", password);
		msg.setData(bundle);
		sendMessage(msg);
	}

	private void loginToMainAccount() {
		if (!checkEdit(editLogin) || !checkEdit(editPassword)) {
			return;
		}
		String login = editLogin.getText().toString();
		String password = editPassword.getText().toString();
		boolean offline = switchOffline.isChecked();
		saveUserData(login, password);

		// Offline login opens the local database with the password just cached and marks the user
		// as not CSE; on failure a toast has already been shown and the screen stays.
		if (offline) {
			if (openOfflineDatabase()) {
				CacheManager.getInstance().getUser().setCseUser(false);
				doAfterLogin(false);
			}
		} else {
			// The OK broadcast for this request leads to handleLoginResponse.
			sendLoginMessage(login, password);
		}
	}

	private void unlockSession() {
		// Only the password is checked because SessionReceiver has already set the user name and
		// datacenter.
		if (!checkEdit(editPassword)) {
			return;
		}

		String password = editPassword.getText().toString();
		CacheManager.getInstance().getUser().setPassword(password);
		if (openOfflineDatabase()) {
			doAfterLogin(false);
		}
	}

	private void logout() {
		Message msg = Message.obtain(null, CommandType.LOGOUT);
		// Offline, no reply is awaited: logout is sent without the progress dialog and local state
		// is cleared at once. Online, clearing waits for the success or error broadcast.
		if (CacheManager.getInstance().isOffline()) {
			sendMessageSilent(msg);
			doAfterLogout();
		} else {
			sendMessage(msg);
		}
	}

	private void saveUserData(String login, String password) {
		// The current datacenter is the one the spinner listener last set by position.
		Datacenter datacenter = CacheManager.getInstance().getDatacenters().getCurrentDatacenter();
		CacheManager.getInstance().getUser().setUserName(login);
		CacheManager.getInstance().getUser().setPassword(password);
		CacheManager.getInstance().getUser().setDatacenter(datacenter);
	}

	private void sendLoginMessage(String login, String password) {
		Message msg = Message.obtain(null, 1);
		Bundle bundle = new Bundle();
		bundle.putString("LOGIN", login);
		bundle.putString("PASSWORD", password);
		msg.setData(bundle);
		sendMessage(msg);
	}

	private boolean checkEdit(EditText edit) {
		// TextUtils.isEmpty treats null and zero-length text as empty; text of only spaces passes.
		if (TextUtils.isEmpty(edit.getText())) {
			edit.requestFocus();
			Toast.makeText(getApplicationContext(), R.string.empty_field, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void sendMessage(Message msg) {
		// With no connection the message is dropped and no dialog appears, so nothing on screen
		// shows that the request was lost.
		if (messenger == null) {
			return;
		}
		progressDialog.show();
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			// A failed send means no broadcast will follow, so the dialog is hidden here instead
			// of by a receiver.
			progressDialog.hide();
			Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Like sendMessage, but without the progress dialog, for messages whose reply the user need
	 * not wait for.
	 */
	private void sendMessageSilent(Message msg) {
		if (messenger == null) {
			return;
		}
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Returns true only when the database opened. IllegalArgumentException opens an old-password
	 * prompt that calls this again with the typed value; a security exception shows its message
	 * and sends a logout.
	 */
	private boolean openOnlineDatabase(String oldPassword) {
		try {
			CacheManager.getInstance().openOnlineDatabase(getApplicationContext(), oldPassword);
			return true;
		} catch (IllegalArgumentException e) {
			// The caller receives false here; a later success comes from the dialog's OK button
			// instead.
			showOldPasswordDialog();
		} catch (GeneralSecurityException e) {
			Log.e("JALDEVAN_DEBUG", e.getMessage());
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			sendMessage(Message.obtain(null, CommandType.LOGOUT));
		}
		return false;
	}

	/**
	 * Each failure gives false and a toast: wrong password, database not found, or the security
	 * exception's own message.
	 */
	private boolean openOfflineDatabase() {
		try {
			CacheManager.getInstance().openOfflineDatabase(getApplicationContext());
			return true;
		} catch (IllegalArgumentException e) {
			Toast.makeText(getApplicationContext(), R.string.error_database_wrong_password, Toast.LENGTH_SHORT).show();
		} catch (Resources.NotFoundException e) {
			Toast.makeText(getApplicationContext(), R.string.error_database_not_found, Toast.LENGTH_SHORT).show();
		} catch (GeneralSecurityException e) {
			Log.e("JALDEVAN_DEBUG", e.getMessage());
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * OK retries with the typed password and finishes login on success; another wrong password
	 * reopens this prompt through openOnlineDatabase. Cancel sends a logout.
	 */
	private void showOldPasswordDialog() {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle(R.string.dialog_input_title_wrong_password)
				.setMessage(R.string.dialog_input_message_wrong_password).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (openOnlineDatabase(input.getText().toString())) {
							doAfterLogin(true);
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Message msg = Message.obtain(null, CommandType.LOGOUT);
				sendMessage(msg);
			}
		}).show();
	}

	/**
	 * Order matters: message 999 goes first, then MainActivity starts, then NewAliasesActivity
	 * when online, so the aliases screen opens after the main screen. Message 1000 goes only to
	 * non-CSE users, and finish runs last.
	 */
	private void doAfterLogin(boolean onlineMode) {
		sendLoginSuccess();
		if (onlineMode) {
			// Only online logins have a cached login response to take a message from.
			String message = getLoginResponseMessage();
			if (message != null) {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		}
		startActivity(new Intent(this, MainActivity.class));
		if (onlineMode) {
			startAliasesSetup();
		}
		if (!CacheManager.getInstance().getUser().isCseUser()) {
			Message msg = Message.obtain(null, 1000);
			sendMessageSilent(msg);
		}
		finish();
	}

	private void handleLoginResponse() {
		// YES opens the online database with no old password; NO shows the server message; the
		// three verification types open the matching dialog; DECRYPT opens the decrypt screen,
		// whose result returns through onActivityResult. Other values do nothing.
		final int authenticate = CacheManager.getInstance().getLoginResponse().getAuthenticate();
		switch (authenticate) {
			case LoginResponse.AuthType.YES:
				if (openOnlineDatabase(null)) {
					doAfterLogin(true);
				}
				break;
			case LoginResponse.AuthType.NO:
				String message = getLoginResponseMessage();
				if (message != null) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				break;
			case LoginResponse.AuthType.SMS:
				smsVerificationDialog.show();
				break;
			case LoginResponse.AuthType.IMAGE:
				imageVerificationDialog.show();
				break;
			case LoginResponse.AuthType.SMS_IMAGE:
				compoundVerificationDialog.show();
				break;
			case LoginResponse.AuthType.DECRYPT:
				startActivityForResult(new Intent(this, CseConfirmActivity.class), CseConfirmActivity.REQUEST_DECRYPT_DATA);
				break;
			default:
				break;
		}
	}

	private void sendLoginSuccess() {
		Message msg = Message.obtain(null, 999);
		sendMessageSilent(msg);
	}

	private String getLoginResponseMessage() {
		// Only the first server message is read; callers treat null as no message.
		return CacheManager.getInstance().getLoginResponse().getMessages()[0];
	}

	private void startAliasesSetup() {
		// The aliases screen opens only when the response lists at least one CSE alias.
		if (!CacheManager.getInstance().getLoginResponse().getCseAliases().isEmpty()) {
			startActivity(new Intent(this, NewAliasesActivity.class));
		}
	}

	/**
	 * Labels follow the cache order, so a spinner position equals the index passed to
	 * setCurrentDatacenter. With no datacenters the list holds a single placeholder item.
	 */
	private ArrayAdapter<String> initSpinnerAdapter() {
		List<String> data = new ArrayList<String>();
		if (CacheManager.getInstance().getDatacenters().isEmpty()) {
			data.add(getString(R.string.empty_datacenters));
		}
		for (Datacenter datacenter : CacheManager.getInstance().getDatacenters()) {
			data.add(datacenter.getName());
		}
		return new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, data);
	}

	@Override
	public void confirmImage(int key) {
		Message msg = Message.obtain(null, 2);
		Bundle bundle = new Bundle();
		bundle.putInt("IMAGE_KEY", key);
		msg.setData(bundle);
		sendMessage(msg);
	}

	@Override
	public void confirmSmsCode(String smsCode) {
		Message msg = Message.obtain(null, 3);
		Bundle bundle = new Bundle();
		bundle.putString("SMS_CODE", smsCode);
		msg.setData(bundle);
		sendMessage(msg);
	}

	@Override
	public void confirmCompound(int imageKey, String smsCode) {
		Message msg = Message.obtain(null, 4);
		Bundle bundle = new Bundle();
		bundle.putInt("IMAGE_KEY", imageKey);
		bundle.putString("SMS_CODE", smsCode);
		msg.setData(bundle);
		sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful decrypt result is handled; a cancelled decrypt screen leaves this
		// screen as it was.
		if (resultCode == RESULT_OK && requestCode == CseConfirmActivity.REQUEST_DECRYPT_DATA) {
			String[] decryptedStrings = data.getStringArrayExtra("decrypted_data");
			// No decrypted strings with the switch on is the offline CSE path: open the local
			// database and mark the user as CSE. Any other result goes to the service, so two
			// strings from an online DECRYPT step are both sent under DECRYPTED_STRINGS.
			if (switchOffline.isChecked() && decryptedStrings.length == 0) {
				if (openOfflineDatabase()) {
					CacheManager.getInstance().getUser().setCseUser(true);
					doAfterLogin(false);
				}
			} else {
				sendDecryptedConfirmation(decryptedStrings);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void sendDecryptedConfirmation(String[] decryptedStrings) {
		Bundle bundle = new Bundle();
		bundle.putStringArray("DECRYPTED_STRINGS", decryptedStrings);
		Message msg = Message.obtain(null, CommandType.VERIFICATION_CSE);
		msg.setData(bundle);
		sendMessage(msg);
	}

	/**
	 * A missing MESSAGE extra reads as -1 and matches no case. Every login and verification reply
	 * rereads the cached login response, so each new auth step is handled the same way.
	 */
	private class OkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			hideProgressBar();
			int message = intent.getIntExtra("MESSAGE", -1);
			switch (message) {
				case CommandType.VERIFICATION_CSE:
				case CommandType.LOGIN:
				case CommandType.VERIFICATION_IMAGE:
				case CommandType.VERIFICATION_SMS:
				case CommandType.VERIFICATION_SMS_IMAGE:
					handleLoginResponse();
					break;
				case CommandType.GET_DATACENTERS:
					// The switch is reset only outside unlock mode, so a restored session keeps
					// its offline setting.
					if (!isUnlockMode()) {
						switchOffline.setChecked(false);
					}
					spinnerDatacenters.setAdapter(initSpinnerAdapter());

					// The selection listener is attached only once the real list has arrived.
					spinnerDatacenters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
							CacheManager.getInstance().getDatacenters().setCurrentDatacenter(position);
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView) {

						}
					});
					// The login buttons are enabled here, after the datacenters are known.
					findViewById(R.id.activity_login_button_login).setEnabled(true);
					findViewById(R.id.activity_login_button_cse).setEnabled(true);
					break;
			}
		}
	}

	/**
	 * Every error hides the dialog and shows the first message of the Error extra; a failed
	 * datacenter request turns on offline mode outside unlock mode, and a failed logout still
	 * clears local state.
	 */
	private class ErrorReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			hideProgressBar();
			int message = intent.getIntExtra("MESSAGE", -1);
			switch (message) {
				case CommandType.GET_DATACENTERS:
					if (!isUnlockMode()) {
						switchOffline.setChecked(true);
					}
					break;
				case CommandType.LOGOUT:
					doAfterLogout();
					break;
			}
			com.jaldevan.secure.email.confideskserverapi.models.Error error =
					(com.jaldevan.secure.email.confideskserverapi.models.Error)
							intent.getSerializableExtra("EXTRA");
			Toast.makeText(getApplicationContext(), error.getMessages()[0],
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		if (compoundButton == switchOffline) {
			isUnlockMode();
		}
	}

	private void hideProgressBar() {
		if (progressDialog.isShowing()) {
			progressDialog.hide();
		}
	}

	/**
	 * A logout success clears local state; a login success with a true result passes the shared
	 * key from the reply to SaveSharedKeyActivity.
	 */
	private class SuccessReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			hideProgressBar();
			Success success = (Success) intent.getSerializableExtra("EXTRA");
			int message = intent.getIntExtra("MESSAGE", -1);
			switch (message) {
				case CommandType.LOGOUT:
					doAfterLogout();
					break;
				case CommandType.LOGIN:
					if (success.getResult()) {
						showKeySaveDialog(success.getSharedKey());
					}
					break;
			}
		}
	}

	/**
	 * The user name and datacenter from the broadcast go into the cache and onto the screen, the
	 * offline switch takes the broadcast value, and unlock mode leaves the password as the only
	 * field to fill.
	 */
	private class SessionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			hideProgressBar();
			String login = intent.getStringExtra("username");
			Datacenter datacenter = (Datacenter) intent.getSerializableExtra("datacenter");
			boolean offline = intent.getBooleanExtra("offline", false);
			CacheManager.getInstance().getUser().setUserName(login);
			CacheManager.getInstance().getUser().setDatacenter(datacenter);
			editLogin.setText(login);
			switchOffline.setChecked(offline);
			setUnlockMode(true);
			editPassword.requestFocus();
		}
	}

	/** Fills the code of an SMS that SmsReceiver caught into the verification dialog on screen. */
	private class SmsCodeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra(SmsReceiver.RECEIVED_SMS_CODE);
			// The two dialogs are checked separately; if neither is showing, the code is dropped.
			if (smsVerificationDialog.isShowing()) {
				smsVerificationDialog.setCode(code);
			}
			if (compoundVerificationDialog.isShowing()) {
				compoundVerificationDialog.setCode(code);
			}
		}
	}

	/**
	 * Clears the whole cache and returns to normal login mode, showing the controls that unlock
	 * mode hid.
	 */
	private void doAfterLogout() {
		CacheManager.getInstance().clear();
		setUnlockMode(false);
	}

	private void showKeySaveDialog(String key) {
		Intent showSharedKeyDialogIntent = new Intent(this, SaveSharedKeyActivity.class);
		// The key goes in the shared_key extra for the new screen to read.
		showSharedKeyDialogIntent.putExtra("shared_key", key);
		startActivity(showSharedKeyDialogIntent);
	}
}
