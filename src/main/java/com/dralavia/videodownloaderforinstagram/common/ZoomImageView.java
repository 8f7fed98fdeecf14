/*
 * Shows an image through a matrix that is refit to the view whenever the drawable or the view size
 * changes. Pinch and double tap both go through zoomTo, which tracks a scale relative to the
 * fitted size, while drags translate the matrix directly. After every change, fitBounds centres or
 * clamps the image so no gap opens at an edge. The matrix and scale are shared state that
 * resetMatrix returns to the fitted 1x.
 */
package com.dralavia.videodownloaderforinstagram.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and zooms from 1x to 4x by pinch, toggles 1x/2x on a double tap,
 * and pans while zoomed.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Zoom relative to the fitted size set by resetMatrix, kept in 1..MAX_SCALE by zoomTo; it is
     * tracked separately because the matrix also holds the fit scale.
     */
    private float scale = 1f;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw with setImageMatrix instead of applying its own
        // fitting.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap goes to 2x about the tap point, or back to 1x from any zoom above
                // 1x, such as 3.5x after a pinch.
                zoomTo(scale > 1f ? 1f : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Pans only while zoomed; at 1x, fitBounds would centre the image again anyway.
                if (scale > 1f) {
                    matrix.postTranslate(-dx, -dy);
                    fitBounds();
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        return true;
    }

    private void zoomTo(float target, float focusX, float focusY) {
        float next = Math.max(1f, Math.min(MAX_SCALE, target));
        // Scales by the ratio of the new scale to the current one, so the result lands on the
        // target. For example, going from 2x toward a target of 6, next is clamped to 4 and the
        // matrix is scaled by 2 about the focus.
        matrix.postScale(next / scale, next / scale, focusX, focusY);
        scale = next;
        fitBounds();
    }

    /**
     * Fits the image inside the view, centred, at 1x.
     */
    private void resetMatrix() {
        Drawable d = getDrawable();
        // Without a laid-out size or an intrinsic image size no fit can be computed, so the matrix
        // stays as it is until a later size change or drawable calls this again.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Keeps the image from leaving a gap at an edge.
     */
    private void fitBounds() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
            float dx = 0;
            float dy = 0;
            // A side no larger than the view is centred; a larger side is shifted so its edge
            // meets the view's edge, for example a left edge at 30 moves by -30.
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }
}
