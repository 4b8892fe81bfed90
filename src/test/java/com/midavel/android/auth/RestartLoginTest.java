/*
 * A stored current account signs in during launch with no form input, ending on the start page
 * with both the splash and the login form hidden.
 */
package com.midavel.android.auth;

import static com.midavel.android.AppDriver.*;

import com.midavel.android.R;
import org.junit.Test;

public class RestartLoginTest extends AuthBase {
    @Test
    public void storedCurrentAccountLogsInAtStart() throws Exception {
        storeAccount("user1", "secret1", true);
        launch();
        waitFor(() -> START.equals(pageUrl()));
        assertFalse(shown(R.id.splash));
        assertFalse(shown(R.id.login));
    }
}
