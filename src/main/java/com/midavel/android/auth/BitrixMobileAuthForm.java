/*
 * Shows a one-field form for a server address over the app's topmost view group, and on Save
 * either reports a problem or downloads the server's app map JSON. The static fields are set once,
 * when the class is first loaded, from AppActivity.instance, so that activity must exist before
 * any method here is first called, and the same inflated view is reused for every add or edit.
 * When the download starts, AppMapJson pushes an empty web page onto the navigator. On a non-null
 * result it hides the form and passes the server URL to that page.
 */
package com.midavel.android.auth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app.AccountJoystick;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.net.DownloadAppMapJson;
import com.midavel.android.view.ViewUtils;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;

public class BitrixMobileAuthForm {
    static AppActivity activity = AppActivity.instance;
    static LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    /**
     * Inflated once with a null parent, so the form keeps no layout parent until ViewUtils.show
     * attaches it. Both addNewUser and editUser show this same instance.
     */
    static View view = layoutInflater.inflate(R.layout.auth_form_bitrix_mobile, null);
    static EditText edTxtServer;
    static Button btnSave;

    public static void addNewUser() {
        showForm(null);
    }

    public static void editUser(String url) {
        showForm(url);
    }

    public static void hideAuthForm() {
        ViewUtils.hide(view);
    }

    /**
     * A null url gives an empty field for a new account, and a non-null url pre-fills it for
     * editing. Drawers are locked while the form is on screen.
     */
    private static void showForm(String url) {
        // Init some components
        ViewUtils.show(view, Utils.getAppTopMostViewGroup());
        activity.drawerController.lockDrawers();
        edTxtServer = (EditText) view.findViewById(R.id.server);

        if (url != null) {
            edTxtServer.setText(url);
        } else {
            edTxtServer.setText(null);
        }

        btnSave = (Button) view.findViewById(R.id.buttonSave);
        // Setting the listener replaces any earlier one, so showing the form again does not stack
        // up click handlers.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
                // Getting field values
                String server = edTxtServer.getText().toString();
                // Only an empty string is rejected here, so a value of just spaces passes and is
                // trimmed to an empty string before it reaches Utils.makeValidUrl.
                if (server.isEmpty()) {
                    MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.errorAllFieldsMustBeFilled));
                } else {
                    if (activity.isNetworkAvailable()) {
                        new AppMapJson().execute(Utils.makeValidUrl(server.trim()));
                    } else {
                        MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.noInternetConnection));
                    }
                }
            }
        });
    }

    static void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the shared form view, so the keyboard is hidden only while that
        // view is attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    static class AppMapJson extends DownloadAppMapJson {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.setProgressVisibility(View.VISIBLE);
            // The empty web page is added before the download finishes so that onPostExecute can
            // cast the navigator's current page to WebViewFragment and start the app in it.
            AccountJoystick.onPage = true;
            WebViewFragment webFragment = new WebViewFragment("", activity);
            activity.getNavigator().addPage(webFragment);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            // A null result means the server did not give a usable app map. Only the progress
            // indicator is hidden and an error is shown, and the form stays open for another try.
            if (result != null) {
                hideAuthForm();
                WebViewFragment webFragment = (WebViewFragment) activity.getNavigator().getCurrentPage();
                webFragment.fireStartApp(serverUrl.toString());
            } else {
                activity.setProgressVisibility(View.GONE);
                // Error: Invalid server
                String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
                MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.errorInvalidServer));
            }
        }
    }
}
