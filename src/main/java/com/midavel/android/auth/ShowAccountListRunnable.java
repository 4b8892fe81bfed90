/*
 * Runnable whose run asks AccountListFragment.showOrNotDummy to refresh the account list; it keeps
 * the response callback it was built with in a field.
 */
package com.midavel.android.auth;

import com.midavel.android.accounts.AccountListFragment;
import com.midavel.android.functional.Fn;

class ShowAccountListRunnable implements Runnable {

	final Fn.VoidUnary<Authorization.Response> outer;

	ShowAccountListRunnable(Fn.VoidUnary<Authorization.Response> outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void run() {
		AccountListFragment.showOrNotDummy();
	}

}
