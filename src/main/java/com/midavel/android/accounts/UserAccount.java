package com.midavel.android.accounts;

import com.midavel.android.auth.Authorization;

import java.net.URL;

/**
 * A portal account. Two accounts are equal when they have the same server and login.
 */
public class UserAccount {
    public URL serverUrl;
    public String login;
    public String password;
    public String pushNotificationId;
    public String lastMenuPageUrl;
    public String lastContentPageUrl;

    public UserAccount() {
    }

    public UserAccount(URL serverUrl, String login, String password) {
        this.serverUrl = serverUrl;
        this.login = login;
        this.password = password;
    }

    public UserAccount(Account account) {
        this(account.serverUrl, account.login, account.password);
    }

    /**
     * Keeps what the portal's reply says about this account.
     */
    public void storeAuthorization(Authorization.Response response) {
        if (response.responseJson != null && response.responseJson.has("push_notification_id")) {
            pushNotificationId = response.responseJson.optString("push_notification_id");
        }
    }

    // URL.equals resolves host names, so the URLs are compared as strings
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserAccount)) {
            return false;
        }
        UserAccount other = (UserAccount) o;
        return String.valueOf(serverUrl).equals(String.valueOf(other.serverUrl))
                && String.valueOf(login).equals(String.valueOf(other.login));
    }

    @Override
    public int hashCode() {
        return 31 * String.valueOf(serverUrl).hashCode() + String.valueOf(login).hashCode();
    }
}
