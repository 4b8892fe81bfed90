/*
 * When the password of the stored current account is refused at launch, the error message shows
 * and the app falls back to the account list showing that login, with the splash gone.
 */
package com.midavel.android.auth;

import static com.midavel.android.AppDriver.*;

import com.midavel.android.R;
import org.junit.Test;

public class RestartRefusedListTest extends AuthBase {
    @Test
    public void refusedStartWithAccountsShowsTheList() throws Exception {
        storeAccount("user2", "old", true);
        launch();
        assertEquals(BAD, message());
        waitFor(() -> shown(R.id.accountList));
        assertEquals("user2", text(R.id.accountLogin));
        assertFalse(shown(R.id.splash));
    }
}
