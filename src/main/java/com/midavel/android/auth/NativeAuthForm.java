/*
 * Drives one sign-in form built once, when the class loads: the layout is inflated a single time,
 * and most methods show, hide, read or change those same views. Showing overlays the form on the
 * top-most view group, recolors a shared background drawable and locks the drawers. Hiding
 * recolors the drawable back and drops the form's back-key interceptor. When a request ends, the
 * success and fail resets and the package's runnables remove disableButtonHandler; only the
 * success reset also clears the fields and closes the form. The server field can be toggled, and
 * its hint row comes back after a delay.
 */
package com.midavel.android.auth;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.accounts.AccountListFragment;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.view.ViewUtils;

public class NativeAuthForm {

    private static final String AUTH_FORM_STATUSBAR_COLOR = "#72d5fc";
    private static final String CONTENT_STATUSBAR_COLOR = "#556574";

    /**
     * One drawable instance is recolored and reapplied to rootContainer by both showForm and
     * hideForm, so the background shows whichever of them ran last.
     */
    private static final ColorDrawable statusBarBackground = new ColorDrawable();

    private static final ViewGroup rootContainer = Utils.getAppTopMostViewGroup();

    /**
     * The account being edited, or null for a new user; each show sets it, and getAccount returns
     * it.
     */
    private static UserAccount account = null;

    /**
     * The back handler of the form that show registered; hideForm removes it.
     */
    private static AppActivity.KeyInterceptor formBackHandler = null;

    /**
     * Class initialization dereferences AppActivity.instance here, so this class must not be
     * touched before the activity has set it. The fields below rely on this textual order:
     * inflater first, then view, then the child lookups.
     */
    static AppActivity activity = AppActivity.instance;
    static LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    /**
     * Inflated with no parent, so the view stays detached until ViewUtils.show places it in
     * rootContainer; the same view is reused for every show.
     */
    static View view = layoutInflater.inflate(R.layout.auth_form, null);

    static EditText edTxtLogin = (EditText) view.findViewById(R.id.login);
    static EditText edTxtPassword = (EditText) view.findViewById(R.id.pass);
    public static EditText edTxtServer = (EditText) view.findViewById(R.id.server);

    static TextView plusText = (TextView) view.findViewById(R.id.plusText);
    static TextView actionText = (TextView) view.findViewById(R.id.actionText);
    static TextView descText = (TextView) view.findViewById(R.id.descText);

    /**
     * These four are package-private so the auth runnables can toggle them directly.
     */
    static EditText edTxtOtpForm = (EditText) view.findViewById(R.id.otpForm);
    static LinearLayout captchaForm = (LinearLayout) view.findViewById(R.id.captchaForm);
    static ImageView captchaImage = (ImageView) view.findViewById(R.id.captchaImage);
    static ProgressBar authProgress = (ProgressBar) view.findViewById(R.id.authProgress);

    public static UserAccount getAccount() {
        return account;
    }

    public static void addNewUser() {
        show(null);
    }

    public static void addFirstUser() {
        showWithoutKeyInterceptor(null);
    }

    public static void editUser(UserAccount account) {
        show(account);
    }

    /**
     * Shows the form and prefills it when an account is given. A back-key release then clears the
     * fields, closes the form and removes its own interceptor, so each call registers a fresh one.
     * Closing the form any other way removes it too.
     */
    private static void show(UserAccount account) {

        showForm();
        NativeAuthForm.account = account;

        // Only an edit prefills; a null account leaves whatever text the fields already hold.
        if (account != null) {
            edTxtServer.setText(String.valueOf(account.serverUrl));
            edTxtLogin.setText(account.login);
            edTxtPassword.setText(account.password);
        }

        // The assignment keeps the reference, so hideForm can remove this same interceptor when
        // the form closes another way.
        activity.registerKeyEventInterceptor(formBackHandler = new AppActivity.KeyInterceptor() {
            @Override
            public boolean interceptKey(int keyCode, KeyEvent event) {
                boolean handled = true;
                // Only the release of back is consumed; the press and every other key return false
                // and pass on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    resetAllInputFields();
                    hideForm();
                    activity.unregisterKeyEventInterceptor(this);
                } else
                    handled = false;

                return handled;
            }
        });
    }

    /**
     * Registers no back interceptor, so formBackHandler still holds whatever an earlier show left
     * there.
     */
    private static void showWithoutKeyInterceptor(UserAccount account) {
        showForm();
        NativeAuthForm.account = account;
    }

    public static String getLogin() {
        // Trimmed, so surrounding spaces never reach a request; requestNetwork builds its
        // basic-auth header from this login and the password.
        return edTxtLogin.getText().toString().trim();
    }

    public static String getPassword() {
        return edTxtPassword.getText().toString().trim();
    }

    public static String getServer() {
        return edTxtServer.getText().toString().trim();
    }

    public static boolean isServerFieldVisible() {
        return edTxtServer.getVisibility() == View.VISIBLE;
    }

    private static void showForm() {
        // The form is attached on the caller's thread, while the recolor is posted to the UI
        // thread.
        ViewUtils.show(view, rootContainer);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusBarBackground.setColor(Color.parseColor(AUTH_FORM_STATUSBAR_COLOR));
                AndroidCompatibility.setViewBackground(rootContainer, statusBarBackground);
            }
        });
        // запрет дравера
        activity.drawerController.lockDrawers();
    }

    static void hideForm() {
        ViewUtils.hide(view);
        activity.unregisterKeyEventInterceptor(formBackHandler);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusBarBackground.setColor(Color.parseColor(CONTENT_STATUSBAR_COLOR));
                AndroidCompatibility.setViewBackground(rootContainer, statusBarBackground);
            }
        });
    }

    /**
     * Consumes back releases for as long as it is registered; resetAllFieldsBecauseSuccess,
     * resetAllFieldsBecauseFail and the Reset and Stop runnables each unregister it when a request
     * ends.
     */
    public static AppActivity.KeyInterceptor disableButtonHandler = new AppActivity.KeyInterceptor() {
        @Override
        public boolean interceptKey(int keyCode, KeyEvent event) {
            return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
            // Swallows the back button release so it does nothing
        }
    };

    public static void resetAllFieldsBecauseSuccess() {
        // The activity's progress indicator is hidden on the calling thread; the rest is posted to
        // the UI thread because it touches views.
        activity.setProgressVisibility(View.GONE);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                activity.unregisterKeyEventInterceptor(disableButtonHandler);

                // The fields are cleared before hiding, so a later show(null), which does not
                // clear them itself, starts empty.
                resetAllInputFields();

                hideForm();


            }
        });
    }

    /**
     * Keeps the entered values and leaves the form open, so it only ends the progress state and
     * the back-key block.
     */
    public static void resetAllFieldsBecauseFail() {
        activity.setProgressVisibility(View.GONE);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.unregisterKeyEventInterceptor(disableButtonHandler);
            }
        });
    }

    public static void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the form view's window token, so the keyboard is closed for the window the form is
        // attached to.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void resetAllInputFields() {
        // setText(null) empties each field; the OTP field is not touched here.
        edTxtServer.setText(null);
        edTxtLogin.setText(null);
        edTxtPassword.setText(null);
    }

    static void resetCurrentAuthType() {
        // Clears the captcha and OTP flags kept on Authorization; ResetFormRunnable calls this as
        // its last step.
        Authorization.isCaptchaEnabled = false;
        Authorization.isOtpEnabled = false;
    }

    static void showAccountList() {
        TopmostFragments.show(AccountListFragment.class);
    }

    public static void showMessageBox(String message) {
        MessageBoxFragment.show(Utils.getResourceString(R.string.accountDataMessageBoxTitle), message);
    }

    public static void showServerField() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the field and swaps the hint row: the plus text becomes INVISIBLE and
                // keeps its space, while the description becomes GONE and collapses.
                edTxtServer.setVisibility(View.VISIBLE);

                plusText.setVisibility(View.INVISIBLE);
                actionText.setText("СКРЫТЬ АДРЕС");
                descText.setVisibility(View.GONE);
            }
        });
    }

    public static void hideServerField() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                edTxtServer.setVisibility(View.GONE);
            }
        });


        // The address field hides at once, but the hint row comes back only after 700 ms on a
        // separate thread, unless the field has been shown again. An interrupt just shortens the wait.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Views are touched only from the UI thread, so the restore is posted back there
                // after the sleep, and the visibility check sees the field's current state.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isServerFieldVisible()) {
                            return;
                        }
                        plusText.setVisibility(View.VISIBLE);
                        actionText.setText("УКАЗАТЬ АДРЕС");
                        descText.setVisibility(View.VISIBLE);
                    }
                });
            }
        }.start();
    }
}
