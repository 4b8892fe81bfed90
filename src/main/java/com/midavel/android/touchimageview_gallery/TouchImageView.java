/*
 * Lets a two-finger pinch scale the displayed image around the pinch point. Every touch goes to
 * the gesture detector. When a pinch begins, the current image matrix is copied and the view
 * switches to matrix scaling. Each scale step then multiplies that matrix and applies it.
 */
package com.midavel.android.touchimageview_gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that a pinch zooms.
 */
public class TouchImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Copying the matrix that the current scale type produced keeps the image from
                // jumping when MATRIX takes over.
                matrix.set(getImageMatrix());
                setScaleType(ScaleType.MATRIX);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Factors are relative to the previous event and compose, so 1.1 followed by 1.2
                // gives 1.32 overall. No lower or upper limit is applied.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Consuming every event keeps the detector receiving the rest of the gesture.
        return true;
    }
}
