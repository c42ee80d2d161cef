/*
 * Drives the app in Robolectric against the stub server to check three inbound paths. The SMS test
 * logs in as a user whose login asks for a code, builds a raw GSM SMS-DELIVER PDU with
 * smsDeliverPdu and pack7, broadcasts it, and expects the code to appear in the dialog. The push
 * test puts a message on the server, delivers a push intent, runs the service it starts, and
 * checks the local cache. The chooser test reads back the result that the folder chooser sets.
 */
package com.jaldevan.secure.email.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jaldevan.secure.email.AppHost;
import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.ui.activities.LoginActivity;
import com.jaldevan.secure.email.ui.activities.MailboxFolderChooseActivity;
import com.jaldevan.secure.email.ui.activities.MainActivity;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import stubserver.State;

/** J51, J52, J56: the SMS and push receivers, and the mailbox folder chooser. */
public class ReceiverJobsTest extends AppHost {

    @Test
    public void smsCodeFillsTheVerificationDialog() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.activity_login_editText_login, "dave");
        type(login, R.id.activity_login_editText_password, "dave123");
        click(login, R.id.activity_login_button_login);
        // Login does not finish here. For this user the server asks for a code, so the test waits
        // for a dialog holding the code field and keeps that dialog for the later steps.
        waitFor("the SMS dialog", () -> latestDialog() != null && latestDialog().findViewById(R.id.edit_sms_code) != null);
        Dialog dialog = latestDialog();

        // The expected code is read from the stub server's state, and the SMS body wraps it in
        // ordinary text that the receiver must pick it out of.
        String code = server.state.user("dave").smsCode;
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The receiver reads raw PDUs from the pdus extra, one byte array per message part. One
        // part is enough for this short text.
        sms.putExtra("pdus", new Object[]{smsDeliverPdu("Jaldevan", "Your login code: " + code)});
        deliver(sms);
        waitFor("the code", () -> code.equals(((EditText) dialog.findViewById(R.id.edit_sms_code)).getText().toString()));
        // the code, as the server's replies, is broadcast to this app alone
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // The incoming SMS broadcast itself is skipped. Every other broadcast must name this
            // app's package, and its action is the assertion message, so a failure shows which
            // broadcast it was.
            if (!sms.getAction().equals(sent.getAction())) {
                assertEquals(sent.getAction(), app.getPackageName(), sent.getPackage());
            }
        }

        // Confirming the filled-in code must lead on to MainActivity.
        click(dialog, R.id.button_verification_confirm);
        next(MainActivity.class);
    }

    /** An SMS as the radio hands it on: a GSM SMS-DELIVER PDU from an alphanumeric sender, 7-bit text. */
    private static byte[] smsDeliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        byte[] address = pack7(sender);
        // An address length counts semi-octets, so each packed byte counts as two. The
        // eight-character sender packs into 7 bytes and gives 14.
        pdu.write(address.length * 2);
        pdu.write(0xD0); // alphanumeric address
        pdu.write(address, 0, address.length);
        pdu.write(0x00); // protocol
        pdu.write(0x00); // 7-bit default alphabet
        pdu.write(new byte[]{0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // With the 7-bit alphabet, the user-data length counts septets, which here are characters,
        // not the packed bytes written after it.
        pdu.write(text.length());
        byte[] body = pack7(text);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /**
     * Packs the low seven bits of each char end to end, lowest bit first, into ceil(7n/8) bytes.
     * For eight chars that is (56 + 7) / 8 = 7 bytes.
     */
    private static byte[] pack7(String text) {
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0, bit = 0; i < text.length(); i++, bit += 7) {
            int septet = text.charAt(i) & 0x7F;
            // Character i starts at bit 7i. Its bits go into byte bit/8, shifted up by the offset,
            // and the byte cast drops whatever does not fit.
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            // A septet at offset o fills bits o..o+6, so only offsets 2 to 7 spill over. For i = 1
            // (bit 7), byte 0 gets the septet's lowest bit and byte 1 gets the other six.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        return packed;
    }

    @Test
    public void pushRunsTheMailCheck() throws Exception {
        login("alice", "alice123");
        // The timestamp is in seconds. Message 129 goes into folder 111, which is where the later
        // check looks for it.
        State.Message mail = mail("129", "111", "Bob Brown <bob@local>", "Pushed", "<p>New mail</p>", System.currentTimeMillis() / 1000);
        mail.bodyPlain = "New mail";
        // The message list is changed while holding the state's monitor, the same lock these tests
        // take around other changes to server.state.
        synchronized (server.state) {
            server.state.user("alice").messages.add(mail);
        }

        // The push carries no extras. Robolectric only records started services, so the test waits
        // for one to be started and then runs it.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        waitFor("the push to reach the service", () -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices();
        // Passing means the service fetched the new mail and stored it in the local database among
        // that folder's messages.
        waitFor("the new mail to be stored", () -> CacheManager.getInstance().getDatabase()
                .getDownloadedMessageIDs(CacheManager.getInstance().getMailbox().getById("111").getMessages()).contains("129"));
        assertEquals("Pushed", CacheManager.getInstance().getMessageData("129").getSubject());
    }

    @Test
    public void mailboxFolderChooserReturnsTheChosenFolder() {
        login("alice", "alice123");
        MailboxFolderChooseActivity chooser = start(MailboxFolderChooseActivity.class,
                new Intent(app, MailboxFolderChooseActivity.class));
        ListView list = chooser.findViewById(R.id.dialog_folder_chooser_list);
        // Position 1 is the first folder row. Tapping it opens that folder in the same list.
        MailboxFolder folder = (MailboxFolder) list.getAdapter().getItem(1);
        list.performItemClick(null, 1, 0);
        settle();
        // Once the folder is open, the list shows its messages plus one more row, hence the minus
        // one against the server's count.
        assertEquals(server.state.user("alice").messagesIn(server.state.user("alice").folder(folder.getId())).size(),
                list.getAdapter().getCount() - 1);
        // OK sets RESULT_OK and puts the chosen folder's ID under SELECTED_FOLDER_ID in the result
        // intent.
        click(chooser, R.id.activity_folder_chooser_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(folder.getId(), shadowOf(chooser).getResultIntent().getStringExtra(MailboxFolderChooseActivity.SELECTED_FOLDER_ID));
    }
}
