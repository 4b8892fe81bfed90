/*
 * Sets a view's background drawable through View.setBackground.
 */
package com.midavel.android.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

public class AndroidCompatibility {

    public static void setViewBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
