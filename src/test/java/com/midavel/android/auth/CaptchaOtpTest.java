/*
 * Runs three sign-ins against the portal: one whose reply replaces the typed password with an app
 * password, one that needs a captcha, and one that needs a one-time code. For the first user, the
 * stored account, the saved last response and the current account in mPref must all hold the same
 * app password. The captcha answer comes from portal.captchaWord for the sid that Authorization
 * keeps. For the OTP user, the stored password is the typed password with the code appended.
 */
package com.midavel.android.auth;

import static com.midavel.android.AppDriver.*;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import org.json.JSONObject;
import org.junit.Test;

public class CaptchaOtpTest extends AuthBase {
    @Test
    public void appPasswordCaptchaAndOneTimeCode() throws Exception {
        AppActivity a = launch();
        save(PORTAL, "app-user", "secret5");
        String ap = stored().password;
        assertNotEquals("secret5", ap);
        assertEquals(ap, new JSONObject(a.mPref.getLastResponse()).getString("appPassword"));
        assertEquals(ap, a.mPref.getAccount().password);

        // The empty form is opened again so that the next save adds another account.
        NativeAuthForm.addNewUser();
        save(PORTAL, "captcha-user", "secret3");
        Dialog d = dialog();
        // The answer is typed only after the captcha image has a drawable.
        waitFor(() -> ((ImageView) d.findViewById(R.id.captchaImage)).getDrawable() != null);
        ((EditText) d.findViewById(R.id.captchaKey)).setText(portal.captchaWord(Authorization.captchaSid));
        d.findViewById(R.id.btnSubmit).performClick();
        assertEquals("captcha-user", stored().login);

        NativeAuthForm.addNewUser();
        save(PORTAL, "otp-user", "secret4");
        Dialog o = dialog();
        assertTrue(o.findViewById(R.id.otpKey).isShown());
        // The same dialog serves both cases; for a one-time code only the code field is shown and
        // the captcha part stays hidden.
        assertFalse(o.findViewById(R.id.captchaForm).isShown());
        String code = portal.otp("otp-user");
        ((EditText) o.findViewById(R.id.otpKey)).setText(code);
        o.findViewById(R.id.btnSubmit).performClick();
        assertEquals("secret4" + code, stored().password);
    }
}
