/*
 * Fully resets the sign-in form on the UI thread: hides the OTP, captcha and progress views, lifts
 * the back-key block, closes the keyboard, empties the fields, hides the form and clears both
 * auth-type flags.
 */
package com.midavel.android.auth;

import android.view.View;

final class ResetFormRunnable implements Runnable {

	@Override
	public void run() {

		NativeAuthForm.edTxtOtpForm.setVisibility(View.GONE);
		NativeAuthForm. captchaForm.setVisibility(View.GONE);
		NativeAuthForm.authProgress.setVisibility(View.GONE);
		NativeAuthForm.activity.unregisterKeyEventInterceptor(NativeAuthForm.disableButtonHandler);

		NativeAuthForm.hideSoftKeyboard();
		NativeAuthForm.resetAllInputFields();

		NativeAuthForm.hideForm();
		NativeAuthForm.resetCurrentAuthType();
	}

}
