package com.jaldevan.secure.email.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.elralin.pgp.CompressionAlgorithm;
import com.elralin.pgp.CypherAlgorithm;
import com.elralin.pgp.HashAlgorithm;
import com.elralin.pgp.KeyAlgorithm;
import com.elralin.pgp.PGPKeyPair;
import com.jaldevan.secure.email.AppHost;
import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.Datacenter;
import com.jaldevan.secure.email.confideskserverapi.models.Image;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.core.PreferencesTags;
import com.jaldevan.secure.email.ui.activities.ComposeMessageActivity;
import com.jaldevan.secure.email.ui.activities.CseConfirmActivity;
import com.jaldevan.secure.email.ui.activities.DispatcherActivity;
import com.jaldevan.secure.email.ui.activities.LoginActivity;
import com.jaldevan.secure.email.ui.activities.MainActivity;
import com.jaldevan.secure.email.ui.activities.RegistrationActivity;
import com.jaldevan.secure.email.ui.fragments.GroupsFragment;
import com.jaldevan.secure.email.ui.fragments.LockerDatabasesFragment;
import com.jaldevan.secure.email.ui.fragments.MailboxFoldersFragment;
import com.jaldevan.secure.email.ui.fragments.SettingsFragment;
import com.jaldevan.secure.email.ui.fragments.StorageFragment;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J1–J10: start, account and session. */
public class AccountJobsTest extends AppHost {

    @Test
    public void startDispatchesToLoginThenToTheMainScreen() {
        // With no session, the dispatcher goes to the login screen; after a login, a second
        // dispatcher goes straight to the main screen.
        start(DispatcherActivity.class, null);
        next(LoginActivity.class);
        login("alice", "alice123");
        start(DispatcherActivity.class, null);
        next(MainActivity.class);
    }

    @Test
    public void loginScreenListsTheDatacenters() {
        LoginActivity login = openLogin();
        Spinner datacenters = login.findViewById(R.id.activity_login_spinner_datacenters);
        // openLogin has already waited until the first item is no longer the empty-list
        // placeholder.
        assertEquals("Local", datacenters.getAdapter().getItem(0));
        assertTrue(login.findViewById(R.id.activity_login_button_login).isEnabled());
        assertFalse(((Switch) login.findViewById(R.id.activity_login_switch_offline)).isChecked());
    }

    @Test
    public void aLoginWithTheServerOutOfReachFailsOnce() throws InterruptedException {
        // The app is pointed at port 1 on the loopback address, where the login request cannot
        // reach a server.
        app.getSharedPreferences(PreferencesTags.APP_PREFERENCES, 0).edit()
                .putString(PreferencesTags.TAG_SERVER_URL, "http://127.0.0.1:1").commit();
        LoginActivity login = start(LoginActivity.class, null);
        ((Switch) login.findViewById(R.id.activity_login_switch_offline)).setChecked(false);
        // The count before the tap lets the wait below see only toasts caused by this login.
        int shown = ShadowToast.shownToastCount();
        type(login, R.id.activity_login_editText_login, "alice");
        type(login, R.id.activity_login_editText_password, "alice123");
        click(login, R.id.activity_login_button_login);
        waitFor("the failure", () -> ShadowToast.shownToastCount() > shown);
        int afterFailure = ShadowToast.shownToastCount();
        // Half a second of main-looper work after the first failure must add no toast, so the
        // failure is reported only once.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        int later = ShadowToast.shownToastCount();
        // the server and its datacenter come back, so that nothing is left waiting on them
        app.getSharedPreferences(PreferencesTags.APP_PREFERENCES, 0).edit()
                .putString(PreferencesTags.TAG_SERVER_URL, server.getUrl()).commit();
        CacheManager.getInstance().getUser().setDatacenter(new Datacenter(1, "Local", server.getUrl()));
        assertEquals(afterFailure, later);
        assertEquals(login.getString(R.string.error_bad_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationCreatesAnAccountAndRefusesBadInput() {
        LoginActivity login = openLogin();
        click(login, R.id.activity_login_button_register);
        RegistrationActivity registration = next(RegistrationActivity.class);
        type(registration, R.id.activity_registration_edit_first_name, "Gina");
        type(registration, R.id.activity_registration_edit_last_name, "Green");
        type(registration, R.id.activity_registration_edit_login, "gina");
        type(registration, R.id.activity_registration_edit_password, "ginapass1");
        click(registration, R.id.activity_registration_button_register);
        // The confirmation field and the terms box are still empty, so the tap is refused locally
        // with the empty-field toast, without waiting.
        assertEquals(registration.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());

        type(registration, R.id.activity_registration_edit_password_confirm, "ginapass1");
        ((CheckBox) registration.findViewById(R.id.activity_registration_check_terms)).setChecked(true);
        type(registration, R.id.activity_registration_edit_login, "alice");
        click(registration, R.id.activity_registration_button_register);
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast().contains("taken"));

        type(registration, R.id.activity_registration_edit_login, "gina");
        // a tap before the screen is bound to the service again does nothing
        Object messenger = ReflectionHelpers.getField(registration, "messenger");
        // With the messenger nulled, the tap must not show a dialog; the real messenger is put
        // back afterwards.
        ReflectionHelpers.setField(registration, "messenger", null);
        click(registration, R.id.activity_registration_button_register);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ReflectionHelpers.setField(registration, "messenger", messenger);
        click(registration, R.id.activity_registration_button_register);
        // A progress dialog shows while the request runs; the wait ends at the first alert that is
        // not one, the success dialog.
        waitFor("the account", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the login screen", registration::isFinishing);
        assertTrue(server.state.user("gina") != null);
        next(LoginActivity.class);
        login("gina", "ginapass1");
    }

    @Test
    public void verificationStepsLetTheUserIn() {
        // carol, dave and erin each need a different second step: an image, an SMS code, and both
        // together.
        Dialog images = loginUntilDialog(openLogin(), "carol", "carol123");
        chooseImage(images, 2);
        click(images, R.id.button_verification_confirm);
        LoginActivity login = logout(next(MainActivity.class));

        Dialog sms = loginUntilDialog(login, "dave", "dave123");
        type(sms, R.id.edit_sms_code, server.state.user("dave").smsCode);
        click(sms, R.id.button_verification_confirm);
        login = logout(next(MainActivity.class));

        Dialog compound = loginUntilDialog(login, "erin", "erin123");
        click(compound, R.id.button_verification_confirm);
        // Confirming the combined dialog with nothing entered is refused with the empty-field
        // toast.
        assertEquals(app.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        type(compound, R.id.edit_sms_code, server.state.user("erin").smsCode);
        chooseImage(compound, 3);
        click(compound, R.id.button_verification_confirm);
        next(MainActivity.class);
    }

    /**
     * Types and taps login, then waits for a showing dialog that has the verification confirm
     * button, which skips any progress dialog shown first.
     */
    private Dialog loginUntilDialog(LoginActivity login, String user, String password) {
        type(login, R.id.activity_login_editText_login, user);
        type(login, R.id.activity_login_editText_password, password);
        click(login, R.id.activity_login_button_login);
        waitFor("the verification dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && latestDialog().findViewById(R.id.button_verification_confirm) != null);
        return latestDialog();
    }

    /** The user sees the images and taps the one that was chosen at sign-up. */
    private static void chooseImage(Dialog dialog, int key) {
        // Walks the grid's adapter and taps every item whose key matches; if no item has the key,
        // nothing is tapped.
        GridView grid = dialog.findViewById(R.id.images_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Image) grid.getAdapter().getItem(i)).getKey() == key) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
    }

    @Test
    public void cseLoginDecryptsTheChallengesAndRefusesAWrongKeyPassword() throws Exception {
        LoginActivity login = openLogin();
        // The key file is the user's own, but the password typed does not unlock it, so the
        // confirm screen stays open with the wrong-password toast.
        CseConfirmActivity confirm = confirmCse(login, "frank", "wrong-password");
        waitFor("the refusal", () -> confirm.getString(R.string.toast_wrong_private_key_password).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(confirm.isFinishing());
        // Backing out finishes the screen, and returnResult hands its result to the login screen,
        // which comes back on top.
        confirm.onBackPressed();
        returnResult(login, confirm);

        // a private key of another key pair cannot decrypt the challenges
        File otherKey = new File(app.getExternalFilesDir(null), "otherPrvt.asc");
        // A fresh 1024-bit RSA key pair with the same password as frank's key, so the password
        // check passes but the key cannot read the challenges.
        PGPKeyPair.generateKeyPair(1024, "other@local", KeyAlgorithm.RSA, "frank123", new CompressionAlgorithm[0],
                new HashAlgorithm[0], new CypherAlgorithm[0], 0).exportPrivateKey(otherKey.getPath(), true);
        type(login, R.id.activity_login_editText_password, "frank123");
        click(login, R.id.activity_login_button_cse);
        CseConfirmActivity other = next(CseConfirmActivity.class);
        click(other, R.id.activity_cse_confirm_load_key);
        pickFile(other, otherKey);
        click(other, android.R.id.button1);
        waitFor("the refusal", () -> other.getString(R.string.toast_can_not_read_private_key).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(other.isFinishing());
        other.onBackPressed();
        returnResult(login, other);

        // The right key and password complete the CSE login through to the main screen.
        loginCse(login, "frank", "frank123");
        assertTrue(CacheManager.getInstance().getUser().isCseUser());
    }

    @Test
    public void cseLoginReadsAKeyThatADocumentPickerHandsOver() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.activity_login_editText_login, "frank");
        type(login, R.id.activity_login_editText_password, "frank123");
        click(login, R.id.activity_login_button_cse);
        CseConfirmActivity confirm = next(CseConfirmActivity.class);
        click(confirm, R.id.activity_cse_confirm_load_key);
        // A content URI stands for a document picker's choice; the shadow content resolver serves
        // the key file's bytes for it.
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        shadowOf(app.getContentResolver()).registerInputStream(document, new FileInputStream(privateKeyFile("frank")));
        // The result is handed over directly instead of through pickFile, which would pass a file
        // URI.
        shadowOf(confirm).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(document));
        click(confirm, android.R.id.button1);
        waitFor("the challenges to be decrypted", confirm::isFinishing);
        returnResult(login, confirm);
        next(MainActivity.class);
        assertTrue(CacheManager.getInstance().getUser().isCseUser());
    }

    @Test
    public void offlineLoginOpensTheLocalDatabaseAndRefusesAWrongPassword() {
        // Logs in online and out first, then switches to offline mode for the same user.
        LoginActivity login = logout(login("alice", "alice123"));
        ((Switch) login.findViewById(R.id.activity_login_switch_offline)).setChecked(true);
        type(login, R.id.activity_login_editText_login, "alice");
        type(login, R.id.activity_login_editText_password, "wrong-password");
        click(login, R.id.activity_login_button_login);
        // The wrong-password toast is checked without a wait, so the refusal comes back within the
        // tap.
        assertEquals(login.getString(R.string.error_database_wrong_password), ShadowToast.getTextOfLatestToast());

        type(login, R.id.activity_login_editText_password, "alice123");
        click(login, R.id.activity_login_button_login);
        MainActivity main = next(MainActivity.class);
        assertTrue(CacheManager.getInstance().isOffline());
        assertEquals("INBOX", CacheManager.getInstance().getMailbox().getById("111").getName());
        // The offline drawer shows 3 items; online, index 5 exists (see the drawer test).
        assertEquals(3, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());

        // a tap on logout before the screen is bound to the service does nothing
        Object messenger = ReflectionHelpers.getField(main, "messenger");
        // With the messenger nulled, the logout tap must leave the screen open; the messenger is
        // restored before the real logout.
        ReflectionHelpers.setField(main, "messenger", null);
        click(main, R.id.logout);
        assertFalse(main.isFinishing());
        ReflectionHelpers.setField(main, "messenger", messenger);
        logout(main);
    }

    @Test
    public void logoutEndsTheSession() {
        logout(login("alice", "alice123"));
        assertNull(CacheManager.getInstance().getLoginResponse());
        waitForServer("the server session to end", state -> state.sessions.values().stream().noneMatch(s -> s.uid == 1));
    }

    @Test
    public void idleSessionLocksAndUnlocksWithThePassword() {
        login("alice", "alice123");
        // the half hour the server gave this session passes in a second
        CacheManager.getInstance().getLoginResponse().setSessionLifetime(1);
        LoginActivity login = next(LoginActivity.class);
        waitFor("the unlock mode", () -> !login.findViewById(R.id.activity_login_editText_login).isEnabled());
        assertEquals(login.getString(R.string.unlock), ((Button) login.findViewById(R.id.activity_login_button_login)).getText().toString());
        type(login, R.id.activity_login_editText_password, "alice123");
        click(login, R.id.activity_login_button_login);
        MainActivity main = next(MainActivity.class);
        assertFalse(CacheManager.getInstance().isOffline());

        // the server ends the session itself: the next call finds it gone, and only a full login leads back in
        synchronized (server.state) {
            server.state.sessions.clear();
        }
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Opening section 0 makes a server call, which finds no session and leads to a full login
        // screen with the login field enabled.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        LoginActivity full = next(LoginActivity.class);
        assertTrue(full.findViewById(R.id.activity_login_editText_login).isEnabled());
        login(full, "alice", "alice123");
        // After the full login opens the main screen, no further activity is waiting to be
        // started.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void drawerSwitchesBetweenTheSections() {
        MainActivity main = login("alice", "alice123");
        ListView drawer = main.findViewById(R.id.left_drawer);
        Class<?>[] sections = {StorageFragment.class, MailboxFoldersFragment.class, LockerDatabasesFragment.class,
                GroupsFragment.class, SettingsFragment.class};
        for (int i = 0; i < sections.length; i++) {
            // Settling first lets the previous section's replies finish before the next tap.
            settle();
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            waitFor("the section", () -> shown(main) != null);
            assertEquals(sections[i], shown(main).getClass());
        }
        // Item 5 is not a section: it starts the compose screen, whose "mode" extra must be 5 (-1
        // if absent).
        drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
        assertEquals(5, next(ComposeMessageActivity.class).getIntent().getIntExtra("mode", -1));
    }
}
