/*
 * Drives the app as alice through Robolectric against a stub server, covering contact groups,
 * contacts and the keys stored with a contact. Every test starts at openGroups, which logs in and
 * keeps the MainActivity in main; openFriends builds on it by opening the second group, and
 * openContact opens one row of that list into a ContactActivity. After each tap or menu click the
 * test waits for a list count, a screen change or a server-side change before asserting. Results
 * are checked both in the list adapters and in server.state, the stub server's stored data.
 */
package com.jaldevan.secure.email.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;


import com.elralin.pgp.CompressionAlgorithm;
import com.elralin.pgp.CypherAlgorithm;
import com.elralin.pgp.HashAlgorithm;
import com.elralin.pgp.KeyAlgorithm;
import com.elralin.pgp.PGPKeyPair;
import com.jaldevan.secure.email.AppHost;
import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Contact;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Group;
import com.jaldevan.secure.email.ui.activities.ComposeMessageActivity;
import com.jaldevan.secure.email.ui.activities.ContactActivity;
import com.jaldevan.secure.email.ui.activities.MainActivity;
import com.jaldevan.secure.email.ui.fragments.ContactsFragment;
import com.jaldevan.secure.email.ui.fragments.GroupsFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** J30–J33: contact groups, contacts and their keys. */
public class ContactJobsTest extends AppHost {

    /**
     * Set only by openGroups at login, and used by the tests and helpers that click options menu
     * items or read the shown fragment, so openGroups or openFriends must run before anything
     * touches it.
     */
    private MainActivity main;

    @Test
    public void groupsAreCreatedRenamedAndDeleted() {
        ListView groups = openGroups();
        // Alice starts with three groups, so a newly created group is expected as the fourth row,
        // index 3.
        waitFor("the groups", () -> groups.getAdapter().getCount() == 3);

        shadowOf(main).clickMenuItem(R.id.menu_groups_create);
        Dialog input = latestDialog();
        type(input, R.id.dialog_input_edit, "Family");
        click(input, R.id.dialog_input_ok);
        waitFor("the new group", () -> groups.getAdapter().getCount() == 4);
        assertEquals("Family", ((Group) groups.getAdapter().getItem(3)).getName());
        settle();

        // A long press starts the contextual mode; its edit item reopens the input dialog filled
        // with the current name.
        longPress(groups, 3);
        clickActionItem(shown(main), R.id.menu_groups_edit);
        input = latestDialog();
        assertEquals("Family", ((TextView) input.findViewById(R.id.dialog_input_edit)).getText().toString());
        type(input, R.id.dialog_input_edit, "Relatives");
        click(input, R.id.dialog_input_ok);
        waitFor("the new name", () -> "Relatives".equals(((Group) groups.getAdapter().getItem(3)).getName()));
        settle();

        longPress(groups, 3);
        clickActionItem(shown(main), R.id.menu_groups_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Besides the list count, the server side is checked: alice has two stored groups after
        // the deletion.
        waitFor("the deletion", () -> groups.getAdapter().getCount() == 3);
        assertEquals(2, server.state.user("alice").groups.size());
    }

    @Test
    public void groupContactsAreSearchedAndMailedTo() {
        ListView contacts = openFriends();
        // The Friends group holds two contacts, and Frank is at row 1 before any filter.
        assertEquals(2, contacts.getAdapter().getCount());
        // Frank is checked, then the search moves him up to the first row
        longPress(contacts, 1);

        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menu_contacts_search).getActionView();
        // With submit false the query filters as typed; "fra" leaves only Frank, so the list
        // shrinks to one row.
        search.setQuery("fra", false);
        waitFor("the search", () -> contacts.getAdapter().getCount() == 1);
        assertEquals("Frank Fischer", ((Contact) contacts.getAdapter().getItem(0)).getName());

        // The contextual new-email item starts ComposeMessageActivity with the checked contacts in
        // its intent.
        clickActionItem(shown(main), R.id.menu_contacts_contextual_new_email);
        ComposeMessageActivity compose = next(ComposeMessageActivity.class);
        // The -1 default makes a missing mode extra fail the check instead of matching by chance.
        assertEquals(4, compose.getIntent().getIntExtra("mode", -1));
        List<?> to = (List<?>) compose.getIntent().getSerializableExtra("EXTRA_CONTACTS");
        assertEquals("frank@local", ((Contact) to.get(0)).getEmail1());
        // The To field shows the compose_to string formatted with a count of one recipient.
        assertEquals(compose.getString(R.string.compose_to, 1), ((TextView) compose.findViewById(R.id.compose_to)).getText().toString());
    }

    @Test
    public void contactIsCreatedViewedEditedAndDeleted() {
        ListView contacts = openFriends();
        shadowOf(main).clickMenuItem(R.id.menu_contacts_add);
        ContactActivity contact = next(ContactActivity.class);
        // Saving an empty form must be refused with a toast while the activity stays open.
        shadowOf(contact).clickMenuItem(R.id.menu_activity_contact_save);
        // String.valueOf keeps the wait from failing while no toast text exists yet, and trim
        // ignores surrounding whitespace.
        waitFor("the refusal", () -> "Missing name".equals(String.valueOf(ShadowToast.getTextOfLatestToast()).trim()));
        assertFalse(contact.isFinishing());

        type(contact, R.id.activity_contact_name, "Gina Green");
        type(contact, R.id.activity_contact_email1, "gina@example.org");
        ((Spinner) contact.findViewById(R.id.activity_contact_groups)).setSelection(1);
        // Picking spinner position 1 assigns a group before saving; a successful save finishes the
        // activity.
        shadowOf(contact).clickMenuItem(R.id.menu_activity_contact_save);
        waitFor("the new contact", contact::isFinishing);
        back(main);
        // The new contact is appended after the two existing ones, at index 2.
        waitFor("the list", () -> contacts.getAdapter().getCount() == 3);
        assertEquals("Gina Green", ((Contact) contacts.getAdapter().getItem(2)).getName());

        contact = openContact(contacts, 2);
        // An opened contact starts read-only; the edit menu item is needed before fields can be
        // typed into.
        assertFalse(contact.findViewById(R.id.activity_contact_name).isEnabled());
        shadowOf(contact).clickMenuItem(R.id.menu_activity_contact_edit);
        type(contact, R.id.activity_contact_phone1, "+15550107");
        shadowOf(contact).clickMenuItem(R.id.menu_activity_contact_save);
        waitFor("the change", contact::isFinishing);
        // gina() reads the stub server directly, so the phone number is checked where it was
        // stored, not only on screen.
        assertEquals("+15550107", gina().phone1);
        back(main);

        contact = openContact(contacts, 2);
        shadowOf(contact).clickMenuItem(R.id.menu_activity_contact_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", contact::isFinishing);
        // After the deletion no stored contact is named Gina Green, so gina() returns null.
        assertNull(gina());
        back(main);
        waitFor("the list", () -> contacts.getAdapter().getCount() == 2);
    }

    @Test
    public void contactKeysAreShownAndSaved() throws Exception {
        ListView contacts = openFriends();
        ContactActivity contact = openContact(contacts, 1);
        // frank is the server's own record for contact 153, so the keys the app saves later appear
        // in it and can be awaited.
        State.Contact frank = server.state.user("alice").contact(153);
        assertEquals(frank.keys[0].fingerprint, ((TextView) contact.findViewById(R.id.fingerprint_1)).getText().toString());
        ((CheckBox) contact.findViewById(R.id.show_key_1)).setChecked(true);
        TextView key1 = contact.findViewById(R.id.activity_contact_key1);
        // Checking show_key_1 makes the key text visible; it must equal the stored key body apart
        // from surrounding whitespace.
        assertEquals(View.VISIBLE, key1.getVisibility());
        assertEquals(frank.keys[0].body.trim(), key1.getText().toString().trim());

        // Frank sends his key for his other address; Alice adds it as his second key
        File file = new File(app.getExternalFilesDir(null), "frankFischerPub.asc");
        // A new 1024-bit RSA key pair with a user id for Frank's other address is generated, and
        // its public key is exported to a file under the app's external files dir so its text can
        // be typed into key2.
        PGPKeyPair.generateKeyPair(1024, "Frank Fischer <frank.fischer@local>", KeyAlgorithm.RSA, "pw",
                new CompressionAlgorithm[]{CompressionAlgorithm.ZIP}, new HashAlgorithm[]{HashAlgorithm.SHA256},
                new CypherAlgorithm[]{CypherAlgorithm.AES_256}, 0).exportPublicKey(file.getPath(), true);
        shadowOf(contact).clickMenuItem(R.id.menu_activity_contact_edit);
        ((CheckBox) contact.findViewById(R.id.show_key_2)).setChecked(true);
        type(contact, R.id.activity_contact_key2, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        shadowOf(contact).clickMenuItem(R.id.menu_activity_contact_save);
        // Saving fills the second key slot; its id comes out as the address from the key's user
        // id.
        waitFor("the keys", () -> frank.keys[1] != null);
        assertEquals("frank.fischer@local", frank.keys[1].id);
        waitFor("the screen to close", contact::isFinishing);
        back(main);
        contact = openContact(contacts, 1);
        // Reopening the contact shows the fingerprint the server holds for the new key.
        assertEquals(frank.keys[1].fingerprint, ((TextView) contact.findViewById(R.id.fingerprint_2)).getText().toString());
    }

    /** Alice opens the Contacts section: its list of groups. */
    private ListView openGroups() {
        // Taps drawer row 3, the Contacts section, and waits until GroupsFragment is the shown
        // fragment before returning its list.
        main = login("alice", "alice123");
        ListView drawer = main.findViewById(R.id.left_drawer);
        settle();
        drawer.performItemClick(row(drawer, 3), 3, 3);
        waitFor("the groups", () -> shown(main) instanceof GroupsFragment);
        settle();
        return ((GroupsFragment) shown(main)).getListView();
    }

    /** Alice taps her group Friends: its contacts. */
    private ListView openFriends() {
        ListView groups = openGroups();
        waitFor("the groups", () -> groups.getAdapter().getCount() == 3);
        // Row 1 of the groups list is Friends, whose two contacts are awaited before returning.
        groups.performItemClick(row(groups, 1), 1, 1);
        waitFor("the contacts", () -> shown(main) instanceof ContactsFragment);
        ListView contacts = ((ContactsFragment) shown(main)).getListView();
        waitFor("the contacts", () -> contacts.getAdapter().getCount() == 2);
        settle();
        return contacts;
    }

    /**
     * Taps the contact row at position and returns the ContactActivity that the tap starts.
     */
    private ContactActivity openContact(ListView contacts, int position) {
        settle();
        contacts.performItemClick(row(contacts, position), position, position);
        return next(ContactActivity.class);
    }

    /**
     * Linear search of alice's stored contacts by exact name; returns null when none matches, as
     * after the deletion.
     */
    private State.Contact gina() {
        for (State.Contact c : server.state.user("alice").contacts) {
            if (c.name.equals("Gina Green")) {
                return c;
            }
        }
        return null;
    }
}
