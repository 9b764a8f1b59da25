/*
 * Lets a long press lift a grid cell and drag a snapshot of it anywhere in the window. Until a
 * drag starts, onTouchEvent stores each touch point. onItemLongClick then draws the cell into a
 * bitmap, dims the cell and adds the image to the root view's overlay under the finger. While
 * mDragImage is non-null a drag is in progress: moves reposition the image, and release or cancel
 * runs endDrag to remove it and restore the cell. Release also reports the drop.
 */
package com.selvono.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * GridView whose cells can be dragged (移动) out of it: a long press lifts the cell, its image
 * follows the finger over the whole window, and on release onYiDongListenner.drag reports the
 * cell's position and the drop point: x from this grid's left edge, y upwards from its top edge
 * (a drop 40 px above the grid gives y = 40).
 */
public class YiDongGridview extends GridView implements AdapterView.OnItemLongClickListener {

    public interface onYiDongListenner {
        void drag(int fromPosition, int x, int y);
    }

    private boolean mYidongEnnable = true;
    private onYiDongListenner mOnYiDongListenner;

    private int mFromPosition = INVALID_POSITION;
    private View mFromView;
    private BitmapDrawable mDragImage;
    private View mOverlayHost;
    private float mTouchX, mTouchY;
    private int mCellOffsetX, mCellOffsetY;
    /**
     * The grid's top-left corner in the root view's coordinates, set at drag start; moveImage adds
     * it to grid-relative touch points to place the overlay image.
     */
    private final int[] mGridInHost = new int[2];

    public YiDongGridview(Context context) {
        this(context, null);
    }

    public YiDongGridview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(this);
    }

    public void setYidongEnnable(boolean enable) {
        mYidongEnnable = enable;
    }

    public void setOnYiDongListenner(onYiDongListenner listenner) {
        mOnYiDongListenner = listenner;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A cell of zero width is rejected because a zero-sized bitmap can't be created; returning
        // false starts no drag.
        if (!mYidongEnnable || mOnYiDongListenner == null || view.getWidth() == 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        mDragImage = new BitmapDrawable(getResources(), bitmap);
        mDragImage.setAlpha(200);
        mFromPosition = position;
        mFromView = view;
        mFromView.setAlpha(0.3f);
        // The finger's offset inside the cell, taken from the last point onTouchEvent stored. A
        // touch at (130, 80) on a cell whose left and top are (100, 50) gives (30, 30), so the
        // image keeps that point under the finger.
        mCellOffsetX = (int) mTouchX - view.getLeft();
        mCellOffsetY = (int) mTouchY - view.getTop();

        mOverlayHost = getRootView();
        int[] grid = new int[2];
        int[] host = new int[2];
        getLocationInWindow(grid);
        mOverlayHost.getLocationInWindow(host);
        // Example: grid at (0, 200) in the window and root at (0, 0) gives (0, 200).
        mGridInHost[0] = grid[0] - host[0];
        mGridInHost[1] = grid[1] - host[1];
        mOverlayHost.getOverlay().add(mDragImage);
        moveImage(mTouchX, mTouchY);
        // Keeps parents such as a scroll view from taking over the rest of the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stored on every down, and on every event before a drag, so onItemLongClick reads where
        // the finger is when the press fires.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || mDragImage == null) {
            mTouchX = ev.getX();
            mTouchY = ev.getY();
        }
        if (mDragImage == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveImage(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Saved first, since endDrag resets mFromPosition.
                int from = mFromPosition;
                endDrag();
                mOnYiDongListenner.drag(from, (int) ev.getX(), (int) -ev.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        // Every event is consumed during a drag, so the grid itself does not scroll or click.
        return true;
    }

    private void moveImage(float x, float y) {
        int left = mGridInHost[0] + (int) x - mCellOffsetX;
        int top = mGridInHost[1] + (int) y - mCellOffsetY;
        mDragImage.setBounds(left, top, left + mDragImage.getBitmap().getWidth(), top + mDragImage.getBitmap().getHeight());
        mOverlayHost.invalidate();
    }

    private void endDrag() {
        mOverlayHost.getOverlay().remove(mDragImage);
        mDragImage = null;
        if (mFromView != null) {
            mFromView.setAlpha(1f);
            mFromView = null;
        }
        mFromPosition = INVALID_POSITION;
        // The grid's own handler never saw the drag events; a synthetic cancel clears its pressed
        // and long-press state.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }
}
