/*
 * Switches the form to captcha entry on the UI thread. It hides the progress bar, shows the
 * captcha block, closes the keyboard and, when given a bitmap, puts it in the captcha image view.
 */
package com.midavel.android.auth;

import android.graphics.Bitmap;
import android.view.View;

import com.midavel.android.functional.Fn;

class ShowCaptchaRunnable implements Runnable {

	final Fn.VoidUnary<Authorization.Response> outer;
	final Bitmap image;

	ShowCaptchaRunnable(Fn.VoidUnary<Authorization.Response> outer, final Bitmap bitmap) {
		super();
		this.outer = outer;
		image = bitmap;
	}

	@Override
	public void run() {
		NativeAuthForm.authProgress.setVisibility(View.GONE);
		NativeAuthForm. captchaForm.setVisibility(View.VISIBLE);

		NativeAuthForm.hideSoftKeyboard();

		// A null bitmap leaves whatever image the captcha view already shows.
		if ( image != null ) { NativeAuthForm.captchaImage.setImageBitmap(image); }
	}

}
