/*
 * Main activity of the app. onCreate publishes it in instance and builds the preferences and
 * helpers, then the splash, drawer, navigator and starter, and ends by showing the start screen.
 * Other code reaches it through instance. It registers three kinds of listeners: key interceptors
 * asked before normal key dispatch, observers told of each authorization result, and observers
 * told whenever the start screen is shown. The listener lists are copy-on-write, so a listener may
 * register or unregister during a notification loop without disturbing that loop.
 */
package com.midavel.android;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.context.DrawerController;
import com.midavel.android.context.SliderContext;
import com.midavel.android.context.SplashController;
import com.midavel.android.helpers.UrlRecognizer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The base of the application's activity. The forms read {@link #instance} when their classes load.
 */
public class AppActivity extends SliderContext {
    /**
     * Set at the start of onCreate and never cleared here; static helpers such as Utils and
     * AccountAdapter read it, so they work only after the activity has been created.
     */
    public static AppActivity instance;

    public Pref mPref;
    public AppStarter mAppStarter;

    private Navigator navigator;
    private final AppConfig appConfig = new AppConfig();
    private final List<KeyInterceptor> keyInterceptors = new CopyOnWriteArrayList<KeyInterceptor>();
    private final List<AuthObserver> authObservers = new CopyOnWriteArrayList<AuthObserver>();
    private final List<FirstStartObserver> firstStartObservers = new CopyOnWriteArrayList<FirstStartObserver>();

    public interface KeyInterceptor {
        boolean interceptKey(int keyCode, KeyEvent event);
    }

    public interface AuthObserver {
        void onAuthSuccess(String response);

        void onAuthFail(String response);
    }

    public interface FirstStartObserver {
        void onFirstStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that anything reached while the activity is being set
        // up already finds it.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // mPref must exist before UrlRecognizer.init receives it two lines below.
        mPref = new Pref(this);
        AccountStorage.init(getApplicationContext());
        UrlRecognizer.init(mPref);

        // These must be built before showStartFragment, which clears the navigator and runs the
        // first-start observers.
        mSplashController = new SplashController(this);
        drawerController = new DrawerController();
        navigator = new Navigator(this);
        mAppStarter = new AppStarter(this);

        showStartFragment();
    }

    public void registerKeyEventInterceptor(KeyInterceptor interceptor) {
        // Duplicates are ignored, and an interceptor already present keeps its position instead of
        // moving to the front.
        if (!keyInterceptors.contains(interceptor)) {
            keyInterceptors.add(0, interceptor); // the latest one is asked first
        }
    }

    public void unregisterKeyEventInterceptor(KeyInterceptor interceptor) {
        keyInterceptors.remove(interceptor);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Interceptors are asked newest first, and the first to return true consumes the event, so
        // older interceptors and the normal dispatch never see it; after registering A then B, B
        // decides first.
        for (KeyInterceptor interceptor : keyInterceptors) {
            if (interceptor.interceptKey(event.getKeyCode(), event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Posted to the UI thread, so background threads may call it; visibility takes the View
     * constants.
     */
    public void setProgressVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress).setVisibility(visibility);
            }
        });
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Unlike the key interceptors there is no duplicate check, so an observer added twice is
     * notified twice.
     */
    public void registerAuthObserver(AuthObserver observer) {
        authObservers.add(observer);
    }

    public void registerFirstStartObserver(FirstStartObserver observer) {
        firstStartObservers.add(observer);
    }

    /**
     * Observers run in registration order on the caller's thread.
     */
    public void notifyAuthAllSuccess(String response) {
        for (AuthObserver observer : authObservers) {
            observer.onAuthSuccess(response);
        }
    }

    public void notifyAuthAllFail(String response) {
        for (AuthObserver observer : authObservers) {
            observer.onAuthFail(response);
        }
    }

    /**
     * The start screen: no pages open.
     */
    public void showStartFragment() {
        // Clearing first means the first-start observers act on an empty content area.
        navigator.clear();
        for (FirstStartObserver observer : firstStartObservers) {
            observer.onFirstStart();
        }
    }

    /**
     * Runs the start authorization again once the network is back.
     */
    public void postponeAuthorization() {
        // A new receiver is registered on every call. It ignores connectivity broadcasts while no
        // network is connected, and on the first one that finds a connection it unregisters itself
        // and shows the start screen again.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isNetworkAvailable()) {
                    unregisterReceiver(this);
                    showStartFragment();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public Navigator getNavigator() {
        return navigator;
    }
}
