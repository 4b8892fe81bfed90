/*
 * Starts with one stored account that is not current and turns the device to landscape. It adds a
 * second account through the form, then removes both in edit mode. Before the last removal, the
 * storage file is replaced by a directory so the write fails. The test expects the error message,
 * yet the list still empties and the dummy placeholder appears.
 */
package com.midavel.android.accounts;

import static com.midavel.android.AppDriver.*;
import static org.junit.Assert.*;

import android.content.res.Configuration;
import com.midavel.android.AppActivity;
import com.midavel.android.R;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountListStartTest {
    @Test
    public void storedAccountsShowTheListAddButtonAddsARowAndNoneShowsTheDummy() throws Exception {
        storeAccount("user1", "secret1", false);
        AppActivity a = launch();
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        assertSame(a, AppActivity.instance); // a turn keeps the activity that the list and the forms hold
        assertEquals(1, Rows.count());
        // While an account exists, the list takes the place of the dummy and the action bar.
        assertFalse(shown(R.id.txtDummy) || a.getActionBar().isShowing());
        assertTrue(a.drawerController.isLocked());
        click(R.id.addButton);
        // The form opened by addButton starts with an empty login.
        assertTrue(shown(R.id.login) && Rows.text(R.id.login).isEmpty());
        click(R.id.addServer);
        type(R.id.server, PORTAL);
        type(R.id.login, "user2");
        type(R.id.pass, "secret2");
        click(R.id.buttonSave);
        // Waits for the background login and the save to finish.
        waitFor(() -> Rows.count() == 2 && !shown(R.id.login));
        click(R.id.workModeButton);
        Rows.remover("user1").performClick();
        // accounts.dat in the files directory is the storage file that AccountStorageTest also
        // reads.
        File file = new File(a.getFilesDir(), "accounts.dat");
        assertTrue(file.delete() && file.mkdir()); // the next write fails
        Rows.remover("user2").performClick();
        assertEquals("Не удалось сохранить аккаунты", message());
        assertEquals(0, Rows.count());
        assertTrue(shown(R.id.txtDummy));
    }
}
