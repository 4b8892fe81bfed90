package com.midavel.android.accounts;

import java.util.ArrayList;

/**
 * The account list of the old storage format.
 */
public class AccountList extends ArrayList<Account> {
    private static final long serialVersionUID = 1L;
}
