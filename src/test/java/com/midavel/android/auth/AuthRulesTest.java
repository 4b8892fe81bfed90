/*
 * Checks two rules with no UI. Authorization.parseResponse maps a reply's status field, or a body
 * that is not JSON, to a RequestState, and Utils.makeValidUrl adds a scheme to an address.
 */
package com.midavel.android.auth;

import static com.midavel.android.plugin.RequestState.*;

import com.midavel.android.Utils;
import org.junit.Test;

public class AuthRulesTest extends AuthBase {
    @Test
    public void repliesMapToStatesAndAddressesGetAScheme() {
        assertEquals(Success, Authorization.parseResponse("{\"status\":\"success\"}").responseStatus);
        assertEquals(WrongCordovaVersion, Authorization.parseResponse("{\"status\":\"wrong_cordova_version\"}").responseStatus);
        assertEquals(StatusFail, Authorization.parseResponse("{\"status\":\"failed\"}").responseStatus);
        assertEquals(NotJsonResponse, Authorization.parseResponse("<html>").responseStatus);
        // An address with no scheme gets https by default or the scheme passed in; an address that
        // already has one keeps it.
        assertEquals("https://127.0.0.1:18080", Utils.makeValidUrl("127.0.0.1:18080").toString());
        assertEquals("http://127.0.0.1:18080", Utils.makeValidUrl("127.0.0.1:18080", "http").toString());
        assertEquals("http://a.ru", Utils.makeValidUrl("http://a.ru").toString());
    }
}
