/*
 * Two accounts are stored, with user1 current but holding a wrong password, so launch ends with a
 * login failure message and the account list. The test enters edit mode and corrects user1's
 * password through the form. It then removes user2, leaves edit mode, and taps user1, which closes
 * the list and brings back the action bar.
 */
package com.midavel.android.accounts;

import static com.midavel.android.AppDriver.*;
import static org.junit.Assert.*;

import com.midavel.android.AppActivity;
import com.midavel.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountEditTest {
    @Test
    public void editModeEditsAndRemovesAccountsAndTheCurrentAuthorisedOneClosesTheList() throws Exception {
        storeAccount("user2", "secret2", false);
        // The wrong password makes the launch end with the failure message checked below.
        storeAccount("user1", "wrong", true);
        AppActivity a = launch();
        assertEquals("Неверный логин или пароль", message());
        click(R.id.workModeButton);
        assertFalse(shown(R.id.addButton) || shown(R.id.workModeButton));
        // In edit mode, each row shows its remove control.
        assertTrue(shown(R.id.workModeTextView) && Rows.remover("user2").isShown());
        Rows.tap("user1");
        // Checks both fields at once: the server must be PORTAL and the password must be "wrong".
        assertEquals(PORTAL + "wrong", Rows.text(R.id.server) + Rows.text(R.id.pass));
        click(R.id.addServer);
        type(R.id.pass, "secret1");
        click(R.id.buttonSave);
        // The form closes only after the login with the corrected password, which runs off the
        // main thread, succeeds.
        waitFor(() -> !shown(R.id.login));
        assertEquals(2, Rows.count());
        // Still two accounts, so the edit updated user1 instead of adding another. Index 0 holds
        // the new password.
        assertEquals("secret1", AccountStorage.getAccounts().get(0).password);
        Rows.remover("user2").performClick();
        assertEquals(1, AccountStorage.getAccounts().size());
        click(R.id.workModeTextView);
        assertTrue(shown(R.id.addButton) && shown(R.id.workModeButton) && !shown(R.id.workModeTextView));
        // Outside edit mode, the remove control is hidden.
        assertFalse(Rows.remover("user1").isShown());
        Rows.tap("user1");
        // Tapping the current, now authorised account closes the list.
        assertFalse(shown(R.id.accountList));
        assertTrue(a.getActionBar().isShowing());
    }
}
