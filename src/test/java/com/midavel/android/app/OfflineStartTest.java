/*
 * Checks that the app starts from cached pages when no network is active, and that it signs in
 * once connectivity returns. The test stores a current account that remembers a menu page and a
 * content page, saves a last success reply, and creates cache files for both pages. It then clears
 * the active network before the auth activity starts. After the network is restored and announced,
 * the auth status turns true. The last part removes the cached menu page and shows the start
 * fragment offline: the status first reads false, then true again, and the content page shows with
 * no splash.
 */
package com.midavel.android.app;

import static com.midavel.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.cache.Html5_ApplicationCache;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {
    @Test
    public void offlineStartUsesTheCachedPagesAndAuthorisesLater() throws Exception {
        startStubs();
        var app = RuntimeEnvironment.getApplication();
        var account = storeAccount("user1", "secret1", true);
        // Index 0 is the menu page and index 1 the content page; the waits below expect index 1 to
        // be the page on screen.
        String[] pages = {PORTAL + "/mobile/menu.html", PORTAL + "/mobile/start.html"};
        account.lastMenuPageUrl = pages[0];
        account.lastContentPageUrl = pages[1];
        var pref = new Pref(app);
        pref.setAccount(account);
        pref.setLastResponse("{\"status\":\"success\"}");
        for (String page : pages) {
            // The files stay empty, since only their existence is arranged here; mkdirs() is
            // needed because createNewFile throws an IOException when the parent directory is
            // missing.
            var f = Html5_ApplicationCache.getPageFile(page, app);
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        var cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back after the offline check; without
        // it the second phase would stay offline.
        var net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(AuthActivity.class).setup();
        waitFor(() -> pages[1].equals(pageUrl()));
        assertFalse(shown(R.id.splash));
        assertFalse(pref.getAuthStatus());
        shadowOf(cm).setActiveNetworkInfo(net);
        // Changing the shadow's network info sends no event by itself, so this broadcast is what
        // tells the app the network is back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(pref::getAuthStatus);
        // The push id read back from storage must equal this exact string, so changing how the id
        // is built breaks this check.
        assertEquals("push-user1-18080", AccountStorage.fromPreferences().pushNotificationId);
        // With the menu page's cache file gone, only the content page is cached for the offline
        // restart that follows.
        Html5_ApplicationCache.getPageFile(pages[0], app).delete();
        shadowOf(cm).setActiveNetworkInfo(null);
        AppActivity.instance.showStartFragment();
        assertFalse(pref.getAuthStatus());
        waitFor(pref::getAuthStatus);
        waitFor(() -> pages[1].equals(pageUrl()) && !shown(R.id.splash));
    }
}
