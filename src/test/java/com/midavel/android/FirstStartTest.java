/*
 * With no stored account, launch must show the action bar and the login form. Each listed field
 * and button must be visible, the server field and splash must be hidden, and the action text must
 * hold the expected label.
 */
package com.midavel.android;

import static com.midavel.android.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.midavel.android.app.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Test
    public void firstStartShowsTheLoginForm() throws Exception {
        AuthActivity activity = AppDriver.launch();
        assertTrue(activity.getActionBar().isShowing());
        for (int id : new int[] {R.id.login, R.id.pass, R.id.addServer, R.id.buttonSave, R.id.facebook, R.id.vkontakte, R.id.google}) {
            assertTrue(shown(id));
        }
        assertFalse(shown(R.id.server));
        assertFalse(shown(R.id.splash));
        // The text is compared exactly, so any change of case or wording in the label fails the
        // test.
        assertEquals("УКАЗАТЬ АДРЕС", ((TextView) activity.findViewById(R.id.actionText)).getText().toString());
    }
}
