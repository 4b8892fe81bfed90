/*
 * Controls the splash and its progress view: it shows the splash on first start and hides it on
 * either authorization result. Every change is posted to the activity's UI thread, so auth
 * callbacks from background threads may call it.
 */
package com.midavel.android.context;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;

/**
 * The splash over the content while the app starts, with the progress of the start authorization.
 */
public class SplashController implements AppActivity.AuthObserver, AppActivity.FirstStartObserver {
    private final Activity activity;

    public SplashController(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        setVisibility(R.id.splash, View.VISIBLE);
    }

    public void hide() {
        setVisibility(R.id.splash, View.GONE);
    }

    public void onStartAuth() {
        setVisibility(R.id.splashProgress, View.VISIBLE);
    }

    public void onFinishAuth(Context context) {
        setVisibility(R.id.splashProgress, View.GONE);
    }

    /**
     * The context must be the AppActivity, or the cast fails; the response goes to every
     * registered auth observer.
     */
    public void throwSuccessAuthCallback(Context context, String response) {
        ((AppActivity) context).notifyAuthAllSuccess(response);
    }

    @Override
    public void onAuthSuccess(String response) {
        hide();
    }

    @Override
    public void onAuthFail(String response) {
        hide();
    }

    @Override
    public void onFirstStart() {
        show();
    }

    private void setVisibility(final int viewId, final int visibility) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(viewId).setVisibility(visibility);
            }
        });
    }
}
