package com.midavel.android.auth;

import com.midavel.android.accounts.AccountListFragment;

/**
 * Runnable form of AccountListFragment.showOrNotDummy, so it can be posted to a thread.
 */
class ShowAccountListRunnable implements Runnable {

	final NativeAuthForm$7 outer;

	ShowAccountListRunnable(NativeAuthForm$7 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void run() {
		AccountListFragment.showOrNotDummy();
	}

}
