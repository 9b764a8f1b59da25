/*
 * Draws its drawable through a matrix that is the product of a base matrix, which fits the
 * picture, and a supplementary matrix holding the user's zoom and pan. resetMatrix recomputes the
 * fit and clears the supplementary matrix whenever the drawable or the size changes. Gesture
 * callbacks change only mSuppMatrix. checkAndApply then composes both into mDrawMatrix, moves the
 * picture back so its edges stay in place, and passes the result to ImageView. getScale reads
 * mSuppMatrix, so 1 means fitted.
 */
package com.selvono.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView for looking at one picture: it starts fitted and centred, pinch zooms (1x to 4x of
 * the fitted size), double tap toggles between fitted and 2.5x at the tapped point, and a drag
 * pans the zoomed picture without letting its edges leave the view.
 */
public class PhotoView extends ImageView {

    /**
     * Both limits apply to mSuppMatrix's scale, so they are relative to the fit: 4 means four
     * times the fitted size.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /** Fits the drawable into the view. */
    private Matrix mBaseMatrix;
    /** The user's zoom and pan on top of the fit. */
    private Matrix mSuppMatrix;
    private Matrix mDrawMatrix;
    /**
     * Scratch storage reused by getScale and checkAndApply.
     */
    private final float[] mValues = new float[9];
    private final RectF mRect = new RectF();
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mBaseMatrix = new Matrix();
        mSuppMatrix = new Matrix();
        mDrawMatrix = new Matrix();
        // The MATRIX scale type makes ImageView draw through setImageMatrix; other scale types
        // would ignore the matrix.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Example: scale 3.5 pinched by 1.5 targets 5.25, which is capped to 4, so the
                // factor applied about the focus point is 4/3.5, about 1.14.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = target / scale;
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                checkAndApply();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Two-finger movement is left to the scale gesture.
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                // GestureDetector gives distances as old minus new position, hence the sign flip.
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                checkAndApply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1.01 margin allows for float error after zooming back. At scale 1 the factor
                // is 2.5; at scale 3 it is 1/3, which returns the picture to fit.
                float target = getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE;
                float factor = target / getScale();
                mSuppMatrix.postScale(factor, factor, e.getX(), e.getY());
                checkAndApply();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only for a tap not followed by a second tap, so a double tap does not also
                // click.
                return performClick();
            }
        });
        resetMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // While zoomed, a pager or scroll view around us must not take the drag.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(getScale() > 1.01f);
        }
        // With a drawable every event is claimed, so the detectors see the whole gesture.
        return true;
    }

    /** Current zoom relative to the fitted picture (1 = fitted). */
    private float getScale() {
        mSuppMatrix.getValues(mValues);
        // Only uniform scales and translations are posted, so MSCALE_X alone gives the zoom.
        return mValues[Matrix.MSCALE_X];
    }

    /** Fits the drawable into the view, centred, and drops any zoom. */
    private void resetMatrix() {
        if (mSuppMatrix == null) {
            return; // called by ImageView's constructor before init
        }
        mSuppMatrix.reset();
        mBaseMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: a 2000x1000 drawable in a 1000x1000 view without padding gives scale 0.5 and a
        // 1000x500 picture, moved down 250 to centre it. With no drawable or a zero size, the base
        // stays identity.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            float scale = Math.min(vw / dw, vh / dh);
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate(getPaddingLeft() + (vw - dw * scale) / 2f,
                    getPaddingTop() + (vh - dh * scale) / 2f);
        }
        apply();
    }

    /** Keeps the picture centred when smaller than the view, and its edges at the view's otherwise. */
    private void checkAndApply() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        apply();
        // Mapping the intrinsic bounds through the draw matrix gives the picture's place in the
        // view; it is compared with the full width and height, padding included.
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDrawMatrix.mapRect(mRect);
        float vw = getWidth();
        float vh = getHeight();
        float dx = 0;
        float dy = 0;
        if (mRect.width() <= vw) {
            dx = (vw - mRect.width()) / 2f - mRect.left;
        } else if (mRect.left > 0) {
            dx = -mRect.left;
        } else if (mRect.right < vw) {
            dx = vw - mRect.right;
        }
        if (mRect.height() <= vh) {
            dy = (vh - mRect.height()) / 2f - mRect.top;
        } else if (mRect.top > 0) {
            dy = -mRect.top;
        } else if (mRect.bottom < vh) {
            dy = vh - mRect.bottom;
        }
        // The correction goes into mSuppMatrix so that it lasts, and is then applied again.
        mSuppMatrix.postTranslate(dx, dy);
        apply();
    }

    private void apply() {
        // The supplementary matrix is posted after the base, so it works in view coordinates and
        // gesture focus points can be used as they are.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }
}
