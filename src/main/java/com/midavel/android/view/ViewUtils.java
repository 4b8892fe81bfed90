package com.midavel.android.view;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * Attaches the view on the calling thread, unless it is attached already.
     */
    public static void show(View view, ViewGroup parent) {
        if (view.getParent() == null) {
            parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public static void hide(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
