/*
 * Exercises AccountStorage directly, without launching the app. It covers persistence across init
 * calls, lookups, reading an older encrypted format and rewriting it, removal with and without
 * Pref, and rebuilding an account from older preference fields. Every test works on accounts.dat
 * in the application's files directory. v2 checks that the file starts with the version marker and
 * does not contain the test host name in plain form.
 */
package com.midavel.android.accounts;

import static com.midavel.android.accounts.AccountStorage.*;
import static com.midavel.android.crypto.CryptoUtils.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.auth.Authorization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.crypto.CipherOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStorageTest {
    Application app = RuntimeEnvironment.getApplication();
    File file = new File(app.getFilesDir(), "accounts.dat");

    /**
     * Accounts built here differ only in their login.
     */
    static UserAccount acc(String login) throws Exception {
        return new UserAccount(new URL("https://p.example"), login, "pw");
    }

    boolean v2() throws Exception {
        // ISO-8859-1 maps each byte to one char, so raw binary can be searched as a string without
        // decoding errors.
        String s = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        // A readable host name in the file would show the account data was written unencrypted.
        return s.startsWith("ACCLSTv2.0") && !s.contains("p.example");
    }

    @Test
    public void accountsSurviveANewInitInAnEncryptedV2File() throws Exception {
        init(app);
        UserAccount a = acc("a");
        // Gives a a push notification id so findByPushNotificationId can match it.
        a.storeAuthorization(Authorization.parseResponse("{\"status\":\"success\",\"push_notification_id\":\"p1\"}"));
        addOrUpdate(a);
        addOrUpdate(acc("b"));
        // a is listed only once below, so the repeated add updated it rather than duplicating it.
        addOrUpdate(a);
        // A fresh init reloads from the file, so the assertions check what was written.
        init(app);
        assertTrue(v2());
        assertEquals(asList(a, acc("b")), getAccounts());
        // assertSame shows that lookups return the stored instances themselves.
        assertSame(getAccounts().get(0), findByPushNotificationId("p1"));
        assertSame(getAccounts().get(1), find(acc("b")));
        // find also takes an int, matched against the account's hashCode.
        assertSame(getAccounts().get(1), find(acc("b").hashCode()));
        // An account that was never added yields null.
        assertNull(find(acc("c")));
    }

    @Test
    public void anOldFormatFileIsRewrittenAsV2OnTheNextWriteAndAnotherStartsEmpty() throws Exception {
        Account old = new Account();
        old.serverUrl = new URL("https://p.example");
        old.login = "old";
        AccountList list = new AccountList();
        list.add(old);
        // The older format is an AccountList serialised with Java object streams inside AES
        // encryption, keyed by the accountStoragePassword resource, with no version marker in
        // front.
        try (ObjectOutputStream out = new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(file), createCipherAES256(
                CipherMode.ENCRYPT, createSecretKeySpecAES256(app.getString(R.string.accountStoragePassword)))))) {
            out.writeObject(list);
        }
        init(app);
        assertEquals(asList(acc("old")), getAccounts());
        // Reading alone leaves the file in the old format.
        assertFalse(v2());
        addOrUpdate(acc("new"));
        init(app);
        // The next write converts the file to v2 and keeps the account read from the old one.
        assertTrue(v2());
        assertEquals(asList(acc("new"), acc("old")), getAccounts());
        // Content in neither format makes init start with no accounts instead of failing.
        Files.write(file.toPath(), "another format".getBytes());
        init(app);
        assertTrue(isEmpty());
    }

    @Test
    public void removeClearsTheCurrentAccountButRemoveWithoutClearingPrefsKeepsIt() throws Exception {
        // prefs() gives AppActivity.instance a Pref, through which these tests set and read the
        // current account.
        Pref pref = prefs();
        init(app);
        UserAccount a = acc("a");
        addOrUpdate(a);
        pref.setAccount(a);
        removeWithoutClearingPrefs(a);
        // Pref still names an account that is no longer stored, which currentAccountWasDeleted
        // reports.
        assertTrue(isEmpty() && currentAccountWasDeleted());
        assertEquals(a, pref.getAccount());
        addOrUpdate(a);
        remove(a);
        assertTrue(isEmpty());
        // Plain remove also clears the current account in Pref.
        assertNull(pref.getAccount());
    }

    @Test
    public void fromPreferencesBuildsTheAccountFromTheOlderFields() throws Exception {
        prefs();
        // Host, protocol, port and user name are stored as separate fields. Without a password,
        // fromPreferences returns null.
        SharedPreferences.Editor e = app.getSharedPreferences("pref", 0).edit().putString("serverName", "p.example")
                .putString("serverProtocol", "https").putString("serverPort", "8443").putString("userName", "u");
        e.commit();
        assertNull(fromPreferences());
        // The same editor is reused, so each commit adds to the values already set.
        e.putString("password", "pw").commit();
        // Protocol, host and port combine into one URL.
        assertEquals(new UserAccount(new URL("https://p.example:8443"), "u", "pw"), fromPreferences());
        // A serverName that already has a scheme becomes the whole URL, and protocol and port are
        // ignored.
        e.putString("serverName", "http://q.example").commit();
        assertEquals("http://q.example", fromPreferences().serverUrl.toString());
    }

    Pref prefs() {
        // An AuthActivity that is never launched is enough to hold the Pref.
        AppActivity.instance = new AuthActivity();
        return AppActivity.instance.mPref = new Pref(app);
    }
}
