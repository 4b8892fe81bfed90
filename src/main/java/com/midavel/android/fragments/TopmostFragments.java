/*
 * Keeps at most one fragment per class in the R.id.topmost container and toggles its visibility.
 * Both methods post their work to the UI thread, which is the only place the private map is read
 * or written. show creates and adds a fragment on first use, and on later calls only unhides the
 * cached one. hide acts only on a fragment that show has already created. Commits allow state
 * loss, so a call that arrives after the activity saved its state is not rejected.
 */
package com.midavel.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;

import com.midavel.android.AppActivity;
import com.midavel.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragments shown over the content, one instance per class. May be called from any thread.
 */
public class TopmostFragments {
    private static final Map<Class<? extends Fragment>, Fragment> fragments = new HashMap<Class<? extends Fragment>, Fragment>();

    public static void show(final Class<? extends Fragment> fragmentClass) {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = AppActivity.instance.getFragmentManager();
                Fragment fragment = fragments.get(fragmentClass);
                if (fragment == null) {
                    try {
                        // Needs a public no-argument constructor. Any failure is rethrown
                        // unchecked on the UI thread.
                        fragment = fragmentClass.newInstance();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // Cached before the add so that later show and hide calls find the same
                    // instance. Entries are never removed.
                    fragments.put(fragmentClass, fragment);
                    fragmentManager.beginTransaction().add(R.id.topmost, fragment).commitAllowingStateLoss();
                } else {
                    fragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();
                }
            }
        });
    }

    public static void hide(final Class<? extends Fragment> fragmentClass) {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = fragments.get(fragmentClass);
                // A hide before any show of that class does nothing.
                if (fragment != null) {
                    AppActivity.instance.getFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
                }
            }
        });
    }
}
