/*
 * Shows a modal alert with a title, a message and an OK button over the activity held in
 * AppActivity.instance. The static show posts to the UI thread and packs the title and message
 * into the fragment's arguments bundle. onCreateDialog reads them back when the dialog is built.
 */
package com.midavel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.midavel.android.AppActivity;

/**
 * An alert with one OK button.
 */
public class MessageBoxFragment extends DialogFragment {

    /**
     * May be called from any thread.
     */
    public static void show(final String title, final String message) {
        // Read on the calling thread, so the runnable uses this captured activity even if instance
        // changes before it runs.
        final AppActivity activity = AppActivity.instance;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Arguments rather than fields carry the text, so a dialog that the framework
                // recreates can still read it.
                Bundle args = new Bundle();
                args.putString("title", title);
                args.putString("message", message);
                MessageBoxFragment messageBox = new MessageBoxFragment();
                messageBox.setArguments(args);
                messageBox.show(activity.getFragmentManager(), "MessageBox");
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null listener on OK means the button only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
