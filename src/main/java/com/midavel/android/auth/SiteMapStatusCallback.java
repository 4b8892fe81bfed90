/*
 * Callback for a SiteMap status that opens the account list through
 * NativeAuthForm.showAccountList, whatever status value it receives.
 */
package com.midavel.android.auth;

import com.midavel.android.app.SiteMap;
import com.midavel.android.functional.Fn;

class SiteMapStatusCallback implements Fn.VoidUnary<SiteMap.Status> {

	final Fn.VoidUnary<Authorization.Response> outer;

	SiteMapStatusCallback(Fn.VoidUnary<Authorization.Response> outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void apply(SiteMap.Status status) {
        NativeAuthForm.showAccountList();
	}

}
