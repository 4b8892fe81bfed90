/*
 * Fetches appmap.json from a portal on a background thread, parses it, and publishes the result in
 * the static appMap for other code such as WebViewFragment to read. Any failure is printed and
 * yields null, which leaves the previous appMap in place.
 */
package com.midavel.android.net;

import android.os.AsyncTask;

import com.midavel.android.Utils;
import com.midavel.android.cache.stream.StringStreamIO;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Loads the app map of the portal; null when it can't be had.
 */
public class DownloadAppMapJson extends AsyncTask<URL, Void, JSONObject> {
    public static final String APP_MAP_PATH = "/mobile/appmap.json";
    // the last app map loaded
    public static JSONObject appMap = null;

    protected URL serverUrl;

    @Override
    protected JSONObject doInBackground(URL... urls) {
        // Only the first URL is used. It is kept in serverUrl, which is protected and so readable
        // by subclasses.
        serverUrl = urls[0];
        try {
            InputStream in = Utils.appendUrlPath(serverUrl, APP_MAP_PATH).openStream();
            JSONObject result = new JSONObject(StringStreamIO.INSTANCE.read(in));
            in.close();
            // Set only after a successful parse, so a failed download never clears a map loaded
            // earlier.
            appMap = result;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
