/*
 * Runs the settings screens end to end in Robolectric: signatures, aliases, mail settings, the key
 * password, keys for a new alias, and sharing a private key by token. Each test logs in, which
 * sets the shared main field, and reaches its screen through openSetting, which opens the drawer's
 * Settings entry and taps a row by position. Results are checked both in the UI and in the stub
 * server's state. The key tests end with readFirstSubject, which opens the first INBOX message and
 * returns its title once it is no longer PGP armour, showing that the stored key still decrypts.
 */
package com.jaldevan.secure.email.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import com.jaldevan.secure.email.AppHost;
import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.MailSettings;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.Signature;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.encryption.EncryptionManager;
import com.jaldevan.secure.email.ui.activities.AliasesActivity;
import com.jaldevan.secure.email.ui.activities.ChangeKeyPasswordActivity;
import com.jaldevan.secure.email.ui.activities.CseConfirmActivity;
import com.jaldevan.secure.email.ui.activities.KeyPairGeneratorActivity;
import com.jaldevan.secure.email.ui.activities.LoginActivity;
import com.jaldevan.secure.email.ui.activities.MailSettingsActivity;
import com.jaldevan.secure.email.ui.activities.MainActivity;
import com.jaldevan.secure.email.ui.activities.NewAliasesActivity;
import com.jaldevan.secure.email.ui.activities.SaveSharedKeyActivity;
import com.jaldevan.secure.email.ui.activities.SignaturesActivity;
import com.jaldevan.secure.email.ui.activities.ViewMessageActivity;
import com.jaldevan.secure.email.ui.fragments.MailboxFoldersFragment;
import com.jaldevan.secure.email.ui.fragments.MessagesListFragment;
import com.jaldevan.secure.email.ui.fragments.SettingsFragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.State;

/** J23–J29: settings, aliases and keys. */
public class SettingsJobsTest extends AppHost {

    /**
     * The main screen of the current login. openSetting and readFirstSubject navigate from it, so
     * a test must set it before calling either.
     */
    private MainActivity main;

    @Test
    public void signaturesAreCreatedEditedDeletedAndOneMadeDefault() {
        main = login("alice", "alice123");
        // Settings row 0 opens signatures. The list starts with the single default signature, and
        // a new one is appended as row 1.
        SignaturesActivity signatures = openSetting(0, SignaturesActivity.class);
        ListView list = signatures.getListView();
        waitFor("the signatures", () -> list.getAdapter().getCount() == 1);

        shadowOf(signatures).clickMenuItem(R.id.menu_signatures_create);
        Dialog dialog = latestDialog();
        type(dialog, R.id.diallog_signature_name, "Short");
        type(dialog, R.id.diallog_signature_content, "-- A.");
        click(dialog, R.id.diallog_signature_ok);
        waitFor("the new signature", () -> list.getAdapter().getCount() == 2);
        settle();

        // A long press starts the contextual bar on row 1. Its edit action reopens the dialog for
        // that signature, and success is read from the server's second signature.
        longPress(list, 1);
        clickActionItem(signatures, R.id.menu_signatures_edit);
        dialog = latestDialog();
        type(dialog, R.id.diallog_signature_content, "-- Alice");
        click(dialog, R.id.diallog_signature_ok);
        waitForServer("the edited signature", state -> "-- Alice".equals(state.user("alice").signatures.get(1).content));
        settle();

        // Ticking the checkbox marks the row and the save action sends the choice. The server's
        // default ID must then equal the new signature's ID.
        CheckBox makeDefault = row(list, 1).findViewById(R.id.signature_list_item_set_default);
        makeDefault.performClick();
        shadowOf(signatures).clickMenuItem(R.id.menu_signatures_save);
        long shortId = ((Signature) list.getAdapter().getItem(1)).getId();
        waitForServer("the default signature", state -> state.user("alice").defaultSignatureId == shortId);
        settle();

        // the signature is still selected
        clickActionItem(signatures, R.id.menu_signatures_delete);
        // Deleting the default signature leaves only the one named Default, and the server's
        // default ID falls back to 0.
        waitFor("the deletion", () -> list.getAdapter().getCount() == 1);
        assertEquals("Default", ((Signature) list.getAdapter().getItem(0)).getName());
        assertEquals(0, server.state.user("alice").defaultSignatureId);
    }

    @Test
    public void signatureIsDeletedAfterTheUserLeavesTheSelection() {
        main = login("alice", "alice123");
        SignaturesActivity signatures = openSetting(0, SignaturesActivity.class);
        ListView list = signatures.getListView();
        waitFor("the signatures", () -> list.getAdapter().getCount() == 1);
        settle();
        longPress(list, 0);
        clickActionItem(signatures, R.id.menu_signatures_delete);
        ((ActionMode) ReflectionHelpers.getField(signatures, "actionMode")).finish();
        waitFor("the deletion", () -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void aliasesAreCreatedAndDeleted() {
        main = login("alice", "alice123");
        AliasesActivity aliases = openSetting(1, AliasesActivity.class);
        ListView list = aliases.getListView();
        // Settings row 1 opens the aliases, two at the start. The typed name comes back as
        // ally@local in the new third row.
        waitFor("the aliases", () -> list.getAdapter().getCount() == 2);

        shadowOf(aliases).clickMenuItem(R.id.menu_aliases_create);
        Dialog dialog = latestDialog();
        type(dialog, R.id.dialog_input_edit, "ally");
        click(dialog, R.id.dialog_input_ok);
        waitFor("the new alias", () -> list.getAdapter().getCount() == 3);
        assertEquals("ally@local", ((MailSettings.EmailAlias) list.getAdapter().getItem(2)).getName());
        settle();

        longPress(list, 2);
        clickActionItem(aliases, R.id.menu_aliases_contextual_delete);
        waitFor("the deletion", () -> list.getAdapter().getCount() == 2);
        // The list and the server must agree: both hold two aliases after the delete.
        assertEquals(2, server.state.user("alice").aliases.size());

        // the user leaves the contextual bar before the server has deleted the alias
        longPress(list, 1);
        // Both the delete and the closing of the bar run while the test holds the state's monitor,
        // so the request is made before the bar ends. List and server must still drop to one
        // alias.
        synchronized (server.state) {
            clickActionItem(aliases, R.id.menu_aliases_contextual_delete);
            ReflectionHelpers.<ActionMode>getField(aliases, "actionMode").finish();
        }
        waitFor("the deletion", () -> list.getAdapter().getCount() == 1);
        assertEquals("alice@local", ((MailSettings.EmailAlias) list.getAdapter().getItem(0)).getName());
        assertEquals(1, server.state.user("alice").aliases.size());
    }

    @Test
    public void mailSettingsAreSavedAndTheSessionFollowsTheTimeout() throws Exception {
        server.state.user("alice").settings.put("autoreply_message", JSONObject.NULL); // never set
        main = login("alice", "alice123");
        MailSettingsActivity settings = openSetting(2, MailSettingsActivity.class);
        assertEquals("30", ((EditText) settings.findViewById(R.id.settings_session_timeout)).getText().toString());
        // A JSON null message must show as an empty field, not as text.
        assertEquals("", ((EditText) settings.findViewById(R.id.settings_auto_reply_message)).getText().toString());
        type(settings, R.id.settings_session_timeout, "");
        shadowOf(settings).clickMenuItem(R.id.save);
        // An empty timeout is refused with the empty-field toast, and the screen stays open.
        assertEquals(settings.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        type(settings, R.id.settings_session_timeout, "45");
        type(settings, R.id.settings_sender_name, "Alice A.");
        ((Spinner) settings.findViewById(R.id.setings_lang_spinner)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.settings_auto_reply)).setChecked(true);
        type(settings, R.id.settings_auto_reply_message, "Away");
        shadowOf(settings).clickMenuItem(R.id.save);
        waitFor("the screen to close", settings::isFinishing);
        JSONObject saved = server.state.user("alice").settings;
        assertEquals(45, saved.optInt("timeout"));
        // Spinner position 1 is saved as the locale de.
        assertEquals("de", saved.optString("locale"));
        assertEquals("Alice A.", saved.optString("sender_name"));
        assertEquals("Away", saved.optString("autoreply_message"));
        // The session lifetime is kept in seconds, so the 45-minute timeout becomes 45 * 60 =
        // 2700.
        assertEquals(45 * 60, CacheManager.getInstance().getLoginResponse().getSessionLifetime());
    }

    @Test
    public void keyPasswordChangeKeepsTheKeyDecrypting() throws Exception {
        main = loginCse("frank", "frank123");
        ChangeKeyPasswordActivity change = openSetting(4, ChangeKeyPasswordActivity.class);
        type(change, R.id.activity_change_key_password_edit_old, "not-my-password");
        type(change, R.id.activity_change_key_password_new, "new-secret");
        type(change, R.id.activity_change_key_password_new_again, "new-secret");
        click(change, R.id.button_change_password);
        // A wrong old password is refused with a toast. Only the old field is retyped for the
        // second try, and the new values stay as typed.
        waitFor("the refusal", () -> change.getString(R.string.toast_message_wrong_pass).equals(ShadowToast.getTextOfLatestToast()));

        type(change, R.id.activity_change_key_password_edit_old, "frank123");
        click(change, R.id.button_change_password);
        waitFor("the new password", change::isFinishing);
        assertEquals(change.getString(R.string.toast_message_ok), ShadowToast.getTextOfLatestToast());
        // Back on main, reading the encrypted first message shows that the private key still opens
        // after the change.
        back(main);
        assertEquals("Secret plans", readFirstSubject());
    }

    @Test
    public void newCseAliasGetsAPublicKeyFromAFile() throws Exception {
        NewAliasesActivity aliases = loginWithNewAlias();
        ListView list = aliases.getListView();
        // Row 0 is the keyless alias added by loginWithNewAlias.
        View alias = row(list, 0);
        assertEquals(aliases.getString(R.string.no_public_key), ((TextView) alias.findViewById(R.id.list_item_new_alias_key)).getText().toString());
        alias.findViewById(R.id.list_item_new_alias_open).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertTrue(ClipDescription.compareMimeTypes("application/pgp-keys", request.getType()));
        // the system's document picker hands back a content uri, which only the content resolver reads
        Uri key = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AfrankNewPub.asc");
        // Robolectric's content resolver returns the registered stream for that uri, here frank's
        // existing public key.
        shadowOf(aliases.getContentResolver()).registerInputStream(key,
                new ByteArrayInputStream(server.state.user("frank").publicKey.getBytes(StandardCharsets.UTF_8)));
        shadowOf(aliases).receiveResult(request, Activity.RESULT_OK, new Intent().setData(key));
        // Handing the picked uri back loads the key, and the row's label switches to the
        // public-key text.
        assertEquals(aliases.getString(R.string.public_key), ((TextView) row(list, 0).findViewById(R.id.list_item_new_alias_key)).getText().toString());

        click(aliases, android.R.id.button2);
        Dialog password = latestDialog();
        // The upload asks for the key password in a dialog, and the screen finishes once the
        // upload is done.
        type(password, R.id.dialog_input_edit, "frank123");
        click(password, R.id.dialog_input_ok);
        waitFor("the upload", aliases::isFinishing);
        // Alias 699 now holds exactly the key that was read from the uri.
        assertEquals(server.state.user("frank").publicKey, server.state.user("frank").alias(699).publicKey);
    }

    @Test
    public void keyPairIsGeneratedAndTheSessionKeyStillDecrypts() throws Exception {
        NewAliasesActivity aliases = loginWithNewAlias();
        // The path of the session's private key is noted first, to prove that generating keys for
        // the alias leaves it unchanged.
        String sessionKey = EncryptionManager.getInstance().getPrivateKeyFilePath();
        row(aliases.getListView(), 0).findViewById(R.id.list_item_new_alias_generate).performClick();
        KeyPairGeneratorActivity generator = next(KeyPairGeneratorActivity.class);
        click(generator, R.id.key_pair_generate);
        waitFor("the key pair", generator::isFinishing);
        // The generator runs as a separate screen, and its result is passed back to the aliases
        // screen by hand.
        returnResult(aliases, generator);

        File keys = new File(EncryptionManager.getInstance().getDefaultKeysDir());
        // Generated keys are written under the default keys dir, named by the alias with Prvt.asc
        // and Pub.asc added.
        assertTrue(new File(keys, "frank.new@localPrvt.asc").isFile());
        String publicKey = new String(Files.readAllBytes(new File(keys, "frank.new@localPub.asc").toPath()), StandardCharsets.UTF_8);
        assertTrue(publicKey.startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
        assertEquals(aliases.getString(R.string.public_key), ((TextView) row(aliases.getListView(), 0).findViewById(R.id.list_item_new_alias_key)).getText().toString());
        assertEquals(sessionKey, EncryptionManager.getInstance().getPrivateKeyFilePath());

        click(aliases, android.R.id.button1);
        back(main);
        // The first message must still decrypt with the session key that was kept.
        assertEquals("Secret plans", readFirstSubject());
    }

    @Test
    public void privateKeyIsSharedByTokenAndSavedOnAnotherLogin() throws Exception {
        main = loginCse("frank", "frank123");
        // Settings row 3 shares the private key. The wait needs the server to record a token and
        // the latest alert to show that same token.
        openSetting(3);
        Map<String, String> shared = server.state.user("frank").keyShares;
        waitFor("the token", () -> !shared.isEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(shared.keySet().iterator().next()));
        // Only one share is expected, so the map's first key is the token.
        String token = shared.keySet().iterator().next();

        LoginActivity login = logout(main);
        type(login, R.id.activity_login_editText_login, "frank");
        // Logging in with the token as the password opens the save screen for the shared key.
        type(login, R.id.activity_login_editText_password, token);
        click(login, R.id.activity_login_button_login);
        SaveSharedKeyActivity save = next(SaveSharedKeyActivity.class);
        // The suggested file name is the user name followed by Prvt.asc.
        assertEquals("frankPrvt.asc", ((EditText) save.findViewById(R.id.edit_file_name)).getText().toString());
        click(save, R.id.button_pick_folder);
        File folder = new File(app.getExternalFilesDir(null), "received");
        pickFile(save, folder);
        click(save, R.id.button_save);
        assertTrue(save.isFinishing());
        // Both sides are trimmed, so only surrounding whitespace may differ from the server's key.
        assertEquals(server.state.user("frank").privateKey.trim(),
                new String(Files.readAllBytes(new File(folder, "frankPrvt.asc").toPath()), StandardCharsets.UTF_8).trim());
    }

    /** frank has a new alias without a key; his CSE login opens the screen for it over the main screen. */
    private NewAliasesActivity loginWithNewAlias() throws IOException {
        // ID 699 is the alias the upload test looks up later. No public key is set on it here.
        State.Alias alias = new State.Alias();
        alias.id = 699;
        alias.name = "frank.new@local";
        server.state.user("frank").aliases.add(alias);
        LoginActivity login = openLogin();
        // The confirm screen finishes once the server's challenges are decrypted, and its result
        // is passed back to the login screen.
        CseConfirmActivity confirm = confirmCse(login, "frank", "frank123");
        waitFor("the challenges to be decrypted", confirm::isFinishing);
        returnResult(login, confirm);
        // The new-aliases intent is taken and checked here before MainActivity is taken. The
        // screen is then started from that intent, and main is set as a side effect.
        waitFor("the new aliases", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent newAliases = shadowOf(app).getNextStartedActivity();
        assertEquals(NewAliasesActivity.class.getName(), newAliases.getComponent().getClassName());
        main = next(MainActivity.class);
        return start(NewAliasesActivity.class, newAliases);
    }

    /** The user opens the INBOX and its first message: the subject the message screen shows. */
    private String readFirstSubject() {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer row 1 opens the mailbox folders.
        drawer.performItemClick(row(drawer, 1), 1, 1);
        waitFor("the mailbox", () -> shown(main) instanceof MailboxFoldersFragment);
        settle();
        ExpandableListView folders = shown(main).getView().findViewById(android.R.id.list);
        int inbox = 0;
        // Finds the INBOX group's index by walking the groups in order.
        while (!"INBOX".equals(((MailboxFolder) folders.getExpandableListAdapter().getGroup(inbox)).getName())) {
            inbox++;
        }
        // the list's first row is its progress header
        folders.performItemClick(null, inbox + 1, inbox);
        waitFor("the inbox", () -> shown(main) instanceof MessagesListFragment);
        ListView messages = shown(main).getView().findViewById(android.R.id.list);
        // More than one row means the header plus at least one message, so row 1 is the first
        // message.
        waitFor("the message", () -> messages.getAdapter().getCount() > 1);
        settle();
        messages.performItemClick(row(messages, 1), 1, 1);
        ViewMessageActivity view = next(ViewMessageActivity.class);
        // The title may first be null or the armoured ciphertext. The wait ends once it shows
        // decrypted text.
        waitFor("the subject", () -> view.getActionBar().getTitle() != null
                && !view.getActionBar().getTitle().toString().startsWith("-----BEGIN PGP"));
        return view.getActionBar().getTitle().toString();
    }

    /** Opens the Settings section from the drawer and taps one of its items. */
    private <T extends Activity> T openSetting(int item, Class<T> screen) {
        openSetting(item);
        return next(screen);
    }

    private void openSetting(int item) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // settle lets pending work finish before drawer row 4, the Settings entry, is built and
        // clicked.
        settle();
        // The row view is built straight from the adapter, so the drawer need not be laid out.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        waitFor("the settings", () -> shown(main) instanceof SettingsFragment);
        settle();
        ListView settings = ((SettingsFragment) shown(main)).getListView();
        // Items are addressed only by position. The tests use 0 for signatures, 1 for aliases, 2
        // for mail settings, 3 for key sharing and 4 for the key password.
        settings.performItemClick(row(settings, item), item, item);
    }
}
