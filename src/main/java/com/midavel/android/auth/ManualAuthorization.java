/*
 * Validates the native login form, normalises the server URL, and checks the credentials against
 * the server. On success it stores or replaces the account and either starts the app or resets the
 * form. The usual order is checkDataBeforeExecutingRequest, then prepareForRequest, then
 * submitAuthFormData, whose asynchronous callback sorts the response by RequestState. The static
 * captchaKey and otpKey carry the codes from the first step to the third. When the server asks for
 * a captcha or a one-time password, the callback opens CaptchaOtpDialogFragment with everything
 * needed to try again.
 */
package com.midavel.android.auth;

import android.os.Bundle;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountListFragment;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.app.SiteMap;
import com.midavel.android.functional.Fn;
import com.midavel.android.plugin.RequestState;

import java.net.URL;
import java.util.regex.Pattern;

public class ManualAuthorization {
    private static AppActivity activity = AppActivity.instance;
    /**
     * Written only by checkDataBeforeExecutingRequest after validation passes. prepareForRequest
     * reads them for MANUAL requests, so a direct call uses the codes from the last check, or null
     * before any check.
     */
    private static String captchaKey;
    private static String otpKey;

    /**
     * When the server field is hidden, the login goes to the profile request from the network, not
     * to prepareForRequest, and the captcha and code values are stored but not used on that path.
     */
    public static void checkDataBeforeExecutingRequest(boolean isCaptchaEnabled, boolean isOtpEnabled, String captchaCode, String otpCode) {
        NativeAuthForm.hideSoftKeyboard();

        if (isDataValid(NativeAuthForm.getServer(), NativeAuthForm.getLogin(), NativeAuthForm.getPassword())) {
            captchaKey = captchaCode;
            otpKey = otpCode;

            if (NativeAuthForm.isServerFieldVisible()) {
                prepareForRequest(Authorization.AuthType.MANUAL, NativeAuthForm.getServer(), NativeAuthForm.getLogin(), NativeAuthForm.getPassword(),
                        isCaptchaEnabled, isOtpEnabled);
            } else {
                AuthActivity.requestProfilesFromBitrixNetwork(SocialNetworksAuthorization.BITRIX);
            }
        } else {
            NativeAuthForm.showMessageBox(Utils.getResourceString(R.string.errorAllFieldsMustBeFilled));
        }
    }

    /**
     * Example: with the server field hidden, login "a" and password "" give false, and the server
     * value is never looked at.
     */
    private static boolean isDataValid(String server, String login, String password) {
        // Server field can be invisible
        boolean fieldsAreFilled;
        if (NativeAuthForm.isServerFieldVisible()) {
            fieldsAreFilled = !server.isEmpty() && !login.isEmpty() && !password.isEmpty();
        } else {
            fieldsAreFilled = !login.isEmpty() && !password.isEmpty();
        }

        return fieldsAreFilled;
    }

    public static void prepareForRequest(
            final Authorization.AuthType authType,
            final String originalServer,
            final String originalLogin,
            final String originalPassword,
            final boolean isCaptchaEnabled,
            final boolean isOtpEnabled
    ) {
        // Intercept key events while the request is running
        activity.registerKeyEventInterceptor(NativeAuthForm.disableButtonHandler);
        // Start progress bar, end on completion of all requests to the server
        activity.setProgressVisibility(View.VISIBLE);

        // Bitrix24 service domains are always accessed over https
        Pattern bitrixDomainZone = Pattern.compile("bitrix24\\.\\w+$");
        URL validServerUrl = Utils.makeValidUrl(originalServer);
        // Example: a plain http URL whose host ends in the pattern's name followed by a dot and a
        // word-character zone is changed to https. Any other host, or a URL that is already https,
        // is left as it is.
        if (validServerUrl != null
                && bitrixDomainZone.matcher(validServerUrl.getHost()).find()
                && validServerUrl.getProtocol().equals("http")) {
            validServerUrl = Utils.setUrlProtocol(validServerUrl, "https");
        }
        // Checked on the raw text, so an address containing a space or a backslash is rejected
        // even when makeValidUrl returned a URL.
        boolean spacesExist = originalServer.contains(" ");
        boolean backslashesExist = originalServer.contains("\\");

        // Checking url on valid
        if (validServerUrl != null && !spacesExist && !backslashesExist) {
            if (authType == Authorization.AuthType.MANUAL) {
                submitAuthFormData(validServerUrl, originalServer, originalLogin, originalPassword, captchaKey, otpKey, isCaptchaEnabled, isOtpEnabled);
            } else if (authType == Authorization.AuthType.SOCIAL) {
                // The SOCIAL path passes only the URL and credentials, and the captcha and code
                // flags are not used.
                SocialNetworksAuthorization.createPortal(validServerUrl, originalLogin, originalPassword);
            }
        } else {
            // Error: Invalid protocol or server
            NativeAuthForm.resetAllFieldsBecauseFail();
            NativeAuthForm.showMessageBox(Utils.getResourceString(R.string.errorInvalidUrlFormat));
        }
    }

    // It checking authorization only
    public static void submitAuthFormData(
            final URL validServerUrl,
            final String originalServer,
            final String originalLogin,
            final String originalPassword,
            final String captchaKey,
            final String otpKey,
            final boolean isCaptchaEnabled,
            final boolean isOtpEnabled
    ) {
        activity.setProgressVisibility(View.VISIBLE);
        // Read before the request so that later steps can tell whether the same account is logging
        // in again.
        final UserAccount currentAccount = AccountStorage.fromPreferences();
        // The one-time password is appended to the password
        String newPassword = originalPassword;

        // Only true values are written to these shared Authorization fields.
        if (isCaptchaEnabled) {
            Authorization.isCaptchaEnabled = true;
            Authorization.captchaWord = captchaKey;
        }

        if (isOtpEnabled) {
            Authorization.isOtpEnabled = true;
            // Example: password "secret" with code "123456" sends "secret123456". originalPassword
            // stays without the code for a retry.
            newPassword += otpKey;
        }

        final UserAccount newAccount = new UserAccount(validServerUrl, originalLogin, newPassword);

        // The authorization data for comparison on changes
        final boolean accountDataIsUnchanged = currentAccount != null
                && newAccount.equals(currentAccount)
                && newAccount.password.equals(currentAccount.password);

        // Captured before the request, so it reflects the accounts that existed before this login
        // was added.
        final boolean thereWereNoAccountsBeforeEditing = AccountStorage.isEmpty();
        URL checkoutUrl = Utils.appendUrlPath(validServerUrl, Utils.getCheckoutUrlPath());

        Authorization.asyncRequest(checkoutUrl, newAccount.login, newAccount.password, Authorization.Cookie.IGNORE,
                new Fn.VoidUnary<Authorization.Response>() {
                    @Override
                    public void apply(final Authorization.Response authResponse) {
                        if (authResponse.responseStatus == RequestState.Success) {

                            // When the form is editing an account, the old entry is removed first
                            // so that a changed server or login does not leave a second copy
                            // behind.
                            if (NativeAuthForm.getAccount() != null) {
                                // If user edit account, old account should be removed
                                AccountStorage.removeWithoutClearingPrefs(NativeAuthForm.getAccount());
                            }

                            // An application password from the server replaces the stored
                            // password, including any one-time code that was appended.
                            if (authResponse.responseJson.has("appPassword")) {
                                // The server issued an application password, use it instead
                                newAccount.password = authResponse.responseJson.optString("appPassword");
                            }

                            newAccount.storeAuthorization(authResponse);
                            AccountStorage.addOrUpdate(newAccount);

                            // Authorization data is saved for the same account logging in again,
                            // or when the app is not yet marked as authorised.
                            if (accountDataIsUnchanged || (!activity.mPref.getAuthStatus())) {
                                Authorization.saveData(newAccount, Utils.getCheckoutUrlPath(), authResponse);
                            }

                            if (accountDataIsUnchanged) {
                                // It is the same user
                                AccountStorage.resetCurrentAccountDeletionStatus();
                            }

                            // For the first account, the form is reset only after the app starter
                            // reports back. Otherwise it is reset at once.
                            if (thereWereNoAccountsBeforeEditing) {
                                activity.mAppStarter.execute(newAccount.serverUrl, authResponse.responseJson, new Fn.VoidUnary<SiteMap.Status>() {
                                    @Override
                                    public void apply(SiteMap.Status status) {
                                        NativeAuthForm.resetAllFieldsBecauseSuccess();
                                    }
                                });
                            } else {
                                NativeAuthForm.resetAllFieldsBecauseSuccess();
                            }

                            activity.notifyAuthAllSuccess(authResponse.responseBody);

                            AccountListFragment.showOrNotDummy();
                        } else if (authResponse.responseStatus == RequestState.WrongCordovaVersion) {
                            NativeAuthForm.resetAllFieldsBecauseFail();
                            NativeAuthForm.showMessageBox(Utils.getAuthorizationResponseMessage(authResponse));
                        } else if (authResponse.responseStatus == RequestState.StatusFail) {
                            NativeAuthForm.resetAllFieldsBecauseFail();
                            activity.notifyAuthAllFail(authResponse.responseBody);

                            // A failure that asks for a captcha or a code opens the dialog instead
                            // of showing a message. The bundle holds the original password without
                            // the code, so a retry can append a new one.
                            if (authResponse.responseJson.has("captchaCode") || authResponse.responseJson.has("needOtp")) {
                                Bundle args = new Bundle();
                                args.putString("bundleValidServerUrl", validServerUrl.toString());
                                args.putString("bundleOriginalServer", originalServer);
                                args.putString("bundleOriginalLogin", originalLogin);
                                args.putString("bundleOriginalPassword", originalPassword);

                                if (authResponse.responseJson.has("captchaCode")) {
                                    // Get captcha sid
                                    String captchaSid = authResponse.responseJson.optString("captchaCode");
                                    Authorization.captchaSid = captchaSid;

                                    // Generate captcha url
                                    String captchaUrl = validServerUrl.toString() + "/mobile/?captcha_sid=" + captchaSid;
                                    // Always true inside this branch. When there is no captcha,
                                    // the key is absent and the dialog's getBoolean falls back to
                                    // false.
                                    args.putBoolean("bundleEnabledCaptcha", authResponse.responseJson.has("captchaCode"));
                                    args.putString("bundleCaptchaUrl", captchaUrl);
                                }

                                // Only the string "true" turns the code field on. optString also
                                // turns a JSON boolean true into "true". A needOtp of "false"
                                // opens a dialog with both inputs hidden.
                                args.putBoolean("bundleEnabledOtp", authResponse.responseJson.optString("needOtp", "false").equals("true"));

                                CaptchaOtpDialogFragment captchaOtpForm = new CaptchaOtpDialogFragment();
                                captchaOtpForm.setArguments(args);
                                captchaOtpForm.show(activity.getFragmentManager(), "CaptchaOtp");
                            } else {
                                NativeAuthForm.showMessageBox(Utils.getAuthorizationResponseMessage(authResponse));
                            }
                        } else if (authResponse.responseStatus == RequestState.NotExecutedRequest) {
                            // A failed request is reported; the credentials are never resent over plain HTTP
                            activity.setProgressVisibility(View.GONE);
                            // Unregisters the key interceptor that prepareForRequest registered,
                            // so key events reach the form again.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.unregisterKeyEventInterceptor(NativeAuthForm.disableButtonHandler);
                                }
                            });
                            activity.notifyAuthAllFail(authResponse.responseBody);
                            NativeAuthForm.showMessageBox(Utils.getAuthorizationResponseMessage(authResponse));
                        } else {
                            // A failed request is reported; the credentials are never resent over plain HTTP
                            activity.setProgressVisibility(View.GONE);
                            // Does the same as the NotExecutedRequest branch for any other status.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.unregisterKeyEventInterceptor(NativeAuthForm.disableButtonHandler);
                                }
                            });
                            activity.notifyAuthAllFail(authResponse.responseBody);
                            NativeAuthForm.showMessageBox(Utils.getAuthorizationResponseMessage(authResponse));
                        }
                    }
                }
        );
    }
}
