/*
 * Logs a user into a portal. asyncRequest posts the login and password to a checkout URL on a new
 * thread, adding captcha fields when captcha is on, and hands the parsed reply to a callback. The
 * session cookie from each reply is kept in a static field and, when asked, sent with later
 * requests. saveData and clearData write the outcome into the app preferences through
 * AppActivity.instance, and CaptchaDownloader fetches a captcha image for the dialog.
 */
package com.midavel.android.auth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.cache.stream.StringStreamIO;
import com.midavel.android.functional.Fn;
import com.midavel.android.plugin.RequestState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authorization on a portal through its checkout path.
 */
public class Authorization {
    public enum Cookie { USE, IGNORE }

    public enum AuthType { MANUAL, SOCIAL }

    public static class Response {
        public RequestState responseStatus;
        public JSONObject responseJson;
        public String responseBody;
    }

    /**
     * These static flags and values are shared by all requests and must be set before asyncRequest
     * for the captcha fields to be sent.
     */
    public static boolean isCaptchaEnabled = false;
    public static String captchaWord;
    public static String captchaSid;
    public static boolean isOtpEnabled = false;

    // the portal's session cookie from the last reply
    private static String sessionCookie = null;

    /**
     * Sends the credentials in the background and calls back on that thread.
     */
    public static void asyncRequest(final URL checkoutUrl, final String login, final String password,
                                    final Cookie cookie, final Fn.VoidUnary<Response> callback) {
        new Thread() {
            @Override
            public void run() {
                // The callback runs on this background thread, so it must post any view work to
                // the UI thread.
                callback.apply(request(checkoutUrl, login, password, cookie));
            }
        }.start();
    }

    private static Response request(URL checkoutUrl, String login, String password, Cookie cookie) {
        try {
            HttpURLConnection connection = (HttpURLConnection) checkoutUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Enabling output makes HttpURLConnection send a POST carrying the form body below.
            connection.setDoOutput(true);
            // The cookie goes out only when asked for and after an earlier reply has set one.
            if (cookie == Cookie.USE && sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            String body = "login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            if (isCaptchaEnabled) {
                body += "&captcha_word=" + URLEncoder.encode(String.valueOf(captchaWord), "UTF-8")
                        + "&captcha_sid=" + URLEncoder.encode(String.valueOf(captchaSid), "UTF-8");
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            // Replies with status 400 or above are read from the error stream, so their bodies are
            // still parsed.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Only the name=value part before the first semicolon is kept; attributes such as
                // Path or Expires are dropped.
                sessionCookie = setCookie.split(";")[0];
            }
            String reply = StringStreamIO.INSTANCE.read(in);
            in.close();
            return parseResponse(reply);
        } catch (IOException e) {
            e.printStackTrace();
            Response response = new Response();
            response.responseStatus = RequestState.NotExecutedRequest;
            response.responseBody = "";
            return response;
        }
    }

    public static Response parseResponse(String reply) {
        Response response = new Response();
        response.responseBody = reply;
        try {
            // A reply that is not a JSON object gives NotJsonResponse and leaves responseJson
            // null. A missing status reads as an empty string and so gives StatusFail, while a
            // status of success gives Success.
            response.responseJson = new JSONObject(reply);
            String status = response.responseJson.optString("status");
            if (status.equals("success")) {
                response.responseStatus = RequestState.Success;
            } else if (status.equals("wrong_cordova_version")) {
                response.responseStatus = RequestState.WrongCordovaVersion;
            } else {
                response.responseStatus = RequestState.StatusFail;
            }
        } catch (JSONException e) {
            response.responseStatus = RequestState.NotJsonResponse;
        }
        return response;
    }

    /**
     * Makes the account current.
     */
    public static void saveData(UserAccount account, String checkoutPath, Response response) {
        // Each setter commits on its own, so the account, server, last reply and status true are
        // written one after another.
        Pref pref = AppActivity.instance.mPref;
        pref.setAccount(account);
        pref.setServer(account.serverUrl);
        pref.setLastResponse(response.responseBody);
        pref.setAuthStatus(true);
    }

    public static void clearData() {
        Pref pref = AppActivity.instance.mPref;
        // The stored server is left in place.
        pref.setAccount(null);
        pref.setLastResponse(null);
        pref.setAuthStatus(false);
    }

    public static Response newFakeSuccessAuthorizationResponse() {
        // A success with an empty JSON object and an empty body; UserAccount.storeAuthorization
        // finds no push id in it.
        Response response = new Response();
        response.responseStatus = RequestState.Success;
        response.responseJson = new JSONObject();
        response.responseBody = "";
        return response;
    }

    public static class CaptchaDownloader extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                InputStream in = new URL(urls[0]).openStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            CaptchaOtpDialogFragment.setCaptcha(bitmap);
        }
    }
}
