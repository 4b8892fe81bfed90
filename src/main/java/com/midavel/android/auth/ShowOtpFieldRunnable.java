/*
 * Switches the form to one-time-code entry on the UI thread: hides the spinner, shows the OTP
 * field, empties login, password and server, then focuses the OTP field and asks for the soft
 * keyboard.
 */
package com.midavel.android.auth;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.midavel.android.functional.Fn;

class ShowOtpFieldRunnable implements Runnable {

	final Fn.VoidUnary<Authorization.Response> outer;

	ShowOtpFieldRunnable(Fn.VoidUnary<Authorization.Response> outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void run() {
		NativeAuthForm.authProgress.setVisibility(View.GONE);
		NativeAuthForm .edTxtOtpForm.setVisibility(View.VISIBLE);

		NativeAuthForm.resetAllInputFields();

		// Focus comes first because showSoftInput acts on the focused view it is given.
		NativeAuthForm.edTxtOtpForm.requestFocus();

		InputMethodManager imm = ((InputMethodManager) NativeAuthForm.activity
				.getSystemService(Context.INPUT_METHOD_SERVICE));
		// SHOW_IMPLICIT is a soft request, so the system may leave the keyboard hidden.
		imm.showSoftInput(NativeAuthForm.edTxtOtpForm, InputMethodManager.SHOW_IMPLICIT);
	}

}
