package com.midavel.android.fragments;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment whose views keep no saved state: they are built anew from the data.
 */
public class NoViewSaveFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        disableStateSaving(getView());
    }

    private static void disableStateSaving(View view) {
        view.setSaveEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                disableStateSaving(group.getChildAt(i));
            }
        }
    }
}
