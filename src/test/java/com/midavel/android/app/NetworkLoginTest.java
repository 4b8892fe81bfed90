/*
 * Logs in with only a login and password while the server field stays hidden. An empty password, a
 * wrong password and a user with no active portals each produce a message and store nothing.
 * netuser's correct login stores one account for each of its two portals, each with a 16-character
 * password, and lists them. Tapping the second row then restarts AuthActivity with that account
 * current and authorised.
 */
package com.midavel.android.app;

import static com.midavel.android.AppDriver.*;
import static com.midavel.android.Utils.getResourceString;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkLoginTest {
    static String stored() {
        String s = "";
        // One entry per account, as login@url:password followed by a space, so an empty store
        // gives "".
        for (UserAccount a : AccountStorage.getAccounts()) s += a.login + "@" + a.serverUrl + ":" + a.password + " ";
        return s;
    }

    /** Waits until the portals of netuser are stored anew and listed; returns what is stored. */
    static String listed(String before) throws Exception {
        // Waits for three things: the stored text differs from before, the list is shown, and it
        // holds two adapter items.
        waitFor(() -> !stored().equals(before) && shown(R.id.accountList)
                && ((ListView) AppActivity.instance.findViewById(R.id.accountList)).getCount() == 2);
        String s = stored();
        // The pattern fixes the order and both server URLs and requires each password to be
        // exactly 16 word characters. On failure, the stored text is the assertion message.
        assertTrue(s, s.matches("netuser@http://localhost:18080:\\w{16} netuser@http://127.0.0.1:18080:\\w{16} "));
        return s;
    }

    static String save(String login, String pass) throws Exception {
        type(R.id.login, login);
        type(R.id.pass, pass);
        click(R.id.buttonSave);
        // message waits for the resulting alert, closes it and returns its text.
        return message();
    }

    @Test
    public void networkLoginStoresEachPortalOfTheUser() throws Exception {
        launch();
        assertFalse(shown(R.id.server));
        assertEquals(getResourceString(R.string.errorAllFieldsMustBeFilled), save("netuser", ""));
        assertEquals(getResourceString(R.string.oops_authorization_is_failed), save("netuser", "wrong"));
        assertEquals("У данного пользователя нет активных порталов", save("loneuser", "lonepass1"));
        // None of the failed attempts stored an account.
        assertEquals("", stored());
        type(R.id.login, "netuser");
        type(R.id.pass, "netpass1");
        click(R.id.buttonSave);
        listed("");
        assertFalse(shown(R.id.buttonSave));
        ListView list = (ListView) AppActivity.instance.findViewById(R.id.accountList);
        shadowOf(list).populateItems();
        // Read before the click, so the account that the restart should make current is known.
        UserAccount tapped = (UserAccount) list.getItemAtPosition(1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(AuthActivity.class.getName(), restarted());
        assertEquals(tapped, AppActivity.instance.mPref.getAccount());
        assertTrue(AppActivity.instance.mPref.getAuthStatus());
    }
}
