package com.selvono.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.xsimple.crm.formal.R;

/**
 * Title bar of the BaseActivity screens (view_header): a back button on the left, the title in
 * the middle and an optional text button on the right. BaseActivity.initTopBar* fill it in.
 */
public class HeaderView extends RelativeLayout {

    private BackButton mLeftBtn;
    private TextView mTitleTV;
    private Button mRightBtn;

    public HeaderView(Context context) {
        super(context);
        init(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_header, this, true);
        mLeftBtn = (BackButton) findViewById(R.id.header_left_btn);
        mTitleTV = (TextView) findViewById(R.id.header_title);
        mRightBtn = (Button) findViewById(R.id.header_right_btn);
        // With a translucent status bar the bar takes the status bar's height as top padding,
        // so its text stays below the status bar.
        setFitsSystemWindows(true);
        if (getBackground() == null) {
            setBackgroundResource(R.color.ui_primary);
        }
    }

    public void setTitle(String title) {
        mTitleTV.setText(title == null ? "" : title);
    }

    /**
     * Shows the back button. With a null listener a click finishes the Activity.
     */
    public void setLeftListenner(final OnLeftClickListenner listenner) {
        mLeftBtn.setVisibility(View.VISIBLE);
        if (listenner != null) {
            mLeftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listenner.onClick();
                }
            });
        }
    }

    public void hideLeft() {
        mLeftBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the right button with the given text; a click calls the listener.
     */
    public void setRight(String text, final OnRightClickListenner listenner) {
        if (TextUtils.isEmpty(text)) {
            hideRight();
            return;
        }
        mRightBtn.setText(text);
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenner != null) {
                    listenner.onClick();
                }
            }
        });
    }

    public void hideRight() {
        mRightBtn.setVisibility(View.GONE);
    }

    public interface OnLeftClickListenner {
        void onClick();
    }

    public interface OnRightClickListenner {
        void onClick();
    }
}
