/*
 * Keeps the opened web pages as a list whose last entry is the current one. Each addPage replaces
 * the fragment in the content view, and clear removes only that current fragment before emptying
 * the list.
 */
package com.midavel.android;

import android.app.Activity;

import com.midavel.android.web.WebViewFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages opened in the content area; the last one is shown.
 */
public class Navigator {
    private final Activity activity;
    private final List<WebViewFragment> pages = new ArrayList<WebViewFragment>();

    public Navigator(Activity activity) {
        this.activity = activity;
    }

    public void addPage(WebViewFragment page) {
        pages.add(page);
        activity.getFragmentManager().beginTransaction().replace(R.id.content, page).commitAllowingStateLoss();
    }

    public WebViewFragment getCurrentPage() {
        // Null when no page is open.
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    void clear() {
        if (!pages.isEmpty()) {
            activity.getFragmentManager().beginTransaction().remove(getCurrentPage()).commitAllowingStateLoss();
            pages.clear();
        }
    }
}
