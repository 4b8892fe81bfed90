/*
 * Checks the Back key on the add-account form. It is ignored while a save request runs, and it
 * closes the form back to the account list once the request has ended. After a successful save the
 * form is already closed, so Back reaches the activity and finishes it.
 */
package com.midavel.android.auth;

import static com.midavel.android.AppDriver.*;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import org.junit.Test;

public class BackKeyTest extends AuthBase {
    @Test
    public void backIsIgnoredWhileARequestRunsAndClosesAnAddedFormOnlyWhileItIsOpen() throws Exception {
        storeAccount("user1", "secret1", false);
        launch();
        click(R.id.addButton);
        fill(PORTAL, "user1", "wrong");
        // Back is pressed right after the click, before the reply; the error message and the kept
        // password show that it did not close the form.
        AppActivity.instance.findViewById(R.id.buttonSave).performClick();
        back();
        assertEquals(BAD, message());
        assertEquals("wrong", text(R.id.pass));
        save("my portal.ru", "user1", "wrong");
        message();
        back();
        assertFalse(shown(R.id.login));
        assertTrue(shown(R.id.accountList));
        click(R.id.addButton);
        save(PORTAL, "user2", "secret2");
        waitFor(() -> !shown(R.id.login));
        back(); // the form closed on success: Back reaches the activity
        assertTrue(AppActivity.instance.isFinishing());
    }
}
