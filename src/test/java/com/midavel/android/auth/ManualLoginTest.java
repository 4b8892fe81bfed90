/*
 * Checks the manual sign-in path. addServer toggles the server field and its label, and valid
 * credentials are then saved. The account must be stored, made current in mPref and followed by
 * the start page. The account file on disk must not contain the plain password, and reloading
 * storage with AccountStorage.init must give the same login back.
 */
package com.midavel.android.auth;

import static com.midavel.android.AppDriver.*;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class ManualLoginTest extends AuthBase {
    @Test
    public void saveStoresTheAccountAndOpensTheStartPage() throws Exception {
        AppActivity a = launch();
        click(R.id.addServer);
        assertEquals("СКРЫТЬ АДРЕС", text(R.id.actionText));
        click(R.id.addServer);
        assertFalse(shown(R.id.server));
        waitFor(() -> shown(R.id.descText) && shown(R.id.plusText) && text(R.id.actionText).equals("УКАЗАТЬ АДРЕС"));
        save(PORTAL, "user1", "secret1");
        assertEquals("secret1", stored().password);
        assertEquals(START, pageUrl());
        assertEquals(PORTAL, a.mPref.getAccount().serverUrl.toString());
        assertEquals("user1", a.mPref.getAccount().login);
        // ISO-8859-1 maps every byte to exactly one char, so the search for the plain password
        // works whatever bytes the file holds.
        assertFalse(new String(Files.readAllBytes(new File(a.getFilesDir(), "accounts.dat").toPath()), "ISO-8859-1").contains("secret1"));
        AccountStorage.init(a);
        assertEquals("user1", AccountStorage.getAccounts().get(0).login);
    }
}
