/*
 * Helpers that run the app under Robolectric for the tests. startStubs starts PortalStub on port
 * 18080 and AuthServiceStub on port 443, but only while portal is still null. launch builds
 * AuthActivity through its lifecycle. The other helpers type, click, press back and query views
 * through AppActivity.instance. App work that runs on other threads posts back to the main looper,
 * so waitFor alternates short sleeps with draining that looper until a condition holds or 20
 * seconds pass.
 */
package com.midavel.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.AuthActivity;

import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.AuthServiceStub;
import stubs.PortalStub;

/** Drives the app in the tests: the stand-ins, the launch, the views, the looper. */
public final class AppDriver {
    /**
     * Base URL of the portal that PortalStub serves on port 18080. Tests compare stored server
     * URLs and form fields against it.
     */
    public static final String PORTAL = "http://127.0.0.1:18080";
    public static PortalStub portal;
    public static ActivityController<AuthActivity> controller;

    public static void startStubs() throws Exception {
        if (portal == null) {
            // The paths are resolved against the working directory of the test run.
            portal = PortalStub.start(18080, Paths.get("stubs/portal-users.txt"), Paths.get("stubs/portal"), false);
            AuthServiceStub.start(443, Paths.get("stubs/authservice.txt"));
        }
    }

    public static AuthActivity launch() throws Exception {
        startStubs();
        // setup drives the activity through create, start, resume and visible. The controller is
        // kept so tests can send configuration changes.
        AuthActivity activity = (controller = Robolectric.buildActivity(AuthActivity.class).setup()).get();
        // Runs what the activity posted during startup, such as fragment transactions.
        idle();
        return activity;
    }

    /** Stores an account before the launch, as an earlier run of the app would have. */
    public static UserAccount storeAccount(String login, String password, boolean current) throws Exception {
        // Initialises AccountStorage with the application context, so an account can be written
        // before any activity exists.
        AccountStorage.init(RuntimeEnvironment.getApplication());
        UserAccount account = new UserAccount(new URL(PORTAL), login, password);
        AccountStorage.addOrUpdate(account);
        if (current) {
            // Only an account marked current is also recorded in Pref.
            new Pref(RuntimeEnvironment.getApplication()).setAccount(account);
        }
        return account;
    }

    public static void idle() {
        // Runs every task already queued on the main looper, including those posted from
        // background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 20-second deadline: a condition that never holds fails the test with "timed out"
        // instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep lets background threads make progress, and idle then runs what they posted
            // to the main thread.
            Thread.sleep(20);
            idle();
        }
    }

    /** Waits for a message box and closes it. */
    public static String message() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // reset clears the latest-dialog record, so the next call waits for a new dialog instead
        // of returning this one again.
        ShadowAlertDialog.reset();
        dialog.dismiss();
        // The message is read after dismissal, because the shadow still holds it.
        return shadowOf(dialog).getMessage().toString();
    }

    public static void type(int id, String text) {
        ((EditText) AppActivity.instance.findViewById(id)).setText(text);
    }

    public static void click(int id) {
        // performClick runs the listeners at once, and idle then runs what they posted.
        AppActivity.instance.findViewById(id).performClick();
        idle();
    }

    public static boolean shown(int id) {
        // Draining first applies pending transactions before the check. An id missing from the
        // hierarchy counts as not shown.
        idle();
        return AppActivity.instance.findViewById(id) != null && AppActivity.instance.findViewById(id).isShown();
    }

    public static void back() {
        // Both down and up are sent because the back action is taken on key release.
        AppActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Waits for the restart that Utils.restartTheApp schedules; returns the activity it starts. */
    public static String restarted() throws Exception {
        AlarmManager al = AppActivity.instance.getSystemService(AlarmManager.class);
        // The restart is recognised by a scheduled alarm, and the process must also have been
        // killed.
        waitFor(() -> shadowOf(al).peekNextScheduledAlarm() != null);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The alarm's PendingIntent is unwrapped to its saved intent to get the class of the
        // activity it would start.
        return shadowOf(shadowOf(al).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName();
    }

    /** The URL that the open portal page loaded, or null. */
    public static String pageUrl() {
        idle();
        Navigator navigator = AppActivity.instance.getNavigator();
        // Null while no page is current or its view has not been created yet.
        if (navigator.getCurrentPage() == null || navigator.getCurrentPage().getView() == null) {
            return null;
        }
        // The current page's view must be a WebView for this cast.
        return shadowOf((WebView) navigator.getCurrentPage().getView()).getLastLoadedUrl();
    }
}
