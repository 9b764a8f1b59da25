package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.selvono.app.other.WebViewActivity;
import com.selvono.app.other.WebViewTestActivity;

/**
 * Root layout that tells from its own size whether the soft keyboard is up. The window must
 * resize for the keyboard (adjustResize). The H5 screens read the public fields and are told
 * through their showKeyboard()/hideKeyboard() when the keyboard comes up or goes down.
 */
public class RelativeLayoutEx extends RelativeLayout {

    /** True while the soft keyboard is up. */
    public boolean isShow;
    /** Full height of the layout, without the keyboard. */
    public int mHeight;
    /** Height the keyboard takes, measured the last time it came up. */
    public int mKeyboardHeight;

    public RelativeLayoutEx(Context context) {
        super(context);
    }

    public RelativeLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > mHeight) {
            mHeight = h;
        }
        // A loss of more than a quarter of the full height is taken as the keyboard; smaller
        // changes are bars or the like.
        boolean show = mHeight - h > mHeight / 4;
        if (show) {
            mKeyboardHeight = mHeight - h;
        }
        if (show != isShow) {
            isShow = show;
            // Posted, as the screens change layout params, which must not happen inside layout.
            post(new Runnable() {
                @Override
                public void run() {
                    notifyHost();
                }
            });
        }
    }

    private void notifyHost() {
        Context context = getContext();
        if (context instanceof WebViewActivity) {
            if (isShow) {
                ((WebViewActivity) context).showKeyboard();
            } else {
                ((WebViewActivity) context).hideKeyboard();
            }
        } else if (context instanceof WebViewTestActivity) {
            if (isShow) {
                ((WebViewTestActivity) context).showKeyboard();
            } else {
                ((WebViewTestActivity) context).hideKeyboard();
            }
        }
    }
}
