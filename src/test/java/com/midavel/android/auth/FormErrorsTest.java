/*
 * Walks the add-account form through its error messages in order: empty fields, an address
 * containing a space, a wrong password, and an https address whose server never answers. After the
 * wrong password the server, login and password fields keep what was typed. The test ends with no
 * account stored.
 */
package com.midavel.android.auth;

import static com.midavel.android.AppDriver.*;

import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import org.junit.Test;

public class FormErrorsTest extends AuthBase {
    @Test
    public void errorsShowAMessageAndNoSchemeStaysOnHttps() throws Exception {
        launch();
        click(R.id.buttonSave);
        assertEquals("Заполните все поля", message());
        save("my portal.ru", "user1", "secret1");
        assertEquals("Неверный формат адреса портала", message());
        save(PORTAL, "user1", "wrong");
        assertEquals(BAD, message());
        assertEquals("user1", text(R.id.login));
        assertEquals("wrong", text(R.id.pass));
        assertEquals(PORTAL, text(R.id.server));
        save("127.0.0.1:18080", "user1", "secret1");
        Thread.sleep(30000); // https to the plain-HTTP stand-in ends with the 30 s read timeout
        assertEquals("Не удалось подключиться к серверу", message()); // and is not retried over plain HTTP
        assertTrue(AccountStorage.isEmpty());
    }
}
