// Stand-in for the SwipeMenuListView library, which no registry serves: a ListView whose rows slide
// left on a horizontal swipe to show the menu the SwipeMenuCreator built for them; a tap on a menu
// item calls OnMenuItemClickListener with the row's adapter position. OnSwipeListener gets the
// list position (headers counted) when a swipe starts and ends.
package com.baoyz.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Rows here open only by a leftward swipe and cannot be opened or closed from code; the library
 * also offers setSwipeDirection, smoothOpenMenu and smoothCloseMenu.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * In the library this method returns a boolean, and returning true keeps the menu open;
         * here it returns nothing and the tapped row always slides shut.
         */
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    private final int mTouchSlop;

    private float mDownX, mDownY, mDownOffset;
    private int mTouchPosition = INVALID_POSITION;
    private SwipeRow mTouchRow;
    private SwipeRow mOpenRow;
    private boolean mDecided, mSwiping, mSwallow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onTouchEvent(ev);
    }

    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDecided = mSwiping = mSwallow = false;
                mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
                View child = getChildAt(mTouchPosition - getFirstVisiblePosition());
                mTouchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
                if (mOpenRow != null && mOpenRow != mTouchRow) {
                    mOpenRow.animateOffset(0);
                    mOpenRow = null;
                } else if (mOpenRow != null && mDownX < getWidth() - mOpenRow.getOffset()) {
                    // a touch on the content of the open row closes it
                    mOpenRow.animateOffset(0);
                    mOpenRow = null;
                    mSwallow = true;
                    return true;
                }
                mDownOffset = mTouchRow != null ? mTouchRow.getOffset() : 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mSwallow) {
                    return true;
                }
                float dx = ev.getX() - mDownX;
                if (!mSwiping) {
                    float dy = ev.getY() - mDownY;
                    if (mDecided || mTouchRow == null || mTouchRow.menuWidth() == 0
                            || (Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop)) {
                        return false;
                    }
                    mDecided = true;
                    if (Math.abs(dx) <= Math.abs(dy)) {
                        return false;
                    }
                    mSwiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSwipeStart(mTouchPosition);
                    }
                }
                mTouchRow.setOffset(mDownOffset - dx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwallow) {
                    mSwallow = false;
                    return true;
                }
                if (!mSwiping) {
                    return false;
                }
                mSwiping = false;
                if (mTouchRow.getOffset() > mTouchRow.menuWidth() / 2f) {
                    mTouchRow.animateOffset(mTouchRow.menuWidth());
                    mOpenRow = mTouchRow;
                } else {
                    mTouchRow.animateOffset(0);
                    if (mOpenRow == mTouchRow) {
                        mOpenRow = null;
                    }
                }
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeEnd(mTouchPosition);
                }
                return true;
            default:
                return mSwiping || mSwallow;
        }
    }

    /** A list row: the menu laid at the right edge, the adapter's view over it. */
    private class SwipeRow extends FrameLayout {
        private final LinearLayout mMenuView;
        private final SwipeMenu mMenu;
        private View mContent;
        private int mPosition;
        private float mOffset;
        private ValueAnimator mAnimator;

        SwipeRow(Context context, SwipeMenu menu) {
            super(context);
            mMenu = menu;
            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            mMenuView.setVisibility(View.INVISIBLE);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                mMenuView.addView(itemView(menu.getMenuItems().get(i), i));
            }
            addView(mMenuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private View itemView(SwipeMenuItem item, final int index) {
            LinearLayout view = new LinearLayout(getContext());
            view.setOrientation(LinearLayout.VERTICAL);
            view.setGravity(Gravity.CENTER);
            if (item.getBackground() != null) {
                view.setBackground(item.getBackground());
            }
            if (item.getIcon() != 0) {
                ImageView icon = new ImageView(getContext());
                icon.setImageResource(item.getIcon());
                view.addView(icon);
            }
            if (item.getTitle() != null) {
                TextView title = new TextView(getContext());
                title.setText(item.getTitle());
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                title.setTextColor(item.getTitleColor());
                title.setGravity(Gravity.CENTER);
                view.addView(title);
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnMenuItemClickListener != null) {
                        mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
                    }
                    animateOffset(0);
                    if (mOpenRow == SwipeRow.this) {
                        mOpenRow = null;
                    }
                }
            });
            int width = item.getWidth() > 0 ? item.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        View getContent() {
            return mContent;
        }

        void bind(View content, int position) {
            mPosition = position;
            if (content != mContent) {
                if (mContent != null) {
                    removeView(mContent);
                }
                mContent = content;
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
                if (content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            setOffset(0);
        }

        int menuWidth() {
            if (mMenuView.getWidth() > 0) {
                return mMenuView.getWidth();
            }
            int width = 0;
            for (SwipeMenuItem item : mMenu.getMenuItems()) {
                width += Math.max(0, item.getWidth());
            }
            return width;
        }

        float getOffset() {
            return mOffset;
        }

        void setOffset(float offset) {
            mOffset = Math.max(0, Math.min(menuWidth(), offset));
            if (mContent != null) {
                mContent.setTranslationX(-mOffset);
            }
            mMenuView.setVisibility(mOffset > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        void animateOffset(float target) {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            mAnimator = ValueAnimator.ofFloat(mOffset, target).setDuration(200);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Float) animation.getAnimatedValue());
                }
            });
            mAnimator.start();
        }
    }

    /** Wraps each row of the given adapter in a SwipeRow. */
    private class RowAdapter implements ListAdapter {
        /**
         * Unlike the library's adapter wrapper, this one does not implement WrapperListAdapter.
         */
        private final ListAdapter mAdapter;

        RowAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
            if (row == null) {
                // The library sets the row's item view type on the menu before the creator fills
                // it; here the creator gets a menu with no view type.
                SwipeMenu menu = new SwipeMenu();
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new SwipeRow(getContext(), menu);
            } else if (row == mOpenRow) {
                mOpenRow = null;
            }
            row.bind(mAdapter.getView(position, row.getContent(), row), position);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
