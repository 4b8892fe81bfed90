/*
 * Loads an image from a URL. update shows the progress bar and hides the error on the calling
 * thread, which must therefore be the UI thread. It then downloads and decodes on a new thread and
 * posts the result back through AppActivity.instance.
 */
package com.midavel.android.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image in the background and shows it, or the error text.
 */
public class ImageUpdater {

    public void update(final String url, final ImageView imageView, final ProgressBar progressBar, final TextView error) {
        progressBar.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream in = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final Bitmap image = bitmap;
                AppActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if (image != null) {
                            imageView.setImageBitmap(image);
                        } else {
                            error.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }.start();
    }
}
