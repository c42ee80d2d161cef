package com.jaldevan.secure.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.core.PreferencesTags;
import com.jaldevan.secure.email.locker.PasswordLocker;
import com.jaldevan.secure.email.services.JaldevanService;
import com.jaldevan.secure.email.ui.activities.LoginActivity;
import com.jaldevan.secure.email.ui.activities.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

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

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        app.getSharedPreferences(PreferencesTags.APP_PREFERENCES, 0).edit()
                .putString(PreferencesTags.TAG_SERVER_URL, server.getUrl()).commit();
        resetApp();
        serviceController = Robolectric.buildService(JaldevanService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JaldevanService.class),
                service.onBind(new Intent(app, JaldevanService.class)));
    }

    @After
    public void stopHost() {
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

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts the activity that the app asked for last, which must be of the given class. */
    protected <T extends Activity> T next(Class<T> activity) {
        waitFor(activity.getSimpleName() + " to be started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return start(activity, intent);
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

    /** The login screen once it has the datacenters. */
    protected LoginActivity openLogin() {
        LoginActivity login = start(LoginActivity.class, null);
        waitFor("the datacenters", () -> !CacheManager.getInstance().getDatacenters().isEmpty());
        return login;
    }

    /** Logs in on the login screen, as a user with no second step would, and opens the main screen. */
    protected MainActivity login(String user, String password) {
        LoginActivity login = openLogin();
        type(login, R.id.activity_login_editText_login, user);
        type(login, R.id.activity_login_editText_password, password);
        click(login, R.id.activity_login_button_login);
        return next(MainActivity.class);
    }
}
