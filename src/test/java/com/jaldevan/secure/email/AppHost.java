package com.jaldevan.secure.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.internal.view.menu.MenuBuilder;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.core.PreferencesTags;
import com.jaldevan.secure.email.locker.PasswordLocker;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.activities.CseConfirmActivity;
import com.jaldevan.secure.email.ui.activities.LoginActivity;
import com.jaldevan.secure.email.ui.activities.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.State;
import stubserver.StubServer;

/**
 * Plays the app's host for the job tests: runs the server stand-in, points the app at it, creates the
 * app's service and hands it to every screen that binds it, starts the activities and services that the
 * app asks for, and waits for the replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    protected StubServer server;
    protected Application app;
    protected JaldevanService service;
    private ServiceController<JaldevanService> serviceController;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private int downloads;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        app.getSharedPreferences(PreferencesTags.APP_PREFERENCES, 0).edit()
                .putString(PreferencesTags.TAG_SERVER_URL, server.getUrl()).commit();
        resetApp();
        // FileProvider keeps the roots it found for the process, and each test has a new external storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        serviceController = Robolectric.buildService(JaldevanService.class).create();
        service = serviceController.get();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JaldevanService.class),
                service.onBind(new Intent(app, JaldevanService.class)));
    }

    @After
    public void stopHost() {
        settle();
        for (ActivityController<? extends Activity> controller : activities) {
            controller.get().finish();
        }
        destroyFinished();
        serviceController.destroy();
        server.stop();
        resetApp();
    }

    /** The app's singletons outlive a test in this process, as they would outlive a screen. */
    private static void resetApp() {
        CacheManager.getInstance().clear();
        CacheManager.getInstance().getDatacenters().clear();
        PasswordLocker.getInstance().setLockerFolderId(Long.MIN_VALUE);
    }

    /** Runs the main looper, and lets the app's clock go on, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits for the stand-in's state, read under its lock, as its requests change it on their own threads. */
    protected void waitForServer(String what, Predicate<State> condition) {
        waitFor(what, () -> {
            synchronized (server.state) {
                return condition.test(server.state);
            }
        });
    }

    /**
     * Shows an activity as the system would: the one on top pauses and stops, finished ones are destroyed.
     */
    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        settle();
        destroyFinished();
        if (!activities.isEmpty() && stopped.add(activities.get(activities.size() - 1))) {
            activities.get(activities.size() - 1).pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        activities.add(controller);
        settle();
        return controller.get();
    }

    private void destroyFinished() {
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                if (!stopped.remove(controller)) {
                    controller.pause().stop();
                }
                controller.destroy();
                it.remove();
            }
        }
    }

    /** Starts the activity that the app asked for last, which must be of the given class. */
    protected <T extends Activity> T next(Class<T> activity) {
        waitFor(activity.getSimpleName() + " to be started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return start(activity, intent);
    }

    /** Waits until the app has gone quiet: no broadcast for a while. */
    protected void settle() {
        int seen = -1;
        int quiet = 0;
        while (quiet < 30) {
            int count = shadowOf(app).getBroadcastIntents().size();
            quiet = count == seen ? quiet + 1 : 0;
            seen = count;
            waitFor("a step", () -> true);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the services that the app started, as the system would. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(JaldevanService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                    Robolectric.buildIntentService(type, intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Plays the system handing a broadcast, in order, to the receivers that the app's manifest declares for it. */
    protected void deliver(Intent intent) throws ReflectiveOperationException {
        List<ResolveInfo> declared = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse(declared.isEmpty());
        List<BroadcastReceiver> receivers = new ArrayList<>();
        for (ResolveInfo info : declared) {
            receivers.add((BroadcastReceiver) Class.forName(info.activityInfo.name).getConstructor().newInstance());
            app.registerReceiver(receivers.get(receivers.size() - 1), new IntentFilter(intent.getAction()));
        }
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        for (BroadcastReceiver receiver : receivers) {
            app.unregisterReceiver(receiver);
        }
    }

    /** Plays the DownloadManager for the app's next request: fetches its URL into the file it names, and says it is done. */
    protected File playDownload() throws IOException {
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor("a download request", () -> manager.getRequestCount() > downloads);
        long id = downloads++;
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
        File file = new File(request.getDestination().getPath());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return file;
    }

    protected Uri playDownloadAndOpen() throws IOException {
        playDownload();
        return viewedUri();
    }

    /** What the app asked another app to show. */
    protected Uri viewedUri() {
        waitFor("a file to be shown", () -> shadowOf(app).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(app).peekNextStartedActivity().getAction()));
        return shadowOf(app).getNextStartedActivity().getData();
    }

    /** The fragment that the activity shows in its content frame. */
    protected static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        waitFor("the long press", () -> true);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Plays the system's file picker: the activity's last request gets the file. */
    protected void pickFile(Activity activity, File file) {
        Intent request = shadowOf(app).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a finished activity's result back to the activity below it, which comes back on top. */
    protected void returnResult(Activity caller, Activity callee) {
        assertTrue(callee.isFinishing());
        destroyFinished();
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        resume(caller);
    }

    /** A mail for the stand-in's state, to be added to a user's messages. */
    protected static State.Message mail(String id, String folderId, String from, String subject, String body, long createdAt) {
        State.Message m = new State.Message();
        m.id = id;
        m.folderId = folderId;
        m.from = from;
        m.subject = subject;
        m.body = body;
        m.createdAt = createdAt;
        return m;
    }

    /** The user's private key, as a file on the device: the seed holds it. */
    protected File privateKeyFile(String user) throws IOException {
        File file = new File(app.getExternalFilesDir(null), user + "Prvt.asc");
        Files.write(file.toPath(), server.state.user(user).privateKey.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The login screen once it shows the datacenters. */
    protected LoginActivity openLogin() {
        return awaitDatacenters(start(LoginActivity.class, null));
    }

    protected static LoginActivity awaitDatacenters(LoginActivity login) {
        Spinner datacenters = login.findViewById(R.id.activity_login_spinner_datacenters);
        waitFor("the datacenters", () -> !login.getString(R.string.empty_datacenters).equals(datacenters.getAdapter().getItem(0)));
        return login;
    }

    /** Logs in on the login screen, as a user with no second step would, and opens the main screen. */
    protected MainActivity login(String user, String password) {
        return login(openLogin(), user, password);
    }

    protected MainActivity login(LoginActivity login, String user, String password) {
        awaitDatacenters(login);
        type(login, R.id.activity_login_editText_login, user);
        type(login, R.id.activity_login_editText_password, password);
        click(login, R.id.activity_login_button_login);
        return next(MainActivity.class);
    }

    protected LoginActivity logout(MainActivity main) {
        click(main, R.id.logout);
        return next(LoginActivity.class);
    }

    /** Logs a CSE user in: the challenges are decrypted with the key file that the user picks. */
    protected MainActivity loginCse(String user, String password) throws IOException {
        return loginCse(openLogin(), user, password);
    }

    protected MainActivity loginCse(LoginActivity login, String user, String password) throws IOException {
        CseConfirmActivity confirm = confirmCse(login, user, password);
        waitFor("the challenges to be decrypted", confirm::isFinishing);
        returnResult(login, confirm);
        return next(MainActivity.class);
    }

    /** Starts a CSE login: the user picks the key file, and the server's challenges are being decrypted. */
    protected CseConfirmActivity confirmCse(LoginActivity login, String user, String password) throws IOException {
        awaitDatacenters(login);
        type(login, R.id.activity_login_editText_login, user);
        type(login, R.id.activity_login_editText_password, password);
        click(login, R.id.activity_login_button_cse);
        CseConfirmActivity confirm = next(CseConfirmActivity.class);
        click(confirm, R.id.activity_cse_confirm_load_key);
        pickFile(confirm, privateKeyFile(user));
        click(confirm, android.R.id.button1);
        return confirm;
    }

    /** Taps an item of the contextual action bar that the screen (an activity or a fragment) keeps in its field actionMode. */
    protected static void clickActionItem(Object screen, int id) {
        ActionMode mode = ReflectionHelpers.getField(screen, "actionMode");
        assertNotNull(mode);
        MenuItem item = mode.getMenu().findItem(id);
        assertNotNull(item);
        ((MenuBuilder) mode.getMenu()).performItemAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities on top finished without a result: the one below comes back on top. */
    protected void back(Activity below) {
        destroyFinished();
        resume(below);
    }

    private void resume(Activity below) {
        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
        assertEquals(below, top.get());
        stopped.remove(top);
        top.restart().resume();
        settle();
    }

    /** Runs the services that the app started, once it has started the given one. */
    protected void runWhenStarted(Class<?> service) {
        waitFor(service.getSimpleName() + " to be started", () -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> intent.getComponent().getClassName().equals(service.getName())));
        runStartedServices();
    }
}
