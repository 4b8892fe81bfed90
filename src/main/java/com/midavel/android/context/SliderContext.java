package com.midavel.android.context;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity holding the splash and the side menu.
 */
public class SliderContext extends Activity {
    public static SliderContext instance;
    public SplashController mSplashController;
    public DrawerController drawerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
    }
}
