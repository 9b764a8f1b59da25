package com.selvono.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.selvono.xsimple.crm.formal.R;

/**
 * A tip dialog (dialog_tips) with an optional title, a message and one OK button. The button
 * closes the dialog and then calls the OK listener, if one is set.
 */
public class DialogTips extends Dialog {

    private TextView mTitleTV;
    private TextView mMessageTV;
    private Button mOkBtn;
    private onDialogOkListenner mOkListenner;

    public DialogTips(Context context) {
        super(context, R.style.dialog_tips_style);
        init();
    }

    public DialogTips(Context context, String message) {
        this(context);
        setMessage(message);
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tips);
        mTitleTV = (TextView) findViewById(R.id.dialog_tips_title);
        mMessageTV = (TextView) findViewById(R.id.dialog_tips_message);
        mOkBtn = (Button) findViewById(R.id.dialog_tips_ok);
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mOkListenner != null) {
                    mOkListenner.onClick();
                }
            }
        });
    }

    /**
     * An empty title hides the title line.
     */
    public void setTitle(String title) {
        mTitleTV.setText(title);
        mTitleTV.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String message) {
        mMessageTV.setText(message);
    }

    public void setOkListenner(onDialogOkListenner listenner) {
        mOkListenner = listenner;
    }

    /**
     * Sets the button text as well; an empty text keeps the default.
     */
    public void setOkListenner(String btnText, onDialogOkListenner listenner) {
        if (!TextUtils.isEmpty(btnText)) {
            mOkBtn.setText(btnText);
        }
        mOkListenner = listenner;
    }

    public interface onDialogOkListenner {
        void onClick();
    }
}
