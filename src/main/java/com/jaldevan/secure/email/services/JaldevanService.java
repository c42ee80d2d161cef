/*
 * Runs the app's bound service. Screens send Messenger messages whose code and Bundle either start
 * a local job or become an APICommand queued on the HttpRequestSender started in onCreate. The
 * sender's OK, SUCCESS and ERROR broadcasts are also watched here to advance the mail check and
 * the offline file downloads, which track pending work in sets and publish progress through their
 * own broadcasts. A Session object keeps what saveSession copied from CacheManager, so lock can
 * clear the cache and restoreSession can later put the user data back.
 */
package com.jaldevan.secure.email.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.collections.CseAliasCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.MailboxFolderCollection;
import com.jaldevan.secure.email.confideskserverapi.models.Datacenter;
import com.jaldevan.secure.email.confideskserverapi.models.DownloadResponse;
import com.jaldevan.secure.email.confideskserverapi.models.Error;
import com.jaldevan.secure.email.confideskserverapi.models.LoginResponse;
import com.jaldevan.secure.email.confideskserverapi.models.MailSettings;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxFolder;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessage;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessageData;
import com.jaldevan.secure.email.core.APICommand;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.core.network.HttpRequestSender;
import com.jaldevan.secure.email.core.network.PostParamsGenerator;
import com.jaldevan.secure.email.core.objects.FileStorage;
import com.jaldevan.secure.email.receivers.GcmBroadcastReceiver;
import com.jaldevan.secure.email.ui.activities.LoginActivity;

import java.io.File;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Turns the screens' messages into server commands for {@link HttpRequestSender}, whose replies reach the
 * screens as broadcasts, and runs the jobs of its own: the mail check (100), the session's lock and
 * restore (999, 1001) and the files kept for offline use (1000, 1002).
 */
public class JaldevanService extends Service {

	/**
	 * Broadcast by restoreSession with username, datacenter and offline extras, limited to this
	 * package.
	 */
	public static final String ACTION_SESSION_RESTORED = "com.jaldevan.secure.email.services.JaldevanService.ACTION_SESSION_RESTORED";
	/**
	 * Progress of the mail check; sendMailCheckState fills its state and count extras.
	 */
	public static final String ACTION_MAIL_CHECK = "mail_check_action";
	/**
	 * Carries "count", the number of offline file downloads still pending.
	 */
	public static final String ACTION_FILE_CHECK = "file_check_action";
	/**
	 * Sent without extras once markOffline has updated the database list, the cached objects and
	 * the local copies.
	 */
	public static final String ACTION_FILES_MARK_OFFLINE = "files_mark_offline_action";

	/**
	 * Page length for folder listings; a full sync raises the limit to the folder's total when
	 * that is larger.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Filter passed with every folder listing, from screens and from the mail check alike.
	 */
	private static final String MAILS_FILTER = "all";

	/**
	 * Created and started in onCreate and stopped in onDestroy; every server command, login or
	 * not, goes through its queue.
	 */
	private HttpRequestSender httpRequestSender;
	/**
	 * The Handler is built without an explicit Looper while the service is constructed, so it
	 * binds to the main thread and handles messages there one at a time, in arrival order.
	 */
	private final Messenger messenger = new Messenger(new Handler(msg -> {
		handleMessage(msg.what, msg.getData());
		return true;
	}));
	/**
	 * Null until saveSession, and again after logout or a lock the server caused; lock and
	 * restoreSession do nothing while it is null.
	 */
	private Session session;
	/**
	 * Ids of folders whose listing the mail check still awaits; a folder already present is not
	 * queued again by a second check.
	 */
	private final Set<String> checkedFolders = new HashSet<>();
	/**
	 * Folders queued since the set was last empty; with the set's size it gives progress, e.g. 5
	 * queued and 2 left means 3 complete.
	 */
	private int foldersToCheck;
	/**
	 * Ids of message bodies the mail check has requested and not yet seen answered.
	 */
	private final Set<String> downloadingMessages = new HashSet<>();
	/**
	 * Bodies requested since the set was last empty; reset to 0 when it empties.
	 */
	private int messagesToDownload;
	/**
	 * Ids of offline files still pending, from the link request until CacheDownloadService reports
	 * success or error.
	 */
	private final Set<Long> downloadingFiles = new HashSet<>();

	/**
	 * Sees every reply the sender broadcasts, including those meant for screens, and handleReply
	 * picks out the ones the service's own jobs wait for.
	 */
	private final BroadcastReceiver replyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleReply(intent);
		}
	};
	/**
	 * A SESSION_EXPIRE broadcast that carries any extra counts as ended by the server; one without
	 * an extra keeps the session for unlocking.
	 */
	private final BroadcastReceiver sessionExpireReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			lock(intent.getSerializableExtra(Actions.TAG_EXTRA) != null);
		}
	};
	/**
	 * Success and error of a cache download both end the wait for that file; an intent without the
	 * id yields -1, which ends nothing unless -1 was queued.
	 */
	private final BroadcastReceiver cacheDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			fileDownloaded(intent.getLongExtra(CacheDownloadService.TAG_EXTRA, -1));
		}
	};

	/** What the service remembers of a session to unlock it later. */
	private static class Session {
		/**
		 * Copied from the cached user in saveSession and written back to it by restoreSession.
		 */
		String userName;
		Datacenter datacenter;
		boolean cseUser;
		/**
		 * Null when the session was saved while offline; restoreSession then skips the cookie and
		 * cache restore and reports offline as true.
		 */
		LoginResponse loginResponse;
		/**
		 * The sender's session cookie at save time, null offline; handed back to the sender on
		 * restore.
		 */
		Serializable cookie;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The sender must exist and run before any message or receiver can queue a command on it.
		httpRequestSender = new HttpRequestSender(this);
		httpRequestSender.start();
		// One receiver for all three reply actions; handleReply treats every action but ERROR as
		// success.
		IntentFilter replies = new IntentFilter(Actions.OK);
		replies.addAction(Actions.ERROR);
		replies.addAction(Actions.SUCCESS);
		// Not exported, so only broadcasts from inside the app reach these receivers.
		ContextCompat.registerReceiver(this, replyReceiver, replies, ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, sessionExpireReceiver, new IntentFilter(Actions.SESSION_EXPIRE),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		IntentFilter downloads = new IntentFilter(CacheDownloadService.ACTION_SUCCESS);
		downloads.addAction(CacheDownloadService.ACTION_ERROR);
		ContextCompat.registerReceiver(this, cacheDownloadReceiver, downloads, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only a start carrying the GCM flag runs a mail check, and never a full one; any other
		// start only keeps the service running.
		if (intent != null && intent.getBooleanExtra(GcmBroadcastReceiver.EXTRA_IS_GCM, false)) {
			checkMail(false);
			// Releases the wake lock the receiver took once the listings are queued, not when they
			// finish.
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
		// START_STICKY lets the system recreate the service after it is killed, and the restart
		// may bring a null intent, hence the null test above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops the sender, then removes each of the three receivers registered in onCreate.
		httpRequestSender.stopSender();
		unregisterReceiver(replyReceiver);
		unregisterReceiver(sessionExpireReceiver);
		unregisterReceiver(cacheDownloadReceiver);
		super.onDestroy();
	}

	/**
	 * Local jobs return at once; every other code falls through to become a server command.
	 * Login-phase codes skip the offline check and go without a token; other codes are answered by
	 * answerOffline while offline, and online they carry the login token as csrf.
	 */
	private void handleMessage(int what, Bundle data) {
		CacheManager cache = CacheManager.getInstance();
		switch (what) {
			case CommandType.LOGOUT:
				logout();
				return;
			case 100:
				// A Bundle without FULL_SYNC gives false, i.e. the page-sized check.
				checkMail(data.getBoolean("FULL_SYNC"));
				return;
			case 999:
				saveSession();
				return;
			case 1000:
				// Requests the whole auto-download list again; files already pending are skipped
				// inside downloadOfflineFiles.
				downloadOfflineFiles(cache.getDatabase().getFileAutodownloadList());
				return;
			case 1001:
				restoreSession();
				return;
			case 1002:
				markOffline(data.getLongArray("IDS_LIST"), data.getBoolean("OFFLINE"));
				return;
			// A file with an offline copy is answered at once with that File; without one the
			// request falls through and goes to the server.
			case CommandType.FILE_STORAGE_DOWNLOAD_FILE:
				File cached = getOfflineFile(data.getLong("FILE_ID"));
				if (cached.exists()) {
					reply(Actions.OK, CommandType.FILE_STORAGE_DOWNLOAD_FILE, cached);
					return;
				}
				break;
			default:
				break;
		}
		// Codes up to 5, 57 and VERIFICATION_CSE run before a login response exists, so they
		// bypass the offline check and get a null csrf.
		boolean login = what <= 5 || what == 57 || what == CommandType.VERIFICATION_CSE;
		if (cache.isOffline() && !login) {
			answerOffline(what, data);
			return;
		}
		// getLoginResponse is only reached for non-login codes, so the login screens work before
		// any response is cached.
		APICommand command = toCommand(what, data, login ? null : cache.getLoginResponse().getToken());
		// Null comes from an unknown code, already logged by toCommand; nothing is queued.
		if (command != null) {
			httpRequestSender.addCommand(command);
		}
	}

	/**
	 * Maps a message code and its Bundle to a command; the Bundle keys are the contract with the
	 * screens, and a missing key yields the Bundle default (null, 0 or false). Commands whose
	 * reply needs context, such as the folder of a listing or the entry being edited, carry it
	 * through setExtra. csrf is the login token, or null for login-phase codes.
	 */
	private static APICommand toCommand(int what, Bundle data, String csrf) {
		APICommand command;
		switch (what) {
			case CommandType.GET_DATACENTERS:
				return new APICommand(CommandType.GET_DATACENTERS);
			// Code 1 sends LOGIN with name and password; code 57 further down sends the same LOGIN
			// type with the CSE login parameters instead.
			case 1:
				return new APICommand(CommandType.LOGIN, PostParamsGenerator.getLoginCommandParams(data.getString("LOGIN"), data.getString("PASSWORD")));
			case 2:
				return new APICommand(CommandType.VERIFICATION_IMAGE, PostParamsGenerator.getImageVerificationParams(data.getInt("IMAGE_KEY")));
			case 3:
				return new APICommand(CommandType.VERIFICATION_SMS, PostParamsGenerator.getSmsVerificationParams(data.getString("SMS_CODE")));
			case 4:
				return new APICommand(CommandType.VERIFICATION_SMS_IMAGE, PostParamsGenerator.getSmsImageVerificationParams(data.getInt("IMAGE_KEY"), data.getString("SMS_CODE")));
			case 5:
				// Registration takes the datacenter currently selected in the cache, not one from
				// the Bundle.
				Datacenter datacenter = CacheManager.getInstance().getDatacenters().getCurrentDatacenter();
				return new APICommand(CommandType.REGISTER, PostParamsGenerator.getRegisterCommandParams(String.valueOf(datacenter.getId()),
						data.getString("FIRST_NAME"), data.getString("LAST_NAME"), data.getString("LOGIN"),
						data.getString("PASSWORD"), data.getString("PASSWORD_CONFIRM"), data.getBoolean("EASY_PASS"),
						data.getString("EMAIL"), data.getBoolean("AGREE_TERMS")));
			case 57:
				return new APICommand(CommandType.LOGIN, PostParamsGenerator.getCSELoginCommandParams(data.getString("LOGIN")));
			case CommandType.VERIFICATION_CSE:
				return new APICommand(CommandType.VERIFICATION_CSE, PostParamsGenerator.getCseVerificationParams(data.getStringArray("DECRYPTED_STRINGS")));
			case CommandType.FILE_STORAGE_LIST_FILES:
				command = new APICommand(CommandType.FILE_STORAGE_LIST_FILES, PostParamsGenerator.getFSListFileCommandParams(data.getLong("FOLDER_ID")));
				// The extra keeps the folder id, so the listing reply can be tied to its folder.
				command.setExtra(data.getLong("FOLDER_ID"));
				return command;
			case CommandType.FILE_STORAGE_LIST_TRASH:
				command = new APICommand(CommandType.FILE_STORAGE_LIST_TRASH);
				// The trash request carries no folder id, so the extra marks the reply as the
				// trash folder's.
				command.setExtra(FileStorage.TRASH_FOLDER_ID);
				return command;
			case CommandType.FILE_STORAGE_MOVE:
				return new APICommand(CommandType.FILE_STORAGE_MOVE, PostParamsGenerator.getFSMoveCommandParams(data.getLongArray("IDS_LIST"),
						data.getString("FROM"), data.getLong("FOLDER_ID"), csrf));
			case CommandType.FILE_STORAGE_COPY:
				return new APICommand(CommandType.FILE_STORAGE_COPY, PostParamsGenerator.getFSCopyCommandParams(data.getLongArray("IDS_LIST"), data.getLong("FOLDER_ID"), csrf));
			case CommandType.FILE_STORAGE_DELETE:
				return new APICommand(CommandType.FILE_STORAGE_DELETE, PostParamsGenerator.getFSDeleteCommandParams(data.getLongArray("IDS_LIST"),
						data.getString("FROM"), csrf, data.getInt("FULLY")));
			case CommandType.FILE_STORAGE_CREATE_DIR:
				return new APICommand(CommandType.FILE_STORAGE_CREATE_DIR, PostParamsGenerator.getFSCreateDirCommandParams(csrf, data.getLong("FOLDER_ID"), data.getString("FOLDER_TITLE")));
			case CommandType.FILE_STORAGE_EDIT:
				return new APICommand(CommandType.FILE_STORAGE_EDIT, PostParamsGenerator.getFSEditCommandParams(csrf, data.getLong("FOLDER_ID"), data.getString("FOLDER_TITLE")));
			case CommandType.FILE_STORAGE_DOWNLOAD_FILE:
				command = new APICommand(CommandType.FILE_STORAGE_DOWNLOAD_FILE, PostParamsGenerator.getFSDownloadFileCommandParams(csrf, data.getLong("FILE_ID"), data.getString("FROM")));
				command.setExtra(data.getLong("FILE_ID"));
				return command;
			case CommandType.FILE_STORAGE_UPLOAD_FILE:
				command = new APICommand(CommandType.FILE_STORAGE_UPLOAD_FILE, PostParamsGenerator.getFSUploadFileCommandParams(csrf, data.getLong("FOLDER_ID"), data.getLong("FILE_ID")));
				// FILE is either a File to upload or a value that is cast to String and sent
				// paired with NAME.
				Serializable file = data.getSerializable("FILE");
				command.setExtra(file instanceof File ? file : new String[]{data.getString("NAME"), (String) file});
				return command;
			case CommandType.MAIL_CREATE_FOLDER:
				return new APICommand(CommandType.MAIL_CREATE_FOLDER, PostParamsGenerator.getMailboxCreateFolderCommandParams(data.getString("FOLDER_TITLE"),
						data.getString("PARENT_FOLDER_ID"), csrf));
			case CommandType.MAIL_EDIT_FOLDER:
				return new APICommand(CommandType.MAIL_EDIT_FOLDER, PostParamsGenerator.getMailboxEditFolderCommandParams(data.getString("FOLDER_ID"), data.getString("FOLDER_TITLE"), csrf));
			case CommandType.MAIL_DELETE_FOLDER:
				return new APICommand(CommandType.MAIL_DELETE_FOLDER, PostParamsGenerator.getMailboxDeleteFolderCommandParams(data.getString("FOLDER_ID"), csrf));
			case CommandType.MAIL_LIST_FOLDER_MAILS:
				// Screens page with LOAD_OFFSET; the listing itself is built by listFolder with
				// PAGE_SIZE as limit.
				return listFolder(data.getString("FOLDER_ID"), data.getInt("LOAD_OFFSET"), PAGE_SIZE);
			case CommandType.MAIL_COPY_TO:
				return new APICommand(CommandType.MAIL_COPY_TO, PostParamsGenerator.getMailboxCopyToCommandParams(data.getStringArray("IDS_LIST"), data.getString("FOLDER_ID"), csrf));
			case CommandType.MAIL_MOVE_TO:
				return new APICommand(CommandType.MAIL_MOVE_TO, PostParamsGenerator.getMailboxMoveToCommandParams(data.getStringArray("IDS_LIST"),
						data.getString("FROM"), data.getString("FOLDER_ID"), csrf));
			case CommandType.MAIL_DELETE:
				return new APICommand(CommandType.MAIL_DELETE, PostParamsGenerator.getMailboxDeleteMessagesCommandParams(data.getStringArray("IDS_LIST"), data.getString("FOLDER_ID"), csrf));
			case CommandType.MAIL_CHANGE_IMPORTANT:
				return new APICommand(CommandType.MAIL_CHANGE_IMPORTANT, PostParamsGenerator.getMailboxChangeImportantCommandParams(data.getStringArray("IDS_LIST"), data.getInt("IMPORTANT"), csrf));
			case CommandType.MAIL_CHANGE_READ:
				return new APICommand(CommandType.MAIL_CHANGE_READ, PostParamsGenerator.getMailboxChangeReadCommandParams(data.getStringArray("IDS_LIST"), data.getInt("READ"), csrf));
			case CommandType.MAIL_VIEW_EMAIL:
				return new APICommand(CommandType.MAIL_VIEW_EMAIL, PostParamsGenerator.getMailboxViewEmailCommandParams(data.getString("MESSAGE_ID"), true));
			case CommandType.MAIL_CREATE_MAIL_OR_EDIT_DRAFT:
				List<NameValuePair> params = PostParamsGenerator.getCreateMailOrEditDraftCommandParams(data.getLong("FROM_ALIAS_ID"),
						data.getString("SUBJECT"), data.getString("BODY"), data.getLong("SIGNATURE_ID"), csrf,
						data.getLongArray("ATTACHMENTS"), data.getStringArray("EMAILS"), data.getStringArray("METHODS"),
						data.getIntArray("COPY_TYPES"), data.getStringArray("PASSPHRASES"), data.getStringArray("PHONES"),
						data.getString("SEND"), data.getString("SAVE"));
				// Editing an existing draft adds its id; a new mail is sent without an id
				// parameter.
				if (data.getString("DRAFT_ID") != null) {
					params.add(new BasicNameValuePair("id", data.getString("DRAFT_ID")));
				}
				return new APICommand(CommandType.MAIL_CREATE_MAIL_OR_EDIT_DRAFT, params);
			case CommandType.MAIL_REPLY_TO:
				command = new APICommand(CommandType.MAIL_REPLY_TO, PostParamsGenerator.getMailboxReplyToCommandParams(data.getString("REPLY_TO"), data.getString("REPLY_FORMAT")));
				command.setExtra(data.getString("MESSAGE_ID"));
				return command;
			case CommandType.MAIL_FORWARD:
				command = new APICommand(CommandType.MAIL_FORWARD, PostParamsGenerator.getMailboxForwardCommandParams(data.getString("FORWARD_FORMAT")));
				command.setExtra(data.getString("MESSAGE_ID"));
				return command;
			case CommandType.CSE_CREATE_MAIL:
			case CommandType.CSE_CREATE_DRAFT:
				// CSE mail and CSE draft share the same JSON parameters; only the command type,
				// taken from what, tells them apart.
				return new APICommand(what, PostParamsGenerator.getCseCreateMailOrDraftParams(data.getString("JSON_PARAMS")));
			case CommandType.MAIL_CHECK_EXTERNAL_MAIL_STATUS:
				return new APICommand(CommandType.MAIL_CHECK_EXTERNAL_MAIL_STATUS, PostParamsGenerator.getCheckExternalMailStatusCommandParams(data.getString("EMAIL")));
			case CommandType.CONTACTS_CREATE_ENTRY:
			// Create and edit share parameters; the ENTRY_ID extra tells the reply which entry it
			// concerns.
			case CommandType.CONTACTS_EDIT_ENTRY:
				command = new APICommand(what, PostParamsGenerator.getContactsCreateOrEditEntryCommandParams(data.getLong("GROUP_ID"),
						data.getString("NAME"), data.getString("EMAIL1"), data.getString("EMAIL2"), data.getString("EMAIL3"),
						data.getString("PHONE1"), data.getString("PHONE2"), data.getString("PHONE3"), data.getString("ADDRESS"),
						data.getString("CITY"), data.getString("ZIP"), data.getString("COUNTRY"), csrf));
				command.setExtra(data.getLong("ENTRY_ID"));
				return command;
			case CommandType.CONTACTS_DELETE_ENTRY:
				return new APICommand(CommandType.CONTACTS_DELETE_ENTRY, PostParamsGenerator.getContactsDeleteEntryCommandParams(data.getLong("ENTRY_ID"), csrf));
			case CommandType.SETTINGS_SAVE:
				return new APICommand(CommandType.SETTINGS_SAVE, PostParamsGenerator.getSettingsSaveCommandParams(data.getLong("SIGNATURE_ID"), data.getLong("ALIAS_ID"), csrf));
			case CommandType.SIGNATURES_CREATE:
				return new APICommand(CommandType.SIGNATURES_CREATE, PostParamsGenerator.getSignaturesCreateCommandParams(data.getString("SIGNATURE_NAME"),
						data.getString("SIGNATURE_CONTENT"), data.getBoolean("SIGNATURE_DEFAULT"), csrf));
			case CommandType.SIGNATURES_EDIT:
				return new APICommand(CommandType.SIGNATURES_EDIT, PostParamsGenerator.getSignaturesEditCommandParams(data.getString("SIGNATURE_NAME"),
						data.getString("SIGNATURE_CONTENT"), data.getBoolean("SIGNATURE_DEFAULT"), data.getLong("SIGNATURE_ID"), csrf));
			case CommandType.SIGNATURES_DELETE:
				return new APICommand(CommandType.SIGNATURES_DELETE, PostParamsGenerator.getSignaturesDeleteCommandParams(data.getLong("SIGNATURE_ID"), csrf));
			case CommandType.ALIASES_CREATE:
				return new APICommand(CommandType.ALIASES_CREATE, PostParamsGenerator.getAliasCreateCommandParams(data.getString("ALIAS_NAME"), csrf));
			case CommandType.ALIASES_DELETE:
				return new APICommand(CommandType.ALIASES_DELETE, PostParamsGenerator.getAliasDeleteCommandParams(data.getLong("ALIAS_ID"), csrf));
			case CommandType.FILE_STORAGE_SHARED_FILES:
				command = new APICommand(CommandType.FILE_STORAGE_SHARED_FILES);
				command.setExtra(data.getLong("OWNER_ID"));
				return command;
			case CommandType.FILE_STORAGE_SHARE:
				return new APICommand(CommandType.FILE_STORAGE_SHARE, PostParamsGenerator.getFSShareCommandParams(data.getLongArray("IDS_LIST"), data.getStringArray("NAME"), csrf));
			case CommandType.FILE_STORAGE_UNSHARE:
				return new APICommand(CommandType.FILE_STORAGE_UNSHARE, PostParamsGenerator.getFSUnShareCommandParams(data.getLongArray("IDS_LIST"), csrf));
			case CommandType.CONTACTS_CREATE_GROUP:
			case CommandType.CONTACTS_EDIT_GROUP:
				command = new APICommand(what, PostParamsGenerator.getCreateOrEditGroupCommandParams(data.getString("GROUP_NAME"), csrf));
				command.setExtra(data.getLong("GROUP_ID"));
				return command;
			case CommandType.CONTACTS_DELETE_GROUP:
				return new APICommand(CommandType.CONTACTS_DELETE_GROUP, PostParamsGenerator.getDeleteGroupCommandParams(data.getLong("GROUP_ID"), csrf));
			case CommandType.MAIL_EXTERNAL_COPY:
				return new APICommand(CommandType.MAIL_EXTERNAL_COPY, PostParamsGenerator.getExternalMailCopyParams(data.getStringArray("IDS_LIST"),
						data.getString("FROM"), data.getString("FOLDER_ID"), csrf));
			case CommandType.SET_ALIASES_PUBLIC_KEYS:
				// The alias collection builds its own parameters from the password and the token.
				return new APICommand(CommandType.SET_ALIASES_PUBLIC_KEYS, ((CseAliasCollection) data.getSerializable("ALIASES_KEYS")).getParams(data.getString("PASSWORD"), csrf));
			case 62:
				return new APICommand(CommandType.CSE_SHARE_KEY, PostParamsGenerator.getCseShareKeyCommandParams(data.getString("PRIVATE_KEY")));
			case 64:
				// Sends SETTINGS_SAVE built from a whole MailSettings object, unlike the
				// SETTINGS_SAVE case above, which sends only a signature and an alias.
				return new APICommand(CommandType.SETTINGS_SAVE, ((MailSettings) data.getSerializable("MAIL_SETTINGS")).getParams(csrf));
			case CommandType.CONTACTS_SAVE_KEYS:
				command = new APICommand(CommandType.CONTACTS_SAVE_KEYS, PostParamsGenerator.getSaveContactKeysParams(data.getString("KEY1"),
						data.getString("KEY2"), data.getString("KEY3"), csrf));
				command.setExtra(data.getLong("ENTRY_ID"));
				return command;
			case CommandType.MAIL_LIST_FOLDERS:
			case CommandType.SIGNATURES_GET_ALL:
			case CommandType.SETTINGS_GET:
			case CommandType.CONTACTS_LIST_GROUPS:
			case CommandType.CONTACTS_LIST_ITEMS:
			case CommandType.FILE_STORAGE_SHARE_OWNERS:
				// These commands take no parameters, so the code itself becomes the command type.
				return new APICommand(what);
			default:
				Log.e("JALDEVAN_DEBUG", "Unknown message " + what);
				return null;
		}
	}

	/**
	 * Screen listings and the mail check both build their listings here, so every listing command
	 * carries a Pair extra of folder id and offset.
	 */
	private static APICommand listFolder(String folderId, int offset, int limit) {
		APICommand command = new APICommand(CommandType.MAIL_LIST_FOLDER_MAILS, PostParamsGenerator.getMailboxFolderMailsParams(folderId, MAILS_FILTER, offset, limit));
		command.setExtra(new Pair<>(folderId, offset));
		return command;
	}

	/** Answers from the cache what the screens ask without a server. */
	private void answerOffline(int what, Bundle data) {
		// Listings answer OK with nothing fetched; every other request made offline gets an ERROR
		// carrying the bad-connection text.
		switch (what) {
			case CommandType.FILE_STORAGE_LIST_FILES:
				reply(Actions.OK, CommandType.FILE_STORAGE_LIST_FILES, null);
				break;
			case CommandType.MAIL_LIST_FOLDER_MAILS:
				// This OK broadcast also reaches the service's own replyReceiver, where
				// folderChecked ignores it unless a check is waiting for that folder.
				reply(Actions.OK, CommandType.MAIL_LIST_FOLDER_MAILS, data.getString("FOLDER_ID"));
				break;
			default:
				reply(Actions.ERROR, what, new Error(new String[]{getString(R.string.error_bad_connection)}));
				break;
		}
	}

	/**
	 * Builds the reply in the shape handleReply and the screens read: the message code and extra,
	 * limited to this package.
	 */
	private void reply(String action, int message, Serializable extra) {
		Intent intent = new Intent(action);
		intent.putExtra(Actions.TAG_MESSAGE, message);
		intent.putExtra(Actions.TAG_EXTRA, extra);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Replies are matched to pending work by id: on success from the reply extra, on error from
	 * the "id" parameter of the original request in TAG_COMMAND_PARAMS. All other codes pass
	 * through untouched.
	 */
	private void handleReply(Intent intent) {
		boolean ok = !Actions.ERROR.equals(intent.getAction());
		Serializable extra = intent.getSerializableExtra(Actions.TAG_EXTRA);
		HashMap<?, ?> params = (HashMap<?, ?>) intent.getSerializableExtra(Actions.TAG_COMMAND_PARAMS);
		switch (intent.getIntExtra(Actions.TAG_MESSAGE, -1)) {
			case CommandType.LOGOUT:
				// The logout reply, success or error, releases the sender's session.
				httpRequestSender.releaseSession();
				break;
			case CommandType.MAIL_LIST_FOLDER_MAILS:
				folderChecked(ok ? (String) extra : (String) params.get("id"));
				break;
			case CommandType.MAIL_VIEW_EMAIL:
				messageDownloaded(ok ? ((MailboxMessageData) extra).getId() : (String) params.get("id"));
				break;
			case CommandType.FILE_STORAGE_DOWNLOAD_FILE_INTERNAL:
				if (ok) {
					// The command extra comes back as a String and is parsed to the file id;
					// CacheDownloadService then fetches the reply's URL straight into that file's
					// offline path.
					long id = Long.parseLong(intent.getStringExtra(Actions.TAG_COMMAND_EXTRA));
					Intent download = new Intent(this, CacheDownloadService.class);
					download.putExtra(CacheDownloadService.KEY_SOURCE_URL, ((DownloadResponse) extra).getUrl());
					download.putExtra(CacheDownloadService.KEY_DESTINATION_FILE, getOfflineFile(id).getPath());
					download.putExtra(CacheDownloadService.KEY_EXTRA, id);
					startService(download);
				} else {
					// A failed link request ends the wait for that file at once, with no copy
					// written.
					fileDownloaded(Long.parseLong((String) params.get("id")));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Forgets the session first, so a later expiry or restore does nothing; offline no logout
	 * command is sent.
	 */
	private void logout() {
		session = null;
		if (!CacheManager.getInstance().isOffline()) {
			httpRequestSender.addCommand(new APICommand(CommandType.LOGOUT,
					PostParamsGenerator.getLogoutCommandParams(CacheManager.getInstance().getLoginResponse().getToken())));
		}
	}

	/** 999: the login is done; remember the session so that it can be unlocked, and watch it idle. */
	private void saveSession() {
		// Copies the user fields and login response out of the cache, because lock clears the
		// cache and only this copy survives for unlocking.
		CacheManager cache = CacheManager.getInstance();
		session = new Session();
		session.userName = cache.getUser().getUserName();
		session.datacenter = cache.getUser().getDatacenter();
		session.cseUser = cache.getUser().isCseUser();
		session.loginResponse = cache.getLoginResponse();
		// Offline logins have no cookie; restoreSession then hands none back.
		session.cookie = cache.isOffline() ? null : httpRequestSender.getSessionCookie();
		// The sender is marked logged in only for an online session.
		httpRequestSender.setLoggedIn(!cache.isOffline());
		if (!cache.isOffline()) { // the storage root, which holds the locker's folder
			Bundle root = new Bundle();
			// Lists the parent of the cached root folder; the csrf is null because this listing
			// sends no token.
			root.putLong("FOLDER_ID", cache.getFileStorage().getRoot().getParentFolderId());
			httpRequestSender.addCommand(toCommand(CommandType.FILE_STORAGE_LIST_FILES, root, null));
		}
	}

	/**
	 * The session idled out: forget its data and ask for the password again. When the server itself ended
	 * it, its cookie is dead and there is nothing to unlock: the login screen asks for a full login.
	 */
	private void lock(boolean endedByServer) {
		// With no saved session there is nothing to lock: an expiry before saveSession or after
		// logout is ignored.
		if (session == null) {
			return;
		}
		if (endedByServer) {
			// Dropping the session turns restoreSession into a no-op, so the login screen must do
			// a full login.
			session = null;
		}
		// The cache is cleared even when the session is kept; only the Session copy survives.
		CacheManager.getInstance().clear();
		// NEW_TASK lets a service start an activity, and CLEAR_TASK removes the screens still
		// showing the cleared data.
		startActivity(new Intent(this, LoginActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	/** 1001: hands a locked session back to the login screen, which unlocks it. */
	private void restoreSession() {
		if (session == null) {
			return;
		}
		CacheManager cache = CacheManager.getInstance();
		// An offline session kept no login response, so only the user fields are written back
		// below.
		if (session.loginResponse != null) {
			httpRequestSender.restoreSession(session.cookie);
			try {
				// A failure while re-adding the response is only logged; the user fields are still
				// restored and the broadcast still goes out.
				cache.add(session.loginResponse);
			} catch (Exception e) {
				Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
			}
		}
		cache.getUser().setUserName(session.userName);
		cache.getUser().setDatacenter(session.datacenter);
		cache.getUser().setCseUser(session.cseUser);
		Intent intent = new Intent(ACTION_SESSION_RESTORED);
		intent.putExtra("username", session.userName);
		intent.putExtra("datacenter", session.datacenter);
		// true exactly when no login response was saved.
		intent.putExtra("offline", session.loginResponse == null);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/** 100: lists every folder's newest messages and fetches the bodies that the database lacks. */
	private void checkMail(boolean fullSync) {
		// Offline, nothing is queued and no progress broadcast is sent.
		if (CacheManager.getInstance().isOffline()) {
			return;
		}
		// Walks the whole folder tree depth first; a folder whose listing is still pending from an
		// earlier check is skipped.
		for (MailboxFolder folder : getFolders(CacheManager.getInstance().getMailbox(), new ArrayList<>())) {
			if (checkedFolders.add(folder.getId())) {
				foldersToCheck++;
				// A full sync fetches a folder in one page: 137 messages gives limit 137, while 8
				// messages still gives 20.
				httpRequestSender.addCommand(listFolder(folder.getId(), 0,
						fullSync ? Math.max(PAGE_SIZE, folder.getTotalCount()) : PAGE_SIZE));
			}
		}
		// Sent even when nothing new was queued, so listeners always get the current state.
		sendMailCheckState();
	}

	/**
	 * Appends each folder before its subfolders and returns the same list it was given.
	 */
	private static List<MailboxFolder> getFolders(MailboxFolderCollection folders, List<MailboxFolder> result) {
		for (MailboxFolder folder : folders) {
			result.add(folder);
			getFolders(folder.getSubfolders(), result);
		}
		return result;
	}

	private void folderChecked(String folderId) {
		// Only listings this check waits for are handled; any other listing reply ends here.
		if (!checkedFolders.remove(folderId)) {
			return;
		}
		CacheManager cache = CacheManager.getInstance();
		MailboxFolder folder = cache.getMailbox().getById(folderId);
		// Without the folder or a database the folder still counts as checked, and no bodies are
		// fetched.
		if (folder != null && cache.getDatabase() != null) {
			List<String> downloaded = cache.getDatabase().getDownloadedMessageIDs(folder.getMessages());
			for (MailboxMessage message : folder.getMessages()) {
				// A body is requested only when the database lacks it and no request for it is
				// already pending.
				if (!downloaded.contains(message.getId()) && downloadingMessages.add(message.getId())) {
					messagesToDownload++;
					// Sent with false, while screen views send true.
					httpRequestSender.addCommand(new APICommand(CommandType.MAIL_VIEW_EMAIL,
							PostParamsGenerator.getMailboxViewEmailCommandParams(message.getId(), false)));
				}
			}
		}
		// Reset when the last folder is done, so the next check counts from zero.
		if (checkedFolders.isEmpty()) {
			foldersToCheck = 0;
		}
		sendMailCheckState();
	}

	/**
	 * Ids that are not pending, such as views requested by screens, change nothing.
	 */
	private void messageDownloaded(String messageId) {
		if (downloadingMessages.remove(messageId)) {
			if (downloadingMessages.isEmpty()) {
				messagesToDownload = 0;
			}
			sendMailCheckState();
		}
	}

	/**
	 * Reports state 1 while listings are pending, then state 2 while bodies download; with both
	 * sets empty the intent carries no extras at all. Example: 4 folders queued with 1 pending
	 * gives progress_count 4, progress_complete 3 and count 1.
	 */
	private void sendMailCheckState() {
		Intent intent = new Intent(ACTION_MAIL_CHECK);
		if (!checkedFolders.isEmpty()) {
			intent.putExtra("state", 1);
			intent.putExtra("progress_count", foldersToCheck);
			intent.putExtra("progress_complete", foldersToCheck - checkedFolders.size());
			intent.putExtra("count", checkedFolders.size());
		} else if (!downloadingMessages.isEmpty()) {
			intent.putExtra("state", 2);
			intent.putExtra("progress_count", messagesToDownload);
			intent.putExtra("progress_complete", messagesToDownload - downloadingMessages.size());
			intent.putExtra("count", downloadingMessages.size());
		}
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/** 1002: marks files for offline use, or unmarks them, and keeps their copies in step. */
	private void markOffline(long[] ids, boolean offline) {
		// Updates the database list first, then each cached storage object and local copy. A
		// security error in the database update is only logged, and the rest still runs.
		CacheManager cache = CacheManager.getInstance();
		try {
			if (offline) {
				cache.getDatabase().addFilesToAutodownloadList(ids);
			} else {
				cache.getDatabase().deleteFilesFromAutodownloadList(ids);
			}
		} catch (GeneralSecurityException e) {
			Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
		}
		List<Long> idList = new ArrayList<>();
		for (long id : ids) {
			idList.add(id);
			// Ids missing from the cached tree are still collected and, when marked, downloaded.
			StorageObject object = cache.getFileStorage().getRoot().getByIdRecursively(id);
			if (object != null) {
				object.setOffline(offline);
			}
			if (!offline) {
				// Unmarking deletes the local copy; a copy that does not exist is not an error.
				getOfflineFile(id).delete();
			}
		}
		if (offline) {
			// Newly marked files are fetched at once; downloadOfflineFiles itself skips everything
			// when offline.
			downloadOfflineFiles(idList);
		}
		sendBroadcast(new Intent(ACTION_FILES_MARK_OFFLINE).setPackage(getPackageName()));
	}

	/** Fetches the files kept for offline use into the local cache. */
	private void downloadOfflineFiles(List<Long> ids) {
		CacheManager cache = CacheManager.getInstance();
		// Offline, no request is sent and no count is broadcast.
		if (cache.isOffline()) {
			return;
		}
		for (long id : ids) {
			// An id already pending is not requested twice.
			if (downloadingFiles.add(id)) {
				APICommand command = new APICommand(CommandType.FILE_STORAGE_DOWNLOAD_FILE_INTERNAL,
						PostParamsGenerator.getFSDownloadFileCommandParams(cache.getLoginResponse().getToken(), id, ""));
				command.setExtra(id);
				httpRequestSender.addCommand(command);
			}
		}
		// Sent even when no id was new, so listeners get the current pending count.
		sendFileCheckCount();
	}

	/**
	 * Only pending ids count: duplicate or stray completions leave the count unchanged and send
	 * nothing.
	 */
	private void fileDownloaded(long id) {
		if (downloadingFiles.remove(id)) {
			sendFileCheckCount();
		}
	}

	private void sendFileCheckCount() {
		sendBroadcast(new Intent(ACTION_FILE_CHECK).setPackage(getPackageName()).putExtra("count", downloadingFiles.size()));
	}

	/** Where the offline copy of a storage file is kept. */
	private File getOfflineFile(long id) {
		// Copies sit flat in one app-private directory that getDir creates when needed, each named
		// by its file id; id 42 becomes a file named "42".
		return new File(getDir("offline_files", MODE_PRIVATE), String.valueOf(id));
	}
}
