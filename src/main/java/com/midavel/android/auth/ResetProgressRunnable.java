/*
 * Ends a request but leaves the form open: hides the spinner, lifts the back-key block, closes the
 * keyboard and empties the login, password and server fields.
 */
package com.midavel.android.auth;

import android.view.View;

final class ResetProgressRunnable implements Runnable {

	@Override
	public void run() {
		NativeAuthForm.authProgress.setVisibility(View.GONE);
		NativeAuthForm.activity.unregisterKeyEventInterceptor(NativeAuthForm.disableButtonHandler);

		NativeAuthForm.hideSoftKeyboard();
		NativeAuthForm.resetAllInputFields();
	}
}
