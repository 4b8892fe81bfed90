package com.midavel.android.auth;

import android.view.View;

/**
 * Ends a request without touching the form. Progress is hidden and the back key is released.
 */
class StopProgressRunnable implements Runnable {

	final NativeAuthForm$7 outer;

	StopProgressRunnable(NativeAuthForm$7 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void run() {
		NativeAuthForm.authProgress.setVisibility(View.GONE);
		NativeAuthForm.activity.unregisterKeyEventInterceptor(NativeAuthForm.disableButtonHandler);
	}
}
