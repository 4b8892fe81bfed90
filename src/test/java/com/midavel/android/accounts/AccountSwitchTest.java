/*
 * Three accounts are stored, and the current one fails its login at launch. Removing the current
 * account in edit mode clears it from Pref, and back then leaves the activity open. After a failed
 * switch to user1, back finishes the activity. Tapping user2 still logs in, stores it as current
 * with the auth flag set, and schedules a restart of AuthActivity.
 */
package com.midavel.android.accounts;

import static com.midavel.android.AppDriver.*;
import static org.junit.Assert.*;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSwitchTest {
    @Test
    public void removingTheCurrentSwallowsBackAndTappingAnotherAccountRestartsWithIt() throws Exception {
        storeAccount("user2", "secret2", false);
        storeAccount("user1", "wrong", false);
        storeAccount("gone", "x", true);
        AppActivity a = launch();
        // Closes the login failure message that the launch produced.
        message();
        click(R.id.workModeButton);
        Rows.remover("gone").performClick();
        assertNull(a.mPref.getAccount());
        back();
        assertFalse(a.isFinishing());
        click(R.id.workModeTextView);
        Rows.tap("user1");
        assertEquals("Неверный логин или пароль", message());
        back();
        assertTrue(a.isFinishing());
        Rows.tap("user2");
        // restarted also asserts that the process was killed.
        assertEquals(AuthActivity.class.getName(), restarted());
        assertEquals("user2", a.mPref.getAccount().login);
        assertTrue(a.mPref.getAuthStatus());
    }
}
