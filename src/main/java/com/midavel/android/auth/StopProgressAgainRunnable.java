/*
 * Ends a request's busy state only: hides the form's progress bar and lifts the back-key block,
 * leaving the fields, keyboard and form visible as they were.
 */
package com.midavel.android.auth;

import android.view.View;

import com.midavel.android.functional.Fn;

class StopProgressAgainRunnable implements Runnable {

	final Fn.VoidUnary<Authorization.Response> outer;

	StopProgressAgainRunnable(Fn.VoidUnary<Authorization.Response> outer) {
		super();
		this.outer = outer;
	}

    @Override
    public void run() {
        NativeAuthForm.authProgress.setVisibility(View.GONE);
        NativeAuthForm.activity.unregisterKeyEventInterceptor(NativeAuthForm.disableButtonHandler);
    }
}
