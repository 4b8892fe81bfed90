/*
 * Default look of the app: a toolbar colour with optional normal and large images, and a progress
 * bar colour, plus a helper that turns these into a background drawable.
 */
package com.midavel.android.app_config;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * The application's look settings.
 */
public class AppConfig {
    public final ControllerSettings controllerSettings = new ControllerSettings();

    public static class ControllerSettings {
        public final ToolbarBackground toolbarBackground = new ToolbarBackground();
        public int progressBarColor = Color.parseColor("#72d5fc");

        public static class ToolbarBackground {
            public int color = Color.parseColor("#556574");
            public Drawable image = null;
            public Drawable imageLarge = null;
        }
    }

    /**
     * The large image on large screens, the image otherwise, and the colour when no image is set.
     */
    public static Drawable createBackgroundConsideringLargeScreens(Resources resources, int color, Drawable image, Drawable imageLarge) {
        // Masking keeps only the size class; sizes rise from small to xlarge, so >= LARGE covers
        // large and extra-large screens.
        int screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (imageLarge != null && screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return imageLarge;
        }
        // A fresh ColorDrawable is made on each call.
        return image != null ? image : new ColorDrawable(color);
    }
}
