/*
 * Typed access to the private preferences file named pref; each setter writes one or more keys and
 * commits at once. The current account is kept as JSON through AccountStorage. The server, user
 * and password keys of the older format are only read here, and they are removed when the account
 * is cleared.
 */
package com.midavel.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The application's preferences.
 */
public class Pref {
    private static final String AUTH_STATUS = "authStatus";
    private static final String SERVER = "server";
    private static final String LAST_RESPONSE = "lastResponse";
    private static final String ACCOUNT = "account";
    // fields of the older format, read by AccountStorage.fromPreferences
    private static final String SERVER_NAME = "serverName";
    private static final String SERVER_PROTOCOL = "serverProtocol";
    private static final String SERVER_PORT = "serverPort";
    private static final String USER_NAME = "userName";
    private static final String PASSWORD = "password";

    private final SharedPreferences preferences;

    public Pref(Context context) {
        preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    public boolean getAuthStatus() {
        return preferences.getBoolean(AUTH_STATUS, false);
    }

    public void setAuthStatus(boolean authStatus) {
        // commit writes the file before returning, on the caller's thread.
        preferences.edit().putBoolean(AUTH_STATUS, authStatus).commit();
    }

    public URL getServer() {
        try {
            String server = preferences.getString(SERVER, null);
            // A stored string that is not a valid URL reads as null, the same as no server.
            return server != null ? new URL(server) : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public void setServer(URL server) {
        // Storing null through putString removes the key, so getServer then returns null.
        preferences.edit().putString(SERVER, server != null ? server.toString() : null).commit();
    }

    public String getLastResponse() {
        return preferences.getString(LAST_RESPONSE, null);
    }

    public void setLastResponse(String lastResponse) {
        preferences.edit().putString(LAST_RESPONSE, lastResponse).commit();
    }

    public UserAccount getAccount() {
        String account = preferences.getString(ACCOUNT, null);
        // Null when no account has been stored in the JSON format; the older keys are not
        // consulted here.
        return account != null ? AccountStorage.fromJson(account) : null;
    }

    /**
     * Null forgets the current account, in both formats.
     */
    public void setAccount(UserAccount account) {
        if (account != null) {
            preferences.edit().putString(ACCOUNT, AccountStorage.toJson(account)).commit();
        } else {
            preferences.edit().remove(ACCOUNT).remove(SERVER_NAME).remove(SERVER_PROTOCOL)
                    .remove(SERVER_PORT).remove(USER_NAME).remove(PASSWORD).commit();
        }
    }

    public String getServerString() {
        return preferences.getString(SERVER_NAME, null);
    }

    public String getServerProtocol() {
        return preferences.getString(SERVER_PROTOCOL, null);
    }

    public String getServerPort() {
        // Defaults to an empty string rather than null, unlike the other older-format getters.
        return preferences.getString(SERVER_PORT, "");
    }

    public String getUserName() {
        return preferences.getString(USER_NAME, null);
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, null);
    }
}
