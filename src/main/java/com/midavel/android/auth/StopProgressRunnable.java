/*
 * Hides the form's progress bar and unregisters disableButtonHandler, so the back key works again;
 * the fields and form visibility stay as they were.
 */
package com.midavel.android.auth;

import android.view.View;

import com.midavel.android.functional.Fn;

class StopProgressRunnable implements Runnable {

	final Fn.VoidUnary<Authorization.Response> outer;

	StopProgressRunnable(Fn.VoidUnary<Authorization.Response> outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void run() {
		NativeAuthForm.authProgress.setVisibility(View.GONE);
		NativeAuthForm.activity.unregisterKeyEventInterceptor(NativeAuthForm.disableButtonHandler);
	}
}
