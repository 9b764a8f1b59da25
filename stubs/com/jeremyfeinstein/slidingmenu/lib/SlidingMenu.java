// Stand-in for the SlidingMenu library, which no registry serves: two layers, the menu behind and
// the content above it. Opening slides the content right (leaving behindOffset of it in view);
// a drag from the left edge opens, a drag left or a tap on the shown strip of content closes.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private final int mTouchSlop;
    private final int mEdge;
    private int mBehindOffset;
    private float mOffset;
    private boolean mOpen;
    private ValueAnimator mAnimator;
    private OnOpenedListener mOnOpenedListener;
    private OnClosedListener mOnClosedListener;

    private float mDownX, mDownY, mDownOffset;
    private boolean mTracking, mDragging;

    public SlidingMenu(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mEdge = (int) (24 * density);
        mBehindOffset = (int) (80 * density);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(View.INVISIBLE);
        mAbove = new FrameLayout(context);
        mAbove.setBackgroundColor(Color.WHITE);
        addView(mBehind, behindParams());
        addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getMenu() {
        return mBehind.getChildCount() > 0 ? mBehind.getChildAt(0) : null;
    }

    /** Width in px of the content that stays in view while the menu is open. */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        mBehind.setLayoutParams(behindParams());
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return mOpen;
    }

    public void toggle() {
        animateTo(!mOpen);
    }

    public void showContent() {
        animateTo(false);
    }

    private LayoutParams behindParams() {
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.rightMargin = mBehindOffset;
        return lp;
    }

    private int menuWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, width - mBehindOffset);
    }

    private void setOffset(float offset) {
        mOffset = Math.max(0, Math.min(menuWidth(), offset));
        mAbove.setTranslationX(mOffset);
        mBehind.setVisibility(mOffset > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void animateTo(final boolean open) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        float target = open ? menuWidth() : 0;
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
        setOffset(mOffset);
        // Listeners are called here, as the slide starts; the library calls onOpened and onClosed
        // only once the slide has finished.
        boolean changed = mOpen != open;
        mOpen = open;
        if (changed) {
            if (open && mOnOpenedListener != null) {
                mOnOpenedListener.onOpened();
            } else if (!open && mOnClosedListener != null) {
                mOnClosedListener.onClosed();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setOffset(mOpen ? menuWidth() : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownOffset = mOffset;
                mDragging = false;
                // open: the content strip belongs to the menu; closed: only the left edge
                mTracking = mOpen ? mDownX >= mOffset : mDownX <= mEdge;
                return mOpen && mTracking;
            case MotionEvent.ACTION_MOVE:
                return mTracking && startDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return mTracking;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && (mDragging || startDrag(ev))) {
                    setOffset(mDownOffset + ev.getX() - mDownX);
                }
                return mTracking;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    float moved = ev.getX() - mDownX;
                    // Open or closed is chosen by drag distance alone, past a third of the menu
                    // width; the library also uses fling velocity.
                    animateTo(mOpen ? moved > -menuWidth() / 3f : moved > menuWidth() / 3f);
                } else if (mTracking && mOpen) {
                    showContent();
                }
                mTracking = mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    animateTo(mOpen);
                }
                mTracking = mDragging = false;
                return true;
            default:
                return mTracking;
        }
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }
}
