/*
 * Runs one social-login step as a background task. params[0] is the service URL, params[1] the
 * request kind and params[2] the network name. The GET in doInBackground carries a basic-auth
 * header built from the native form's login and password, and its parsed JSON reaches
 * onPostExecute on the UI thread. For a client request, the reply's credentials start the chosen
 * network's app, or a browser when that app is missing. For a profiles request, each listed portal
 * URL is queued through ManualAuthorization and the account list is shown.
 */
package com.midavel.android.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountListFragment;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.cache.stream.StringStreamIO;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetworksAuthorization extends AsyncTask<String, Void, JSONObject> {

    private static final AppActivity activity = AppActivity.instance;

    /**
     * Static, so these carry the request kind and network from doInBackground to onPostExecute;
     * onPreExecute resets them at the start of each task.
     */
    private static String currentSocialNetwork = "";
    private static boolean isRequestForProfiles;

    public static final String BASE_URL_NETWORKS = "https://auth.service.example/socservauth.php";
    public static final String BASE_URL_SERVICE_APPENDIX = "?platform=android&service=";


    /**
     * Only REQUEST_PROFILES is tested; any other value in params[1] is handled as a client
     * request.
     */
    public static final String REQUEST_CLIENT = "request_client";
    public static final String REQUEST_PROFILES = "request_profiles";
    public static final String FACEBOOK = "Facebook";
    public static final String VKONTAKTE = "VKontakte";
    public static final String GOOGLE = "GoogleOAuth";
    public static final String BITRIX = "BitrixNetwork";

    /**
     * Package names checked by isAppInstalled to choose between a native app and the browser.
     */
    private final String facebookPackage = "com.facebook.katana";
    private final String vkontaktePackage = "com.vkontakte.android";
    private final String googlePackage = "com.google.android.apps.plus";

    /**
     * Browser fallback bases already hold a query, so startBrowserForAuth adds its parameters with
     * a leading ampersand.
     */
    private final String facebookUri = "https://www.facebook.com/v2.2/dialog/oauth?response_type=token";
    private final String vkontakteUri = "https://oauth.vk.com/authorize?response_type=token";
    private final String googleUri = "https://accounts.google.com/o/oauth2/auth?response_type=token";

    /**
     * If either googleAccount or googleToken is set, the GOOGLE branch skips the account chooser
     * and requests profiles with the stored token.
     */
    public static Account googleAccount = null;
    public static String googleToken = "";
    public static String googleScope = "";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The statics outlive each task, so they are cleared here before doInBackground sets them
        // again.
        googleScope = "";
        currentSocialNetwork = "";
        isRequestForProfiles = false;
        activity.setProgressVisibility(View.VISIBLE);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // Callers must pass at least three elements; fewer throws ArrayIndexOutOfBoundsException
        // here or on the next line.
        if (params[1].equalsIgnoreCase(REQUEST_PROFILES))
            isRequestForProfiles = true;
        currentSocialNetwork = params[2];

        Authorization.Response response = requestNetwork(params[0]);
        // Null whenever requestNetwork caught an IOException or its parse gave no response.
        return response != null ? response.responseJson : null;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);

        // The request failed, there is nothing to parse
        if (jsonObject == null) {
            activity.setProgressVisibility(View.GONE);
            MessageBoxFragment.show(Utils.getResourceString(R.string.accountDataMessageBoxTitle), Utils.getResourceString(R.string.oops_authorization_is_failed));
            return;
        }

        if (!isRequestForProfiles)
            requestAuthFromSocialNetwork(jsonObject);
        else {
            // optString turns a boolean true into "true", so both a JSON boolean and the string
            // are accepted, compared without case.
            if (jsonObject.has("result") && jsonObject.optString("result").equalsIgnoreCase("true")) {

                try {
                    // The same login and the "ap" value are used as credentials for every listed
                    // profile.
                    String login = getLogin(jsonObject);
                    String password = getPassword(jsonObject);

                    // getJSONArray throws JSONException when profiles is missing; that is caught
                    // below and printed.
                    if (jsonObject.getJSONArray("profiles").length() < 1) {
                        activity.setProgressVisibility(View.GONE);
                        MessageBoxFragment.show(Utils.getResourceString(R.string.accountDataMessageBoxTitle), "У данного пользователя нет активных порталов");
                    } else {
                        // With two profiles, this queues two SOCIAL requests with the same login
                        // and password, then resets the form once and shows the list.
                        for (int i = 0; i < jsonObject.getJSONArray("profiles").length(); i++)
                            ManualAuthorization.prepareForRequest(Authorization.AuthType.SOCIAL, getServer(jsonObject.getJSONArray("profiles"), i), login, password, false, false);

                        NativeAuthForm.resetAllFieldsBecauseSuccess();

                        TopmostFragments.show(AccountListFragment.class);
                        AccountListFragment.showOrNotDummy();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                activity.setProgressVisibility(View.GONE);
                MessageBoxFragment.show(Utils.getResourceString(R.string.accountDataMessageBoxTitle), Utils.getResourceString(R.string.oops_authorization_is_failed));
            }
        }
    }

    private Authorization.Response requestNetwork(String url) {
        Authorization.Response result = null;
        InputStream response = null;
        try {
            HttpGet httpGet = new HttpGet(url);
            // BasicScheme.authenticate builds the Authorization header from the form's trimmed
            // login and password, encoded as UTF-8; false marks it as a server header rather than
            // a proxy header.
            Header basicAuthHeader = BasicScheme.authenticate(new UsernamePasswordCredentials(NativeAuthForm.getLogin(), NativeAuthForm.getPassword()), "UTF-8", false);
            httpGet.addHeader(basicAuthHeader);

            URL uri = new URL(url);
            // getPort returns -1 when the URL has no explicit port, so an https URL without one
            // resolves to 443 through getDefaultPort.
            int port = uri.getPort() != -1 ? uri.getPort() : uri.getDefaultPort();
            HttpHost httpHost = new HttpHost(uri.getHost(), port, uri.getProtocol());

            // A new client is created for each request, and its connection manager is shut down
            // after the reply has been read.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httpHost, httpGet);

            response = httpResponse.getEntity().getContent();
            String reply = StringStreamIO.INSTANCE.read(response);
            response.close();
            httpclient.getConnectionManager().shutdown();
            // If any step above throws IOException, this line is skipped and the method returns
            // null.
            result = Authorization.parseResponse(reply);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void requestAuthFromSocialNetwork(JSONObject jsonObject) {
        // The network name is matched without case; a name matching none of the three branches
        // starts nothing.
        if (currentSocialNetwork.equalsIgnoreCase(FACEBOOK)) {
            if (isAppInstalled(facebookPackage)) {
                Intent intent = new Intent();
                intent.setClassName(facebookPackage, "com.facebook.katana.ProxyAuth");
                // The native path reads credentials from the "mobile" object, while the browser
                // path uses "desktop".
                intent.putExtra("client_id", getClientId(jsonObject.optJSONObject("mobile")));
                intent.putExtra("scope", getScope(jsonObject.optJSONObject("mobile")));

                startNativeAppForAuth(intent, activity.getResources().getInteger(R.integer.facebook_request_code));
            } else
                startBrowserForAuth(facebookUri, jsonObject);

        } else if (currentSocialNetwork.equalsIgnoreCase(VKONTAKTE)) {
            if (isAppInstalled(vkontaktePackage)) {
                Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH");
                // Integer.valueOf requires the mobile client_id to be numeric text; otherwise it
                // throws NumberFormatException.
                intent.putExtra("client_id", Integer.valueOf(getClientId(jsonObject.optJSONObject("mobile"))));
                intent.putExtra("scope", getScope(jsonObject.optJSONObject("mobile")));
                intent.putExtra("version", 5.21);

                startNativeAppForAuth(intent, activity.getResources().getInteger(R.integer.vkontakte_request_code));
            } else
                startBrowserForAuth(vkontakteUri, jsonObject);

        } else if (currentSocialNetwork.equalsIgnoreCase(GOOGLE)) {
            if (isAppInstalled(googlePackage)) {
                // The chooser opens only when no account and no token are stored yet; otherwise
                // profiles are requested at once via AuthActivity.
                if (googleAccount == null && googleToken.isEmpty()) {
                    try {
                        // The decoded scope is kept in the static googleScope, so other code can
                        // still read it after this task ends.
                        googleScope = URLDecoder.decode(getScope(jsonObject.optJSONObject("mobile")), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Limits the chooser to the com.google account type, and true makes it prompt
                    // even when only one account exists.
                    Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                                    true, null, null, null, null);
                    // The chosen account comes back through the activity's onActivityResult with
                    // this request code.
                    startNativeAppForAuth(intent, activity.getResources().getInteger(R.integer.google_account_request_code));
                } else
                    AuthActivity.requestProfilesFromNetwork(GOOGLE, googleToken);

            } else
                startBrowserForAuth(googleUri, jsonObject);
        }
    }

    private void startBrowserForAuth(String uri, JSONObject jsonObject) {
        final StringBuilder finalUri = new StringBuilder();
        finalUri.append(uri);
        // Only redirect_uri is URL-encoded, by getRedirectUri; client_id and scope are appended as
        // received.
        finalUri.append("&redirect_uri=" + getRedirectUri(jsonObject.optJSONObject("desktop")));
        finalUri.append("&client_id=" + getClientId(jsonObject.optJSONObject("desktop")));
        finalUri.append("&scope=" + getScope(jsonObject.optJSONObject("desktop")));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUri.toString()));
        activity.startActivity(intent);
    }

    private void startNativeAppForAuth(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    private boolean isAppInstalled(String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean appInstalled;
        try {
            // GET_ACTIVITIES is used only to look the package up; NameNotFoundException means it
            // is not installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    private String getRedirectUri(JSONObject jsonObject) {
        String redirectUri = null;
        try {
            // optString yields an empty string for a missing key, which encodes to an empty value.
            redirectUri = URLEncoder.encode(jsonObject.optString("redirect_uri"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return redirectUri;
    }

    private String getClientId(JSONObject jsonObject) {
        return jsonObject.optString("client_id");
    }

    private String getScope(JSONObject jsonObject) {
        return jsonObject.optString("scope");
    }

    /**
     * Reads the URL field of the profile object at index.
     */
    private String getServer(JSONArray jsonArray, int index) {
        return jsonArray.optJSONObject(index).optString("URL");
    }

    private String getLogin(JSONObject jsonObject) {
        return jsonObject.optString("login");
    }


    private String getPassword(JSONObject jsonObject) {
        return jsonObject.optString("ap");
    }

    /**
     * Builds an account from the given URL and credentials and stores it through
     * AccountStorage.addOrUpdate.
     */
    public static void createPortal(URL url, String login, String pass) {
        UserAccount userAccount = new UserAccount(url, login, pass);
        AccountStorage.addOrUpdate(userAccount);
    }

}
