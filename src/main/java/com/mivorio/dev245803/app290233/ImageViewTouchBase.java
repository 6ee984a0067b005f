/*
 * The matrix shown is always the base matrix followed by the supplementary one. The base fits and
 * centres the drawable and is rebuilt on every layout and every new bitmap; the supplementary
 * matrix holds the user's zoom and pan. Every change is posted to the supplementary matrix, then
 * center() keeps the image in view, and then the product is applied again. getScale reads the
 * supplementary matrix alone, so 1 means fitted, whatever the bitmap's size.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fits its bitmap into the view (scale 1) through a base matrix and zooms and pans
 * it through a second matrix. zoomTo(scale, durationMs) animates the scale with Easing.
 */
public abstract class ImageViewTouchBase extends ImageView {
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    /**
     * Scratch array reused by getScale, so no array is allocated per call.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Bound to the thread that creates the view; it runs the frames of the zoom animation.
     */
    private final Handler handler = new Handler();
    private final float maxZoom = 3f;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Sets the view up; runs at the end of the constructor.
     */
    protected void init() {
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Called with the new scale after every change of the zoom.
     */
    protected void onZoom(float scale) {
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A new bitmap drops the old zoom and pan before it is fitted.
        suppMatrix.reset();
        fitToView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitToView();
    }

    /**
     * Fits the drawable into the view, centred: this is scale 1.
     */
    private void fitToView() {
        Drawable d = getDrawable();
        baseMatrix.reset();
        // Without a drawable, or before the view has a size, the base matrix stays the identity.
        if (d != null && getWidth() > 0 && getHeight() > 0)
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        center();
        setImageMatrix(getImageViewMatrix());
    }

    private Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    /**
     * Zooms to scale about the view's centre over durationMs, easing out.
     */
    public void zoomTo(float scale, final float durationMs) {
        final float centerX = getWidth() / 2f, centerY = getHeight() / 2f;
        final float oldScale = getScale(), deltaScale = scale - oldScale;
        final long startTime = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            public void run() {
                // Elapsed time is capped at durationMs, so the last frame runs with t equal to
                // durationMs and stops reposting. Frames repeat about every 16 ms.
                float t = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
                zoomTo(oldScale + Easing.easeOutCubic(t, deltaScale, durationMs), centerX, centerY);
                if (t < durationMs)
                    handler.postDelayed(this, 16);
            }
        });
    }

    /**
     * Zooms to scale at once, keeping the point (centerX, centerY) of the view in place.
     */
    protected void zoomTo(float scale, float centerX, float centerY) {
        // The scale is applied relative to the current one: going from 1.5 to 3 posts a factor of
        // 2 about the given point.
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        center();
        setImageMatrix(getImageViewMatrix());
        onZoom(getScale());
    }

    public void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        center();
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Centres the image along a side where it is smaller than the view, and closes any gap at the
     * edges along a side where it is larger.
     */
    private void center() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageViewMatrix().mapRect(rect);
        suppMatrix.postTranslate(centerOffset(rect.left, rect.right, getWidth()),
                centerOffset(rect.top, rect.bottom, getHeight()));
    }

    private static float centerOffset(float start, float end, int size) {
        if (end - start < size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }
}
