/*
 * Checks the browser path of the network sign-in buttons, where each button opens an ACTION_VIEW
 * page instead of a native app. browser clicks a button and keeps the address from the started
 * intent. It then delivers the redirect URI to onNewIntent, as a browser would, and returns host,
 * client_id, scope and redirect_uri joined by spaces so that one assertEquals checks all four.
 */
package com.midavel.android.app;

import static com.midavel.android.AppDriver.*;
import static com.midavel.android.app.NetworkLoginTest.listed;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import com.midavel.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialBrowserTest {
    AuthActivity a;

    Intent started(int button) throws Exception {
        click(button);
        // Peeking does not consume the intent, so getNextStartedActivity below still returns the
        // same one.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    String browser(int button, String redirect) throws Exception {
        Intent i = started(button);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        Uri u = i.getData();
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        return u.getHost() + " " + u.getQueryParameter("client_id") + " " + u.getQueryParameter("scope") + " " + u.getQueryParameter("redirect_uri");
    }

    @Test
    public void browserRedirectsStoreThePortals() throws Exception {
        a = launch();
        assertEquals("www.facebook.com 100000000000002 email midavel-fb://auth", browser(R.id.facebook, "midavel-fb://auth?access_token=fb-token-2"));
        // The first facebook token leads to a no-active-portals message and nothing listed, so the
        // same button is tried again with fb-token-1, which does list portals.
        assertEquals("У данного пользователя нет активных порталов", message());
        browser(R.id.facebook, "midavel-fb://auth?access_token=fb-token-1");
        String s = listed("");
        click(R.id.addButton);
        assertEquals("oauth.vk.com 5123457 offline midavel-vk://auth", browser(R.id.vkontakte, "midavel-vk://auth?access_token=vk-token-1"));
        s = listed(s);
        click(R.id.addButton);
        assertEquals("accounts.google.com g-desktop-client openid email midavel-google://auth", browser(R.id.google, "midavel-google://auth?access_token=g-token-1"));
        listed(s);
    }
}
