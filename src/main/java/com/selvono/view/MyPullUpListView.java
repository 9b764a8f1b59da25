package com.selvono.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that tells its callback when the user has scrolled to the last row (to load more).
 * It adds no header or footer, so getAdapter() returns the adapter that was set.
 */
public class MyPullUpListView extends ListView implements AbsListView.OnScrollListener {

    public interface MyPullUpListViewCallBack {
        void scrollBottomState();
    }

    private MyPullUpListViewCallBack mCallBack;

    public MyPullUpListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public MyPullUpListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public MyPullUpListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public void setMyPullUpListViewCallBack(MyPullUpListViewCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Told once the scroll has stopped with the last row in sight.
        if (scrollState == SCROLL_STATE_IDLE && mCallBack != null && getCount() > 0
                && getLastVisiblePosition() == getCount() - 1) {
            mCallBack.scrollBottomState();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
