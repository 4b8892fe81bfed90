package com.midavel.android.auth;

import android.view.View;

/**
 * Same two steps as StopProgressRunnable: progress is hidden and the back blocker is removed.
 */
class StopProgressAgainRunnable implements Runnable {

	final NativeAuthForm$7 outer;

	StopProgressAgainRunnable(NativeAuthForm$7 outer) {
		super();
		this.outer = outer;
	}

    @Override
    public void run() {
        NativeAuthForm.authProgress.setVisibility(View.GONE);
        NativeAuthForm.activity.unregisterKeyEventInterceptor(NativeAuthForm.disableButtonHandler);
    }
}
