package com.midavel.android.accounts;

import java.io.Serializable;
import java.net.URL;

/**
 * An account of the old storage format (Java serialisation).
 */
public class Account implements Serializable {
    private static final long serialVersionUID = 1L;

    public URL serverUrl;
    public String login;
    public String password;
}
