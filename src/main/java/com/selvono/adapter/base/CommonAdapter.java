package com.selvono.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a List of items, all rows from one layout. A subclass fills a row in
 * convert(). Clicks on child views of a row can be handed out with setOnInViewClickListener.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mDatas;
    protected final int mItemLayoutId;

    /**
     * Child view id to the listener for clicks on that view in any row.
     */
    private final SparseArray<onInternalClickListener> mInViewListeners = new SparseArray<onInternalClickListener>();

    public CommonAdapter(Context context, List<T> mDatas, int itemLayoutId) {
        this.mContext = context;
        this.mDatas = mDatas;
        this.mItemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
        convert(viewHolder, getItem(position));
        bindInViewListeners(viewHolder, position);
        return viewHolder.getConvertView();
    }

    public abstract void convert(ViewHolder helper, T item);

    /**
     * Reports clicks on the child view viewId of every row, with the row's position and item.
     */
    public void setOnInViewClickListener(int viewId, onInternalClickListener listener) {
        mInViewListeners.put(viewId, listener);
        notifyDataSetChanged();
    }

    private void bindInViewListeners(final ViewHolder viewHolder, final int position) {
        for (int i = 0; i < mInViewListeners.size(); i++) {
            final int viewId = mInViewListeners.keyAt(i);
            final onInternalClickListener listener = mInViewListeners.valueAt(i);
            View child = viewHolder.getView(viewId);
            if (child == null) {
                continue;
            }
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is the one the row shows now, as the row may have been recycled.
                    listener.OnClickListener(viewHolder.getConvertView(), v, position, getItem(position));
                }
            });
        }
    }

    public interface onInternalClickListener {
        void OnClickListener(View parentV, View v, Integer position, Object values);
    }
}
