/*
 * Starts the portal's web app. execute moves to the UI thread and downloads the app map for the
 * server. When the map arrives it either reports FAILED, or opens a web page, starts the app at
 * the server address, shows the action bar, unlocks the side menu and reports LOADED.
 */
package com.midavel.android;

import com.midavel.android.app.SiteMap;
import com.midavel.android.functional.Fn;
import com.midavel.android.net.DownloadAppMapJson;
import com.midavel.android.web.WebViewFragment;

import java.net.URL;

import org.json.JSONObject;

/**
 * Starts the portal's web application: loads its app map and opens its start page.
 */
public class AppStarter {
    private final AppActivity activity;

    public AppStarter(AppActivity activity) {
        this.activity = activity;
    }

    public void execute(final URL server, JSONObject authJson, final Fn.VoidUnary<SiteMap.Status> done) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new DownloadAppMapJson() {
                    @Override
                    protected void onPostExecute(JSONObject appMap) {
                        // A null map means the download failed; nothing is shown and the content
                        // area stays as it was.
                        if (appMap == null) {
                            done.apply(SiteMap.Status.FAILED);
                            return;
                        }
                        WebViewFragment page = new WebViewFragment("", activity);
                        activity.getNavigator().addPage(page);
                        page.fireStartApp(server.toString());
                        activity.getSupportActionBar().show();
                        activity.drawerController.unlockDrawers();
                        done.apply(SiteMap.Status.LOADED);
                    }
                }.execute(server);
            }
        });
    }
}
