/*
 * A current account set in Pref with a password that is refused at launch leads to the login form,
 * with the splash hidden. The test sets that account through Pref alone and does not call
 * storeAccount.
 */
package com.midavel.android.auth;

import static com.midavel.android.AppDriver.*;

import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.accounts.UserAccount;
import java.net.URL;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RestartRefusedTest extends AuthBase {
    @Test
    public void refusedStartWithoutAccountsShowsTheForm() throws Exception {
        new Pref(RuntimeEnvironment.getApplication()).setAccount(new UserAccount(new URL(PORTAL), "user1", "old"));
        launch();
        assertEquals(BAD, message());
        waitFor(() -> shown(R.id.login));
        assertFalse(shown(R.id.splash));
    }
}
