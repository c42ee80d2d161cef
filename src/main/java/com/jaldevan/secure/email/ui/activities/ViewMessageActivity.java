/*
 * Displays one MailboxMessageData passed as a serialized intent extra, and asks JaldevanService
 * for replies, forwards and attachment downloads. Requests go out as Messenger messages while the
 * service is bound, between onResume and onPause. Answers come back as Actions.OK or Actions.ERROR
 * broadcasts to ReplyReceiver, keyed by command type. A download answer's URL is handed to the
 * system DownloadManager, and the finished file is picked up by whichever download receiver
 * onCreate registered. A CSE file opens when a CSE_DOWNLOAD_ACTION broadcast carries its path, and
 * reply and forward answers start ComposeMessageActivity and close this screen.
 */
package com.jaldevan.secure.email.ui.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.DownloadResponse;
import com.jaldevan.secure.email.confideskserverapi.models.Error;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.Body;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.ExtMessageAttachment;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxForwardObject;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessageData;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxReplyObject;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MessageAttachment;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.encryption.ViewUtils;
import com.jaldevan.secure.email.receivers.CseDownloadReceiver;
import com.jaldevan.secure.email.receivers.DownloadReceiver;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.UIHelper;
import com.jaldevan.secure.email.ui.dialogs.ChooseListItemDialog;
import com.jaldevan.secure.email.utils.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows a message: its header, its body and its attachments; offers reply, reply to all and forward.
 */
public class ViewMessageActivity extends Activity implements View.OnClickListener, ChooseListItemDialog.Callback {

    /**
     * Intent extra holding the serialized message; without it the activity finishes in onCreate.
     */
    public static final String EXTRA_MESSAGE_DATA = "MESSAGE_DATA";
    /**
     * REPLY_TO values sent to the service: sender only, or all recipients.
     */
    public static final String REPLY_TO_SENDER = "sender";
    public static final String REPLY_TO_ALL = "all";
    /**
     * Format sent with both reply and forward requests.
     */
    public static final String FORMAT_HTML = "html";

    private MailboxMessageData message;
    /**
     * Set only while the service is bound; it is null before the connection arrives or after it
     * drops, and sendMessage drops requests then.
     */
    private Messenger messenger;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };
    /**
     * Registered only between onResume and onPause, so service answers sent while the screen is
     * paused are not received here.
     */
    private final ReplyReceiver replyReceiver = new ReplyReceiver();
    /**
     * Only one of these two is registered, chosen by isCse() in onCreate, and download() queues
     * ids on the matching one.
     */
    private final DownloadReceiver downloadReceiver = new DownloadReceiver();
    private final CseDownloadReceiver cseDownloadReceiver = new CseDownloadReceiver();
    /**
     * Opens the file whose path a CSE_DOWNLOAD_ACTION broadcast carries; it is registered as not
     * exported, so other apps' broadcasts do not reach it.
     */
    private final BroadcastReceiver decryptedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openFile(new File(intent.getStringExtra(CseDownloadReceiver.CSE_DOWNLOAD_RESULT)));
        }
    };
    /**
     * The server attachment waiting for a download URL; set in onChooseItem and cleared once its
     * URL goes to download(). Only one is tracked, so a second choice before the answer replaces
     * the first.
     */
    private MessageAttachment downloadingAttachment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing message finishes the activity before any receiver is registered; onDestroy
        // checks message for the same reason.
        message = (MailboxMessageData) getIntent().getSerializableExtra(EXTRA_MESSAGE_DATA);
        if (message == null) {
            finish();
            return;
        }
        // Must precede setContentView; it enables the title-bar spinner that sendMessage turns on
        // and ReplyReceiver turns off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_view_message);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        ViewUtils.setActionBarTitle(getActionBar(), message.getSubject(), ViewUtils.EncryptionType.GPG);
        setHeaderValue(R.id.view_message_from, message.getFrom());
        setHeaderValue(R.id.view_message_to, message.getTo());
        // After the cc row, the creation time is multiplied by 1000 because getCreatedAt counts
        // seconds and Date takes milliseconds, so 90 becomes 90,000.
        setHeaderValue(R.id.view_message_cc, message.getCc());
        ((TextView) findViewById(R.id.view_message_date)).setText(
                DateFormat.getDateTimeInstance().format(new Date(message.getCreatedAt() * 1000L)));
        Body body = message.getBody();
        if (body != null) {
            // HTML is preferred; a null or empty HTML part falls back to the plain text, which is
            // still rendered as HTML.
            String html = TextUtils.isEmpty(body.getHtml()) ? body.getPlain() : body.getHtml();
            ViewUtils.setWebViewValue((WebView) findViewById(R.id.view_message_body), ViewUtils.ValueType.HTML, html);
        }
        Button attachments = findViewById(R.id.view_message_attachments);
        // The label includes the attachment count, and the button is hidden when there are none,
        // so onClick never sees an empty list.
        attachments.setText(getString(R.string.view_message_attachments, message.getAttachments().size()));
        attachments.setVisibility(message.getAttachments().isEmpty() ? View.GONE : View.VISIBLE);
        attachments.setOnClickListener(this);

        // a CSE user's attachment is decrypted before it opens; another user's opens as it comes
        registerReceiver(isCse() ? cseDownloadReceiver : downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ContextCompat.registerReceiver(this, decryptedReceiver, new IntentFilter(CseDownloadReceiver.CSE_DOWNLOAD_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Hides a header row whose value is null or empty; the text is set either way.
     */
    private void setHeaderValue(int viewId, String value) {
        TextView view = findViewById(viewId);
        view.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        ViewUtils.setTextViewValue(view, ViewUtils.ValueType.PLAIN, value);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding on every resume and unbinding on every pause keeps messenger usable only while
        // the screen is in front.
        bindService(new Intent(getApplicationContext(), JaldevanService.class), serviceConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(Actions.OK);
        filter.addAction(Actions.ERROR);
        ContextCompat.registerReceiver(this, replyReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume; unregistering a receiver that is not registered throws.
        unbindService(serviceConnection);
        unregisterReceiver(replyReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // message is null only when onCreate returned early before registering anything, so there
        // is nothing to unregister then.
        if (message != null) {
            unregisterReceiver(isCse() ? cseDownloadReceiver : downloadReceiver);
            unregisterReceiver(decryptedReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Offline, no menu is inflated, so reply and forward are not offered.
        if (!CacheManager.getInstance().isOffline()) {
            getMenuInflater().inflate(R.menu.menu_view_message, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every request carries the message id, and the cases below add their own keys.
        Bundle data = new Bundle();
        data.putString("MESSAGE_ID", message.getId());
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.view_message_reply:
            case R.id.view_message_reply_all:
                // The two reply items share one command and differ only in REPLY_TO.
                data.putString("REPLY_TO", item.getItemId() == R.id.view_message_reply ? REPLY_TO_SENDER : REPLY_TO_ALL);
                data.putString("REPLY_FORMAT", FORMAT_HTML);
                sendMessage(CommandType.MAIL_REPLY_TO, data);
                return true;
            case R.id.view_message_forward:
                data.putString("FORWARD_FORMAT", FORMAT_HTML);
                sendMessage(CommandType.MAIL_FORWARD, data);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // A single attachment opens directly; several bring up a chooser that calls back
        // onChooseItem.
        if (message.getAttachments().size() == 1) {
            onChooseItem(message.getAttachments().get(0));
        } else {
            new ChooseListItemDialog(this, this, new ArrayList<Object>(message.getAttachments())).show();
        }
    }

    /** Opens an attachment: a local one at once, a server one after its download. */
    @Override
    public void onChooseItem(Object object) {
        MessageAttachment attachment = (MessageAttachment) object;
        // An ExtMessageAttachment already has a local file, so it opens without asking the server.
        if (attachment instanceof ExtMessageAttachment) {
            openFile(new File(((ExtMessageAttachment) attachment).getLocalPath()));
            return;
        }
        downloadingAttachment = attachment;
        Bundle data = new Bundle();
        data.putLong("FILE_ID", attachment.getId());
        data.putString("FROM", "");
        sendMessage(CommandType.FILE_STORAGE_DOWNLOAD_FILE, data);
    }

    private void sendMessage(int what, Bundle data) {
        // With no bound service the request is dropped and no spinner is shown.
        if (messenger == null) {
            return;
        }
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        // ReplyReceiver turns the spinner off when any answer arrives.
        setProgressBarIndeterminateVisibility(true);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
        }
    }

    private static boolean isCse() {
        return CacheManager.getInstance().getUser().isCseUser();
    }

    private void download(String url, MessageAttachment attachment) {
        // CSE downloads go to the folder CseDownloadReceiver works from, others to
        // JaldevanDownloads in public external storage.
        File folder = Environment.getExternalStoragePublicDirectory(isCse() ? CseDownloadReceiver.TMP_ATTACHMENTS_FOLDER : "/JaldevanDownloads");
        folder.mkdirs();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(attachment.getName());
        // Only the last path segment of the attachment name is kept, so a/b/report.pdf is saved as
        // report.pdf in the chosen folder.
        request.setDestinationUri(Uri.fromFile(new File(folder, new File(attachment.getName()).getName())));
        long downloadId = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        if (isCse()) {
            // The id is queued on the receiver that listens for ACTION_DOWNLOAD_COMPLETE, so it
            // can pick up this download when it ends.
            cseDownloadReceiver.addToQueue(downloadId);
        } else {
            downloadReceiver.addToQueue(downloadId);
        }
    }

    private void openFile(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the viewer open the content URI; getUriForFile throws if the file
        // lies outside the paths the provider exposes.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(this, "com.jaldevan.secure.email", file),
                FileUtils.determineMimeType(file.getPath()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles this MIME type, so a toast is shown instead.
            Toast.makeText(this, R.string.alert_cant_find_app, Toast.LENGTH_LONG).show();
        }
    }

    private class ReplyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any OK or ERROR broadcast stops the spinner, even one for a command this screen did
            // not send.
            setProgressBarIndeterminateVisibility(false);
            // -1 when the broadcast carries no command code; it matches no case and is ignored.
            int code = intent.getIntExtra(Actions.TAG_MESSAGE, -1);
            if (Actions.ERROR.equals(intent.getAction())) {
                // Errors are shown only for the three commands this screen sends.
                if (code == CommandType.FILE_STORAGE_DOWNLOAD_FILE || code == CommandType.MAIL_REPLY_TO || code == CommandType.MAIL_FORWARD) {
                    Toast.makeText(context, ((Error) intent.getSerializableExtra(Actions.TAG_EXTRA)).getFullMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            Intent compose = new Intent(ViewMessageActivity.this, ComposeMessageActivity.class);
            switch (code) {
                case CommandType.FILE_STORAGE_DOWNLOAD_FILE:
                    // The URL is used only if a download was requested here and the extra is a
                    // DownloadResponse; clearing the field turns later answers into no-ops.
                    if (downloadingAttachment != null && intent.getSerializableExtra(Actions.TAG_EXTRA) instanceof DownloadResponse) {
                        download(((DownloadResponse) intent.getSerializableExtra(Actions.TAG_EXTRA)).getUrl(), downloadingAttachment);
                        downloadingAttachment = null;
                    }
                    break;
                case CommandType.MAIL_REPLY_TO:
                    compose.putExtra(ComposeMessageActivity.EXTRA_MODE, ComposeMessageActivity.MODE_REPLY);
                    compose.putExtra(ComposeMessageActivity.EXTRA_REPLY, (MailboxReplyObject) intent.getSerializableExtra(Actions.TAG_EXTRA));
                    startActivity(compose);
                    // The compose screen takes this one's place.
                    finish();
                    break;
                case CommandType.MAIL_FORWARD:
                    compose.putExtra(ComposeMessageActivity.EXTRA_MODE, ComposeMessageActivity.MODE_FORWARD);
                    compose.putExtra(ComposeMessageActivity.EXTRA_FORWARD, (MailboxForwardObject) intent.getSerializableExtra(Actions.TAG_EXTRA));
                    startActivity(compose);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
