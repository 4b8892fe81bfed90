/*
 * Shared by the auth tests that extend it, which inherit both the Robolectric runner and JUnit's
 * assertions. Every helper reads or drives views of AppActivity.instance, so a test must launch
 * the activity before using them. save fills the form, opening the server field first when it is
 * hidden. stored and dialog wait for the form to close or for the captcha/OTP dialog to show
 * before they read anything.
 */
package com.midavel.android.auth;

import static com.midavel.android.AppDriver.*;

import android.app.Dialog;
import android.app.DialogFragment;
import android.widget.TextView;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import org.junit.Assert;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Helpers of the auth tests: the form, the dialog, the stored accounts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AuthBase extends Assert {
    /**
     * BAD is the message expected after a refused login, and START the page address expected after
     * a successful one.
     */
    static final String BAD = "Неверный логин или пароль", START = PORTAL + "/mobile/start.html";

    static String text(int id) {
        return ((TextView) AppActivity.instance.findViewById(id)).getText().toString();
    }

    static void fill(String server, String login, String pw) {
        // The server field starts hidden and addServer toggles it, so it is clicked only when the
        // field is not shown; a second click would hide it again.
        if (!shown(R.id.server)) click(R.id.addServer);
        type(R.id.server, server);
        type(R.id.login, login);
        type(R.id.pass, pw);
    }

    static void save(String server, String login, String pw) {
        fill(server, login, pw);
        click(R.id.buttonSave);
    }

    static UserAccount stored() throws Exception {
        waitFor(() -> !shown(R.id.login));
        // Only the account at index 0 is read; in CaptchaOtpTest that is the account added last.
        return AccountStorage.getAccounts().get(0);
    }

    static Dialog dialog() throws Exception {
        waitFor(() -> {
            // The fragment can exist before its dialog is shown, so getDialog() and isShowing()
            // are both checked.
            DialogFragment f = (DialogFragment) AppActivity.instance.getFragmentManager().findFragmentByTag("CaptchaOtp");
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return ((DialogFragment) AppActivity.instance.getFragmentManager().findFragmentByTag("CaptchaOtp")).getDialog();
    }
}
