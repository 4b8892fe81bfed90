/*
 * Static helpers for URL building and encoding, string resources, authorization messages and
 * restarting the process. The resource and view helpers go through AppActivity.instance, so they
 * need the activity to have been created.
 */
package com.midavel.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.ViewGroup;

import com.midavel.android.auth.Authorization;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Utils {
    private static final String CHECKOUT_URL_PATH = "/mobile/index.php?mobile_action=checkout";

    public static URL appendUrlPath(URL url, String path) {
        try {
            // Trailing slashes are cut before the path is appended, so the path should begin with
            // one: a base ending in /x/ plus /y gives /x/y, while /x plus y gives /xy. A malformed
            // result becomes an unchecked IllegalArgumentException.
            return new URL(url.toString().replaceAll("/+$", "") + path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String getCheckoutUrlPath() {
        return CHECKOUT_URL_PATH;
    }

    public static String getResourceString(int resourceId) {
        return AppActivity.instance.getString(resourceId);
    }

    public static String getAuthorizationResponseMessage(Authorization.Response response) {
        // Every state other than the four named, including NotExecutedRequest, maps to the
        // not-executed message.
        switch (response.responseStatus) {
            case Success:
                return getResourceString(R.string.auth_success);
            case StatusFail:
                return getResourceString(R.string.auth_status_fail);
            case WrongCordovaVersion:
                return getResourceString(R.string.auth_wrong_cordova_version);
            case NotJsonResponse:
                return getResourceString(R.string.auth_not_json);
            default:
                return getResourceString(R.string.auth_not_executed);
        }
    }

    public static ViewGroup getAppTopMostViewGroup() {
        return (ViewGroup) AppActivity.instance.findViewById(R.id.root);
    }

    /**
     * Schedules the launcher activity and ends the process, so the app starts again clean.
     */
    public static void restartTheApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 100 ms from now, after finish and killProcess have ended this process,
        // and its launch intent starts a fresh one; FLAG_CANCEL_CURRENT replaces any earlier
        // pending launch with request code 0.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        activity.finish();
        Process.killProcess(Process.myPid());
    }

    public static void assertNotNull(Object object, String name) {
        if (object == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }

    /**
     * Adds https:// when the address has no scheme; null when no URL results.
     */
    public static URL makeValidUrl(String url) {
        return makeValidUrl(url, "https");
    }

    public static URL makeValidUrl(String url, String protocol) {
        try {
            return new URL(urlHasScheme(url) ? url : protocol + "://" + url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static URL setUrlProtocol(URL url, String protocol) {
        try {
            // Host, port (-1 when none) and file, meaning path plus query, are kept; a #fragment
            // is dropped because getFile leaves it out.
            return new URL(protocol, url.getHost(), url.getPort(), url.getFile());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static boolean urlHasScheme(String url) {
        // A scheme is a letter followed by letters, digits, plus, dot or minus, and then ://. (?s)
        // lets the rest span line breaks. A form like mailto:x has no // and counts as having no
        // scheme.
        return url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*://.*");
    }

    /**
     * Percent-encodes the characters a URL can't hold and keeps the rest as it is.
     */
    public static String encodeURL(String url) throws UnsupportedEncodingException {
        StringBuilder encoded = new StringBuilder();
        // Walking by code point keeps a surrogate pair together, so a character outside the basic
        // plane becomes one four-byte UTF-8 escape.
        for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
            int c = url.codePointAt(i);
            // Printable ASCII stays except the listed characters, and % stays too, so existing
            // escapes survive; a b gives a%20b and é gives %C3%A9.
            if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
                encoded.append((char) c);
            } else {
                // URLEncoder writes a space as +, which is turned into %20 here; a literal + in
                // the input never reaches this line because it is kept above.
                encoded.append(URLEncoder.encode(new String(Character.toChars(c)), "UTF-8").replace("+", "%20"));
            }
        }
        return encoded.toString();
    }

    public static boolean parseJsonBoolean(String value) {
        // YES and true in any case, or exactly 1, are true; null and anything else are false.
        return "YES".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
