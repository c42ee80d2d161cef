/*
 * Robolectric tests that drive the mailbox screens against the stub server in server.state and
 * check both sides after each action. A typical test logs in with login or loginCse, opens a
 * folder, long-presses a row or clicks a menu item, answers the dialog or chooser activity that
 * appears, and waits for the list adapter to change. It then asserts on the client cache
 * (CacheManager) and on the stub server's State. The private helpers at the end wrap these
 * repeated gestures, and most tests call settle() before a menu click or long press. All
 * assertions depend on the seeded data: six folders and an inbox 111 with messages 121, 122 and
 * 123.
 */
package com.jaldevan.secure.email.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;


import com.jaldevan.secure.email.AppHost;
import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Contact;
import com.jaldevan.secure.email.confideskserverapi.models.contacts.Group;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessage;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessageData;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MessageAttachment;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.core.JaldevanDatabase;
import com.jaldevan.secure.email.encryption.EncryptionManager;
import com.jaldevan.secure.email.encryption.Encryptor;
import com.jaldevan.secure.email.ui.activities.ChooseContactActivity;
import com.jaldevan.secure.email.ui.activities.ComposeMessageActivity;
import com.jaldevan.secure.email.ui.activities.ExpandableMailboxChooseActivity;
import com.jaldevan.secure.email.ui.activities.LoginActivity;
import com.jaldevan.secure.email.ui.activities.MainActivity;
import com.jaldevan.secure.email.ui.activities.ViewMessageActivity;
import com.jaldevan.secure.email.ui.fragments.ContactsFragment;
import com.jaldevan.secure.email.ui.fragments.GroupsFragment;
import com.jaldevan.secure.email.ui.fragments.MailboxFoldersFragment;
import com.jaldevan.secure.email.ui.fragments.MessagesListFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.State;

/** J11–J22: the mailbox. */
public class MailJobsTest extends AppHost {

    /** J11. */
    @Test
    public void foldersAreListedAndTheMailCheckKeepsTheNewestMailForOfflineUse() throws Exception {
        // login ends on the main screen, and folderList asserts that its shown fragment is the
        // folders list.
        MainActivity main = login("alice", "alice123");
        ExpandableListView list = folderList(main);
        // The six groups are the six seeded folders; asserting the names before they arrive would
        // read an empty adapter.
        waitFor("the folders", () -> list.getExpandableListAdapter().getGroupCount() == 6);
        assertEquals(List.of("Inbox", "Sent", "Drafts", "Junk", "Trash", "Important"), groupNames(list));
        View inboxRow = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        // The seeded inbox holds three messages, two unread, so the row shows "2" in red beside
        // the total "/3".
        assertEquals("2", ((TextView) inboxRow.findViewById(R.id.mailbox_folder_list_item_unread)).getText().toString());
        assertEquals(Color.RED, ((TextView) inboxRow.findViewById(R.id.mailbox_folder_list_item_unread)).getCurrentTextColor());
        assertEquals("/3", ((TextView) inboxRow.findViewById(R.id.mailbox_folder_list_item_total)).getText().toString());
        JaldevanDatabase database = CacheManager.getInstance().getDatabase();
        MailboxFolder inbox = CacheManager.getInstance().getMailbox().getById("111");
        // The mail check runs in the background, so the test polls until all three inbox bodies
        // have been saved to the database.
        waitFor("the bodies to be stored", () -> database.getDownloadedMessageIDs(inbox.getMessages()).size() == 3);
        MailboxMessageData stored = database.loadMailMessageData("121");
        assertEquals("<p>Hi Alice, lunch on Friday at noon?</p>", stored.getBody().getHtml());
        assertEquals("Hi Alice, lunch on Friday at noon?", stored.getBody().getPlain());
        database.addMailMessageData(stored); // saved again, as when it is opened while the check fetches it
        // Saving the same data a second time must still leave the single recipient, not two copies
        // of it.
        assertEquals(1, database.loadMailMessageData("121").getRecipients().size());
    }

    /** J12, J13, J14. */
    @Test
    public void foldersAreCreatedRenamedAndDeleted() {
        MainActivity main = login("alice", "alice123");
        ExpandableListView list = folderList(main);
        waitFor("the folders", () -> list.getExpandableListAdapter().getGroupCount() == 6);
        // settle() runs before the menu click so the options menu is ready.
        settle();
        shadowOf(main).clickMenuItem(R.id.mailbox_action_new_folder);
        Dialog input = latestDialog();
        type(input, R.id.dialog_input_edit, "Projects");
        click(input, R.id.dialog_input_ok);
        waitFor("the new folder", () -> groupNames(list).contains("Projects"));

        // The new folder follows the six seeded ones, so it is group 6; long-pressing it starts
        // the fragment's action mode, which is read from its private "actionMode" field.
        longPressGroup(list, 6);
        ActionMode mode = ReflectionHelpers.getField(shown(main), "actionMode");
        mode.getMenu().performIdentifierAction(R.id.mailbox_context_menu_folders_edit, 0);
        type(latestDialog(), R.id.dialog_input_edit, "Plans");
        click(latestDialog(), R.id.dialog_input_ok);
        waitFor("the new name", () -> groupNames(list).contains("Plans"));
        // The server's folder at index 6 is the one just made, now under its new name.
        assertEquals("Plans", server.state.user("alice").folders.get(6).name);

        // The same action mode is reused for delete, which asks for confirmation before the
        // positive button removes the folder.
        mode.getMenu().performIdentifierAction(R.id.mailbox_context_menu_folders_delete, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The group count falling back from 7 to 6 shows the folder is gone; the cache and the
        // server are then checked to agree.
        waitFor("the folder to go", () -> list.getExpandableListAdapter().getGroupCount() == 6);
        assertEquals(6, CacheManager.getInstance().getMailbox().size());
        assertEquals(6, server.state.user("alice").folders.size());
    }

    /** J15. */
    @Test
    public void aFoldersMessagesAreListedNewestFirstAndPaged() {
        // Twenty-two extra inbox mails with timestamps 1734000001 to 1734000022, so "Note 22" is
        // the newest of all.
        State.User alice = server.state.user("alice");
        for (int i = 1; i <= 22; i++) {
            alice.messages.add(mail(String.valueOf(5000 + i), "111", "Bob Brown <bob@local>", "Note " + i, "<p>Note " + i + "</p>", 1734000000L + i));
        }
        ListView messages = openFolder(login("alice", "alice123"), "111");
        // Row 0 of the list is a header, so 21 rows means a first page of 20 messages.
        waitFor("the first page", () -> messages.getAdapter().getCount() == 21);
        // Position 1 is the first message, which must be the newest: Note 22.
        assertEquals("Note 22", row(messages, 1, R.id.mailbox_message_subject));
        assertEquals("Bob Brown <bob@local>", row(messages, 1, R.id.mailbox_message_from));
        // Selecting the last loaded row, 20, asks for the next page: header plus 22 added plus 3
        // seeded gives 26.
        messages.setSelection(20);
        waitFor("the next page", () -> messages.getAdapter().getCount() == 26);
        // The last row, 25, is the oldest mail, the seeded Welcome message.
        assertEquals("Welcome to Jaldevan Secure Email", row(messages, 25, R.id.mailbox_message_subject));
    }

    /** J16. */
    @Test
    public void messagesAreMarkedReadUnreadAndImportant() {
        MainActivity main = login("alice", "alice123");
        ListView messages = openFolder(main, "111");
        State.User alice = server.state.user("alice");
        // Newest first, the inbox rows are 123 at position 1, 121 at position 2 and 122 at
        // position 3, which the server-side assertions below bear out.
        onMessage(main, messages, 2, R.id.mailbox_context_menu_messages_mark_read);
        waitFor("the message to be read", () -> message(messages, 2).isRead());
        assertTrue(alice.message("121").read);
        // After an action runs, the selection mode has ended and the field is null again.
        assertNull(ReflectionHelpers.getField(shown(main), "actionMode"));
        onMessage(main, messages, 2, R.id.mailbox_context_menu_messages_mark_not_read);
        waitFor("the message to be unread", () -> !message(messages, 2).isRead());
        assertFalse(alice.message("121").read);
        onMessage(main, messages, 3, R.id.mailbox_context_menu_messages_mark_important);
        waitFor("the message to be important", () -> message(messages, 3).isImportant());
        onMessage(main, messages, 1, R.id.mailbox_context_menu_messages_mark_not_important);
        waitFor("the message not to be important", () -> !message(messages, 1).isImportant());
        // Marking 122 important and 123 not important is checked on the server, not only in the
        // list.
        assertTrue(alice.message("122").important);
        assertFalse(alice.message("123").important);
    }

    /** J17. */
    @Test
    public void messagesAreMovedAndCopiedToAnotherFolder() {
        MainActivity main = login("alice", "alice123");
        ListView messages = openFolder(main, "111");
        // Move opens a folder chooser activity; chooseFolder picks 114 and hands its result back
        // to the main screen.
        onMessage(main, messages, 3, R.id.mailbox_context_menu_messages_move);
        chooseFolder(main, "114");
        // Header plus the two remaining messages makes 3 rows once 122 has left.
        waitFor("the message to leave", () -> messages.getAdapter().getCount() == 3);
        assertNull(CacheManager.getInstance().getMailbox().getById("111").getMessages().getById("122"));
        assertEquals("114", server.state.user("alice").message("122").folderId);

        // Position 1 is still 123, because the move removed only the row after it.
        onMessage(main, messages, 1, R.id.mailbox_context_menu_messages_copy);
        chooseFolder(main, "114");
        waitFor("the copy", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The messages were copied"));
        State.User alice = server.state.user("alice");
        // Folder 114 now holds 122, moved in, plus the copy of 123, while 123 itself stays in 111.
        assertEquals(2, alice.messagesIn(alice.folder("114")).size());
        assertEquals("111", alice.message("123").folderId);
    }

    /** J18. */
    @Test
    public void messagesAreCopiedFromAnExternalMailbox() {
        State.User alice = server.state.user("alice");
        // An extra folder flagged external with one message, added before login so the first mail
        // check sees it.
        State.MailFolder external = new State.MailFolder();
        external.id = "119";
        external.name = "Elsewhere";
        external.external = true;
        alice.folders.add(external);
        alice.messages.add(mail("5001", "119", "Dan Doe <dan@example.org>", "From afar", "<p>Hello from afar.</p>", 1733000000L));

        MainActivity main = login("alice", "alice123");
        ListView messages = openFolder(main, "119");
        // Header plus the single external message.
        waitFor("the message", () -> messages.getAdapter().getCount() == 2);
        onMessage(main, messages, 1, R.id.mailbox_context_menu_messages_copy);
        chooseFolder(main, "111");
        waitFor("the copy", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The messages were copied"));
        // The inbox grows from three seeded messages to four with the copy.
        assertEquals(4, alice.messagesIn(alice.folder("111")).size());
    }

    /** J19. */
    @Test
    public void messagesAreDeleted() {
        MainActivity main = login("alice", "alice123");
        ListView messages = openFolder(main, "111");
        settle();
        longPress(messages, 0); // the header row is no message
        // Long-pressing the header starts no selection mode.
        assertNull(ReflectionHelpers.getField(shown(main), "actionMode"));
        // Position 2 is 121; once deletion is confirmed, the server keeps the message but moves it
        // to folder 115.
        onMessage(main, messages, 2, R.id.mailbox_context_menu_messages_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the message to go", () -> messages.getAdapter().getCount() == 3);
        assertNull(CacheManager.getInstance().getMailbox().getById("111").getMessages().getById("121"));
        assertEquals("115", server.state.user("alice").message("121").folderId);

        // The Welcome mail is checked; a new mail comes in while the user is away, above it in the list
        longPress(messages, 2);
        State.User alice = server.state.user("alice");
        // Timestamp 1734000000 is newer than the seeded mails, so the new mail takes position 1
        // and pushes the others down; it is added under the server.state lock because the server
        // runs alongside the test.
        State.Message m = mail("5001", "111", "Bob Brown <bob@local>", "Tickets", "<p>I have two tickets.</p>", 1734000000L);
        synchronized (server.state) {
            alice.messages.add(m);
        }
        // Putting another activity in front of the main screen and finishing it, then coming back,
        // makes the list reload with the new mail.
        start(Activity.class, null).finish();
        back(main);
        waitFor("the new mail", () -> messages.getAdapter().getCount() == 4);
        // The rows are now 5001, 123 and 122, so position 2 holds 123; the asserts show the
        // checked message 122 was deleted, not the row at the old position.
        clickActionItem(shown(main), R.id.mailbox_context_menu_messages_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the message to go", () -> messages.getAdapter().getCount() == 3);
        assertEquals("115", alice.message("122").folderId);
        assertEquals("111", alice.message("123").folderId);
    }

    /** J20. */
    @Test
    public void aMessageIsShownWithItsRecipientsAndOpensItsAttachment() throws Exception {
        MainActivity main = login("alice", "alice123");
        // Position 1 of the inbox is 123, Carol's quarterly report with one attachment.
        ViewMessageActivity viewer = openMessage(openFolder(main, "111"), 1);
        assertEquals("Carol Clark <carol@local>", text(viewer, R.id.view_message_from));
        assertEquals("alice@local", text(viewer, R.id.view_message_to));
        assertTrue(body(viewer).contains("The report is attached."));
        // Opening the attachment downloads it; playDownload returns the saved file, and the viewer
        // is given a content: URI for it.
        click(viewer, R.id.view_message_attachments);
        File file = playDownload();
        assertEquals("content", viewedUri().getScheme());
        assertEquals("Q4 report: all green.\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A failed decryption would show this toast.
        assertNotEquals(app.getString(R.string.toast_can_not_decrypt_file), ShadowToast.getTextOfLatestToast());
    }

    /** J20, a CSE user. */
    @Test
    public void aCseUsersMessageIsShownDecrypted() throws Exception {
        // loginCse logs in a CSE user; 611 is that user's inbox.
        MainActivity frank = loginCse("frank", "frank123");
        ViewMessageActivity secret = openMessage(openFolder(frank, "611"), 1);
        // The title is set only once the subject is decrypted, so the test waits for it instead of
        // reading it at once.
        waitFor("the subject", () -> "Secret plans".equals(secret.getActionBar().getTitle()));
        assertTrue(body(secret).contains("Frank, here are the secret plans."));
    }

    /** J20, a CSE user's mail that is a MIME message: its text in its own charset, its other parts as attachments. */
    @Test
    public void aCseUsersMimeMessageIsShownWithItsTextAndAttachments() throws Exception {
        // Three parts: a quoted-printable text in ISO-8859-1, an inline image without a file name,
        // and an attached message/rfc822 with a file name.
        String mime = "Content-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
                + "--b\r\nContent-Type: text/plain; charset=ISO-8859-1\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
                + "Gr=FC=DFe aus K=F6ln\r\n"
                + "--b\r\nContent-Type: image/png\r\nContent-Disposition: inline\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + "iVBORw0KGgo=\r\n"
                + "--b\r\nContent-Type: message/rfc822\r\nContent-Disposition: attachment; filename=\"note.eml\"\r\n\r\n"
                + "Subject: Note\r\n\r\nSee you there.\r\n"
                + "--b--\r\n";
        // Encrypted to frank's public key, and stamped with the current time so it is the newest
        // and lands at position 1.
        server.state.user("frank").messages.add(mail("629", "611", "Alice Adams <alice@local>", "Photos",
                new Encryptor().encryptString(mime, "message", server.state.user("frank").publicKey), System.currentTimeMillis() / 1000));

        MainActivity frank = loginCse("frank", "frank123");
        ViewMessageActivity viewer = openMessage(openFolder(frank, "611"), 1);
        // The umlauts and ß only come out right if the text part is decoded with its declared
        // charset.
        assertTrue(body(viewer).contains("Grüße aus Köln"));
        // The viewer's intent carries the decrypted message data; the text part is not listed
        // among its attachments.
        List<MessageAttachment> parts = ((MailboxMessageData) viewer.getIntent().getSerializableExtra("MESSAGE_DATA")).getAttachments();
        // The inline image, which has no file name, is named "attachment"; the rfc822 part keeps
        // "note.eml".
        assertEquals("attachment", parts.get(0).getName());
        assertEquals("note.eml", parts.get(1).getName());
    }

    /** J21, invitation (mode 5). */
    @Test
    public void anInvitationFromTheDrawerArrivesInTheRecipientsInbox() {
        MainActivity main = login("alice", "alice123");
        settle();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer item 5 opens the composer prefilled with the invitation subject and body.
        drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
        ComposeMessageActivity compose = next(ComposeMessageActivity.class);
        assertEquals(app.getString(R.string.invite_subject), text(compose, R.id.compose_subject));
        assertEquals(app.getString(R.string.invite_body), text(compose, R.id.compose_body));
        addRecipient(compose, R.id.compose_to_add, "bob@local");
        // The To label counts the accepted recipients.
        assertEquals("To (1)", text(compose, R.id.compose_to));
        send(compose);
        assertEquals(app.getString(R.string.invite_subject), newest(server.state.user("bob"), "INBOX").subject);
    }

    /** J21, new mail (mode 0) and draft (mode 3). */
    @Test
    public void aNewMailIsSavedAsADraftReopenedAndSent() {
        MainActivity main = login("alice", "alice123");
        settle();
        shadowOf(main).clickMenuItem(R.id.mailbox_action_new_email);
        ComposeMessageActivity compose = next(ComposeMessageActivity.class);
        View subject = compose.findViewById(R.id.compose_subject);
        // The first draw lets the subject field make room for its label; the padding is measured
        // after it.
        subject.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        int padding = subject.getPaddingLeft();
        subject.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(padding, subject.getPaddingLeft()); // the label's room is made once
        addRecipient(compose, R.id.compose_to_add, "bob@local");
        type(compose, R.id.compose_subject, "Tickets");
        type(compose, R.id.compose_body, "I have two tickets.");
        shadowOf(compose).clickMenuItem(R.id.compose_action_save_draft);
        // Saving the draft finishes the composer once the server has stored it.
        waitFor("the draft", compose::isFinishing);
        State.User alice = server.state.user("alice");
        assertEquals("Tickets", newest(alice, "DRAFTS").subject);

        back(main);
        // 113 is the Drafts folder; position 1 is the draft just saved.
        ListView drafts = openFolder(main, "113");
        drafts.performItemClick(null, 1, 1);
        ComposeMessageActivity draft = next(ComposeMessageActivity.class);
        // The draft opens in mode 3.
        assertEquals(3, draft.getIntent().getIntExtra("mode", -1));
        assertEquals("Tickets", text(draft, R.id.compose_subject));
        assertTrue(text(draft, R.id.compose_body).contains("I have two tickets."));
        // The stored recipient is checked again in the background before it counts in the To
        // label.
        waitFor("the recipient to be checked", () -> "To (1)".equals(text(draft, R.id.compose_to)));
        send(draft);
        // Sending the draft also takes it out of DRAFTS.
        assertTrue(alice.messagesIn(alice.folder("DRAFTS")).isEmpty());
        assertTrue(newest(server.state.user("bob"), "INBOX").body.contains("I have two tickets."));
    }

    /** J21, reply (mode 1) and forward (mode 2). */
    @Test
    public void aMessageIsAnsweredAndForwardedFromTheViewer() {
        MainActivity main = login("alice", "alice123");
        ListView inbox = openFolder(main, "111");
        // Position 2 is 121, "Lunch on Friday?", so the reply is addressed to its sender, bob,
        // with one recipient already filled in.
        ViewMessageActivity viewer = openMessage(inbox, 2);
        settle();
        shadowOf(viewer).clickMenuItem(R.id.view_message_reply);
        ComposeMessageActivity reply = next(ComposeMessageActivity.class);
        assertEquals(1, reply.getIntent().getIntExtra("mode", -1));
        assertEquals("Re: Lunch on Friday?", text(reply, R.id.compose_subject));
        assertEquals("To (1)", text(reply, R.id.compose_to));
        send(reply);
        State.User bob = server.state.user("bob");
        assertEquals("Re: Lunch on Friday?", newest(bob, "INBOX").subject);
        // The reply body quotes the original text.
        assertTrue(newest(bob, "INBOX").body.contains("Hi Alice, lunch on Friday at noon?"));

        back(main);
        // Position 1 is the quarterly report; the forward carries its attachment, report.txt,
        // along with it.
        viewer = openMessage(inbox, 1);
        settle();
        shadowOf(viewer).clickMenuItem(R.id.view_message_forward);
        ComposeMessageActivity forward = next(ComposeMessageActivity.class);
        assertEquals("Fwd: Quarterly report", text(forward, R.id.compose_subject));
        assertEquals("Attachments (1)", text(forward, R.id.compose_attachments));
        addRecipient(forward, R.id.compose_to_add, "bob@local");
        send(forward);
        assertEquals("Fwd: Quarterly report", newest(bob, "INBOX").subject);
        assertEquals("report.txt", newest(bob, "INBOX").attachments.get(0).name);
    }

    /** J21, to contacts (mode 4). */
    @Test
    public void mailIsWrittenToContactsChosenInTheAddressBook() {
        MainActivity main = login("alice", "alice123");
        settle();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer item 3 shows the groups list, three groups, with Friends at position 1.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        waitFor("the groups", () -> shown(main) instanceof GroupsFragment && ((GroupsFragment) shown(main)).getListAdapter().getCount() == 3);
        settle();
        ListView groups = ((GroupsFragment) shown(main)).getListView();
        assertEquals("Friends", ((Group) groups.getItemAtPosition(1)).getName());
        groups.performItemClick(null, 1, 1);
        waitFor("the friends", () -> shown(main) instanceof ContactsFragment && shown(main).getView() != null
                && ((ContactsFragment) shown(main)).getListAdapter().getCount() == 2);
        settle();
        ListView contacts = ((ContactsFragment) shown(main)).getListView();
        assertEquals("Bob Brown", ((Contact) contacts.getItemAtPosition(0)).getName());
        // The listener is called directly with a null view; Bob at position 0 is selected and the
        // new-mail action addresses him.
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, null, 0, 0);
        clickActionItem(shown(main), R.id.menu_contacts_contextual_new_email);
        ComposeMessageActivity compose = next(ComposeMessageActivity.class);
        assertEquals("To (1)", text(compose, R.id.compose_to));
        type(compose, R.id.compose_subject, "Garden party");
        send(compose);
        assertEquals("Garden party", newest(server.state.user("bob"), "INBOX").subject);
    }

    /** J21, a CSE user (59, 60). */
    @Test
    public void aCseUsersDraftAndMailAreEncrypted() throws Exception {
        MainActivity main = loginCse("frank", "frank123");
        settle();
        shadowOf(main).clickMenuItem(R.id.mailbox_action_new_email);
        ComposeMessageActivity compose = next(ComposeMessageActivity.class);
        // The CSE user mails himself in To and alice in CC.
        addRecipient(compose, R.id.compose_to_add, "frank@local");
        addRecipient(compose, R.id.compose_cc_add, "alice@local");
        type(compose, R.id.compose_subject, "Plans");
        type(compose, R.id.compose_body, "Meet at nine.");
        shadowOf(compose).clickMenuItem(R.id.compose_action_save_draft);
        waitFor("the draft", compose::isFinishing);
        State.User frank = server.state.user("frank");
        // The stored draft subject must be a PGP armored message, and it decrypts to the typed
        // text.
        assertEquals("Plans", decrypt(newest(frank, "DRAFTS").subject));

        back(main);
        openFolder(main, "613").performItemClick(null, 1, 1);
        ComposeMessageActivity draft = next(ComposeMessageActivity.class);
        // The reopened draft is decrypted in the background, so the subject is awaited.
        waitFor("the subject", () -> "Plans".equals(text(draft, R.id.compose_subject)));
        assertTrue(text(draft, R.id.compose_body).contains("Meet at nine."));
        send(draft);
        // The sender's SENT copy and his own INBOX copy are stored encrypted, while alice's copy
        // below is plain text.
        assertEquals("Plans", decrypt(newest(frank, "SENT").subject));
        assertEquals("Plans", decrypt(newest(frank, "INBOX").subject));
        State.Message copy = newest(server.state.user("alice"), "INBOX");
        assertEquals("Plans", copy.subject);
        assertTrue(copy.body.contains("Meet at nine."));
    }

    /** J22. */
    @Test
    public void recipientsGetTheProtectionChosenAndABadAddressIsRefused() {
        State.User alice = server.state.user("alice");
        // Contact 153 gets a second address and a second key: the same key body, filed under the
        // new address with its own fingerprint, so the key spinner offers two entries.
        alice.contact(153).email2 = "frank@example.org";
        State.Key other = new State.Key(); // Frank's key for his other address
        other.body = alice.contact(153).keys[0].body;
        other.id = "frank@example.org";
        other.fingerprint = "0123456789ABCDEF0123456789ABCDEF01234567";
        alice.contact(153).keys[1] = other;
        MainActivity main = login("alice", "alice123");
        settle();
        shadowOf(main).clickMenuItem(R.id.mailbox_action_new_email);
        ComposeMessageActivity compose = next(ComposeMessageActivity.class);
        click(compose, R.id.compose_to_add);
        Dialog dialog = latestDialog();
        // A double @ keeps OK disabled.
        type(dialog, R.id.dialog_recipient_data_email, "dan@@example.org");
        assertFalse(dialog.findViewById(R.id.dialog_recipient_data_ok).isEnabled());
        type(dialog, R.id.dialog_recipient_data_email, "dan@example.org");
        checkExternal(dialog);
        // An external address starts with "unencrypted" chosen.
        assertTrue(((RadioButton) dialog.findViewById(R.id.dialog_recipient_data_unencrypted)).isChecked());
        click(dialog, R.id.dialog_recipient_data_ok);

        click(compose, R.id.compose_cc_add);
        dialog = latestDialog();
        type(dialog, R.id.dialog_recipient_data_email, "gina@example.org");
        checkExternal(dialog);
        // The passphrase option needs the passphrase typed into the shared pass-or-phone field.
        click(dialog, R.id.dialog_recipient_data_passphrase);
        type(dialog, R.id.dialog_recipient_data_pass_or_phone, "open sesame");
        click(dialog, R.id.dialog_recipient_data_ok);

        click(compose, R.id.compose_bcc_add);
        dialog = latestDialog();
        type(dialog, R.id.dialog_recipient_data_email, "hal@example.org");
        checkExternal(dialog);
        // The SMS option must be visible for a BCC external recipient; its phone number goes in
        // the same field.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_recipient_data_sms).getVisibility());
        click(dialog, R.id.dialog_recipient_data_sms);
        type(dialog, R.id.dialog_recipient_data_pass_or_phone, "+15550199");
        click(dialog, R.id.dialog_recipient_data_ok);

        click(compose, R.id.compose_cc_add);
        Dialog suggesting = latestDialog();
        // This address makes the dialog suggest another one; after button2 the recipient is stored
        // as carol@local with method 1, as the final asserts show.
        type(suggesting, R.id.dialog_recipient_data_email, "carol@example.com");
        click(suggesting, R.id.dialog_recipient_data_ok);
        waitFor("the suggestion", () -> suggesting.findViewById(R.id.email_suggestion_container).getVisibility() == View.VISIBLE);
        click(suggesting, android.R.id.button2);
        waitFor("the suggested address check", () -> !suggesting.isShowing());

        click(compose, R.id.compose_to_add);
        click(latestDialog(), R.id.dialog_recipient_data_add_from_contacts);
        ChooseContactActivity chooser = next(ChooseContactActivity.class);
        ExpandableListView contacts = chooser.findViewById(R.id.contacts_list);
        // The contact chooser lists four contacts, Frank Fischer third.
        waitFor("the contacts", () -> contacts.getExpandableListAdapter().getGroupCount() == 4);
        assertEquals("Frank Fischer", ((Contact) contacts.getExpandableListAdapter().getGroup(2)).getName());
        contacts.expandGroup(2);
        // Child 1 of Frank's group is picked; children sit at flat positions, so the packed
        // position is converted.
        int position = contacts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1));
        contacts.performItemClick(contacts, position, contacts.getItemIdAtPosition(position));
        returnResult(compose, chooser);
        Dialog keyDialog = latestDialog();
        assertEquals("frank@example.org", text(keyDialog, R.id.dialog_recipient_data_email));
        click(keyDialog, R.id.dialog_recipient_data_ok);
        waitFor("the suggestion", () -> keyDialog.findViewById(R.id.email_suggestion_container).getVisibility() == View.VISIBLE);
        assertTrue(text(keyDialog, R.id.dialog_recipient_data_email_suggestion).contains("frank@local"));
        click(keyDialog, android.R.id.button1);
        assertEquals(View.VISIBLE, keyDialog.findViewById(R.id.dialog_recipient_data_public_key).getVisibility());
        click(keyDialog, R.id.dialog_recipient_data_public_key);
        ((Spinner) keyDialog.findViewById(R.id.dialog_recipient_data_pk_spinner)).setSelection(1);
        // Idling the main looper delivers the spinner's selection before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        click(keyDialog, R.id.dialog_recipient_data_ok);
        // Dan and Frank are the two To recipients.
        assertEquals("To (2)", text(compose, R.id.compose_to));
        // opened again to edit, Frank shows the key chosen
        click(compose, R.id.compose_to);
        // Row 1 of the To list is Frank; tapping his address reopens his dialog for editing.
        row(latestDialog().findViewById(android.R.id.list), 1).findViewById(R.id.mail_recipient_list_item_email).performClick();
        Dialog edit = latestDialog();
        // The edit dialog must show the key chosen earlier, index 1, not the first one.
        assertEquals(1, ((Spinner) edit.findViewById(R.id.dialog_recipient_data_pk_spinner)).getSelectedItemPosition());
        click(edit, R.id.dialog_recipient_data_ok);

        send(compose);
        // The sent recipients are keyed by address; the methods follow from the choices above: 0
        // public key, 1 unencrypted, 2 passphrase, 3 SMS.
        Map<String, State.Recipient> sent = new HashMap<>();
        for (State.Recipient recipient : newest(alice, "SENT").recipients) {
            sent.put(recipient.email, recipient);
        }
        assertEquals(1, sent.get("dan@example.org").method);
        assertEquals(2, sent.get("gina@example.org").method);
        assertEquals("open sesame", sent.get("gina@example.org").passphrase);
        assertEquals(3, sent.get("hal@example.org").method);
        assertEquals("+15550199", sent.get("hal@example.org").phone);
        assertEquals("BCC", sent.get("hal@example.org").type);
        assertEquals(0, sent.get("frank@example.org").method);
        assertEquals(1, sent.get("carol@local").method);
    }

    /** J7 then J11, J15, J20 offline. */
    @Test
    public void offlineTheMailboxShowsTheCachedFoldersMessagesAndBodies() {
        MainActivity online = login("alice", "alice123");
        MailboxFolder cached = CacheManager.getInstance().getMailbox().getById("111");
        // Offline, only what the mail check stored can be shown, so the bodies are awaited before
        // logging out.
        waitFor("the bodies to be stored", () -> CacheManager.getInstance().getDatabase().getDownloadedMessageIDs(cached.getMessages()).size() == 3);
        LoginActivity login = logout(online);
        ((Switch) login.findViewById(R.id.activity_login_switch_offline)).setChecked(true);
        type(login, R.id.activity_login_editText_login, "alice");
        type(login, R.id.activity_login_editText_password, "alice123");
        click(login, R.id.activity_login_button_login);
        MainActivity main = next(MainActivity.class);
        assertTrue(CacheManager.getInstance().isOffline());
        ListView inbox = openFolder(main, "111");
        // The header plus the three cached messages, read straight from the cache without waiting.
        assertEquals(4, inbox.getAdapter().getCount());
        assertEquals("Lunch on Friday?", row(inbox, 2, R.id.mailbox_message_subject));
        ViewMessageActivity viewer = openMessage(inbox, 2);
        assertTrue(body(viewer).contains("Hi Alice, lunch on Friday at noon?"));
        // The body comes from the database saved during the online session.
        MailboxMessageData shown = (MailboxMessageData) viewer.getIntent().getSerializableExtra("MESSAGE_DATA");
        assertEquals("Hi Alice, lunch on Friday at noon?", shown.getBody().getPlain());
    }

    private static String decrypt(String armored) throws Exception {
        // The stored text must be PGP armored before it is decrypted.
        assertTrue(armored.startsWith("-----BEGIN PGP MESSAGE"));
        return EncryptionManager.getInstance().getDecryptor().decryptString(armored);
    }

    /** Presses OK on an address no local user has: the dialog offers the protections. */
    private void checkExternal(Dialog dialog) {
        click(dialog, R.id.dialog_recipient_data_ok);
        // The protection choices appear only after the address check has finished.
        waitFor("the address check", () -> dialog.findViewById(R.id.dialog_recipient_data_encryption_types).getVisibility() == View.VISIBLE);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void addRecipient(ComposeMessageActivity compose, int button, String email) {
        click(compose, button);
        Dialog dialog = latestDialog();
        type(dialog, R.id.dialog_recipient_data_email, email);
        click(dialog, R.id.dialog_recipient_data_ok);
        // The dialog closes only once the address is accepted, so this helper suits local
        // addresses; external ones go through checkExternal.
        waitFor("the address check", () -> !dialog.isShowing());
    }

    private void send(ComposeMessageActivity compose) {
        // settle() runs first so the composer's menu is ready, and the wait ends once the composer
        // finishes after sending.
        settle();
        shadowOf(compose).clickMenuItem(R.id.compose_action_send);
        waitFor("the mail to be sent", compose::isFinishing);
    }

    private static State.Message newest(State.User user, String folder) {
        List<State.Message> messages = user.messagesIn(user.folder(folder));
        // The last entry of messagesIn is taken as the newest; an empty folder makes get(-1) fail.
        return messages.get(messages.size() - 1);
    }

    private ViewMessageActivity openMessage(ListView list, int position) {
        // The click passes a null view; next returns the activity the click started.
        list.performItemClick(null, position, position);
        return next(ViewMessageActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String body(ViewMessageActivity viewer) {
        // Returns the HTML last loaded into the viewer's WebView through loadDataWithBaseURL.
        return shadowOf((WebView) viewer.findViewById(R.id.view_message_body)).getLastLoadDataWithBaseURL().data;
    }

    /** Long-presses a message and picks an action of the selection mode. */
    private void onMessage(MainActivity main, ListView list, int position, int action) {
        settle();
        // The listener is called directly with a null view, then the action is clicked in the
        // selection mode of the fragment on screen.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        clickActionItem(shown(main), action);
    }

    private static MailboxMessage message(ListView list, int position) {
        return (MailboxMessage) list.getItemAtPosition(position);
    }

    private void chooseFolder(MainActivity main, String folderId) {
        ExpandableMailboxChooseActivity chooser = next(ExpandableMailboxChooseActivity.class);
        // The chooser's list has the folders as groups; the chosen one is clicked and the result
        // is passed back to main.
        clickFolder(chooser.findViewById(android.R.id.list), folderId);
        returnResult(main, chooser);
    }

    private static void clickFolder(ExpandableListView list, String folderId) {
        // Every group whose folder id matches is clicked; if none matches, nothing is clicked and
        // the caller's wait times out.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if (((MailboxFolder) list.getExpandableListAdapter().getGroup(i)).getId().equals(folderId)) {
                // Groups are clicked by flat list position, which differs from the group index
                // once a group is expanded.
                int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
                list.performItemClick(list, position, list.getItemIdAtPosition(position));
            }
        }
        // Idling the main looper runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a folder from the folders screen, once the mail check is over. */
    private ListView openFolder(MainActivity main, String folderId) {
        ExpandableListView list = folderList(main);
        // At least six, because some tests add folders of their own before login.
        waitFor("the folders", () -> list.getExpandableListAdapter().getGroupCount() >= 6);
        settle();
        clickFolder(list, folderId);
        waitFor("the messages", () -> shown(main) instanceof MessagesListFragment && shown(main).getView() != null);
        ListView messages = ((MessagesListFragment) shown(main)).getListView();
        // More than one row means at least one message besides the header.
        waitFor("the messages", () -> messages.getAdapter().getCount() > 1);
        return messages;
    }

    private static String row(ListView list, int position, int id) {
        // Inflates a fresh row for the position with getView, so it reads the adapter's data, not
        // the row on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static ExpandableListView folderList(MainActivity main) {
        // Fails at once if another fragment is showing instead of the folders list.
        assertTrue(shown(main) instanceof MailboxFoldersFragment);
        return shown(main).getView().findViewById(android.R.id.list);
    }

    private static void longPressGroup(ExpandableListView list, int group) {
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // Calls the long-click listener directly at the group's flat position, then idles the
        // looper so the action mode starts.
        list.getOnItemLongClickListener().onItemLongClick(list, list, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> groupNames(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Names are read from freshly built group rows, so they show what the adapter renders.
            names.add(((TextView) adapter.getGroupView(i, false, null, list).findViewById(R.id.mailbox_folder_list_item_name)).getText().toString());
        }
        return names;
    }
}
