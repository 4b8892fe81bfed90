/*
 * Shows a portal page in a WebView with JavaScript on, and hides the activity's progress indicator
 * each time a page finishes loading. The URL comes from the constructor or is replaced later by
 * fireStartApp, which resolves the start page from the last downloaded app map. If the view
 * already exists the page loads at once; otherwise onCreateView loads it.
 */
package com.midavel.android.web;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.net.DownloadAppMapJson;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A portal page in a WebView.
 */
public class WebViewFragment extends Fragment {
    private final AppActivity activity;
    private String url;
    private WebView webView;

    /**
     * The activity passed here, not getActivity(), is used to build the WebView and to control the
     * progress indicator.
     */
    public WebViewFragment(String url, AppActivity activity) {
        this.url = url;
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                activity.setProgressVisibility(View.GONE);
            }
        });
        // An empty URL leaves the WebView blank until fireStartApp supplies one.
        if (!url.isEmpty()) {
            webView.loadUrl(url);
        }
        return webView;
    }

    /**
     * Loads the start page that the server's app map names.
     */
    public void fireStartApp(String serverUrl) {
        try {
            // Needs DownloadAppMapJson.appMap loaded first. Utils.appendUrlPath appends its
            // startPage value to the server URL.
            url = Utils.appendUrlPath(new URL(serverUrl), DownloadAppMapJson.appMap.optString("startPage")).toString();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        // Before onCreateView the URL is only stored, and onCreateView loads it once the view is
        // built.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }
}
