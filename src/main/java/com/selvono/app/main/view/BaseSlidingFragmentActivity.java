/*
 * Base for sliding-menu fragment activities. On creation it hides the soft keyboard, locks
 * portrait orientation, stores itself as the context in two fields and applies translucent status
 * styling. On restart it calls BaseActivity.getDeviceStatus().
 */
package com.selvono.app.main.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import com.selvono.app.other.BaseActivity;
import com.selvono.utils.SetActionBar;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

    protected Context ct;
    protected Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //软键盘默认隐藏
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //只竖屏
        // Both fields point to this activity, and getContext returns mContext.
        ct = mContext = this;
        SetActionBar.setTranslucentStatus(this);

    }
    @Override
    protected void onRestart() {
        super.onRestart();
        BaseActivity.getDeviceStatus();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public Context getContext() {
        return mContext;
    }
}
