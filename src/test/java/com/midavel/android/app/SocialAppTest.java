/*
 * Drives the native-app and account-picker sign-in paths of the auth activity under Robolectric.
 * Packages are installed so that the facebook and vkontakte buttons start those apps' own auth
 * intents. A com.google account with a preset token lets the google button go through the system
 * account chooser. started clicks a button and takes the next activity started for result, and
 * result feeds a RESULT_OK reply back for that request. The string s carries what listed returned
 * from one step into the next.
 */
package com.midavel.android.app;

import static android.app.Activity.RESULT_OK;
import static com.midavel.android.AppDriver.*;
import static com.midavel.android.app.NetworkLoginTest.listed;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import com.midavel.android.R;
import com.midavel.android.auth.SocialNetworksAuthorization;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialAppTest {
    AuthActivity a;

    Intent started(int button) throws Exception {
        click(button);
        // The activity may be started after the click returns, so the helper peeks until one is
        // queued and only then consumes it.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    void result(Intent request, Intent data) {
        // receiveResult pairs the reply with the request intent, so the intent returned by started
        // must be passed here unchanged.
        shadowOf(a).receiveResult(request, RESULT_OK, data);
    }

    @Test
    public void nativeAppsAndAccountPickerStoreThePortals() throws Exception {
        a = launch();
        // Each package name is registered with the shadow PackageManager, so the app finds it
        // installed; the intents asserted below target these packages.
        for (String p : new String[] {"com.facebook.katana", "com.vkontakte.android", "com.google.android.apps.plus"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            shadowOf(a.getPackageManager()).installPackage(info);
        }
        Intent i = started(R.id.facebook);
        assertEquals("com.facebook.katana.ProxyAuth", i.getComponent().getClassName());
        // Both extras are joined with a space so that one assertEquals checks the client id and
        // the scope together.
        assertEquals("100000000000001 email", i.getStringExtra("client_id") + " " + i.getStringExtra("scope"));
        result(i, new Intent().putExtra("access_token", "fb-token-1"));
        String s = listed("");
        click(R.id.addButton);
        i = started(R.id.vkontakte);
        assertEquals("com.vkontakte.android.action.SDK_AUTH", i.getAction());
        assertEquals(5123456, i.getIntExtra("client_id", 0));
        result(i, new Intent().putExtra("access_token", "vk-token-1"));
        s = listed(s);
        Account g = new Account("net@example.com", "com.google");
        AccountManager am = AccountManager.get(a);
        // The token is stored under this exact scope string, so only a token request for that
        // scope receives g-token-1.
        shadowOf(am).addAccount(g);
        am.setAuthToken(g, "oauth2:openid email", "g-token-1");
        click(R.id.addButton);
        i = started(R.id.google);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", i.getComponent().getClassName());
        result(i, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, g.name));
        s = listed(s);
        assertEquals(g, SocialNetworksAuthorization.googleAccount);
        // The error flag applies to the next AccountManager response only. Calling
        // onActivityResult directly with the google request code repeats the step after the
        // chooser, so that step now meets the error and the failure message is expected.
        shadowOf(am).setAuthenticationErrorOnNextResponse(true);
        a.onActivityResult(a.getResources().getInteger(R.integer.google_account_request_code), RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, g.name));
        assertEquals("Упс! Авторизация не удалась", message());
        // After the failure, the google button must start no activity, and listed(s) is checked
        // against the list from before.
        click(R.id.addButton);
        click(R.id.google);
        listed(s);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
