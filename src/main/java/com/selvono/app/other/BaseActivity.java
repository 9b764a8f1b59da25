package com.selvono.app.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selvono.AppContext;
import com.selvono.app.login.view.LoginActivity;
import com.selvono.data.PreferenceUtils;
import com.selvono.utils.KeyBoardUtils;
import com.selvono.utils.SetActionBar;
import com.selvono.widget.HeaderView;

/**
 * Base of most screens: keyboard hidden on entry, portrait only, translucent status bar, and
 * the title bar (a HeaderView under the id the screen names) filled in by initTopBar*.
 */
public class BaseActivity extends Activity {

    protected Context ct;

    /** The title bar set up last, for refreshTitle. */
    private HeaderView mHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 软键盘默认隐藏; the adjust mode set in the manifest is kept.
        int adjust = getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | adjust);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //只竖屏
        ct = this;
        SetActionBar.setTranslucentStatus(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getDeviceStatus();
    }

    /**
     * Title bar with the title only.
     */
    public void initTopBarOnlyTitle(int headerId, String title) {
        HeaderView header = findHeader(headerId);
        if (header == null) {
            return;
        }
        header.setTitle(title);
        header.hideLeft();
        header.hideRight();
    }

    /**
     * Title bar with the title and a back button that closes the screen.
     */
    public void initTopBarLeftAndTitle(int headerId, String title) {
        initTopBarLeftAndTitle(headerId, title, null);
    }

    /**
     * Title bar with the title and a back button that calls the listener instead (or closes the
     * screen when it is null).
     */
    public void initTopBarLeftAndTitle(int headerId, String title, HeaderView.OnLeftClickListenner listenner) {
        HeaderView header = findHeader(headerId);
        if (header == null) {
            return;
        }
        header.setTitle(title);
        header.setLeftListenner(listenner);
        header.hideRight();
    }

    /**
     * Title bar with a back button that closes the screen, the title, and a right text button.
     */
    public void initTopBarAll(int headerId, String title, String rightText, HeaderView.OnRightClickListenner listenner) {
        HeaderView header = findHeader(headerId);
        if (header == null) {
            return;
        }
        header.setTitle(title);
        header.setLeftListenner(null);
        header.setRight(rightText, listenner);
    }

    /**
     * Changes the title of the title bar set up last.
     */
    public void refreshTitle(String title) {
        if (mHeaderView != null) {
            mHeaderView.setTitle(title);
        }
    }

    /**
     * Hides the soft keyboard.
     */
    public void hindInput() {
        KeyBoardUtils.closeKeybord(this);
    }

    /**
     * Checks whether the server has locked this device out (LoginPresenter sets the pref
     * clear_client then). If so, every screen is closed and the login screen, which then only
     * shows the lock notice, is brought up.
     */
    public static void getDeviceStatus() {
        AppContext app = AppContext.getInstance();
        if (app == null) {
            return;
        }
        if (PreferenceUtils.getInstance().getBoolean("clear_client", false)) {
            Intent intent = new Intent(app, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            app.startActivity(intent);
        }
    }

    /**
     * The HeaderView with the id. A plain ViewGroup under the id gets a HeaderView added.
     */
    private HeaderView findHeader(int headerId) {
        View view = findViewById(headerId);
        HeaderView header = null;
        if (view instanceof HeaderView) {
            header = (HeaderView) view;
        } else if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof HeaderView) {
            header = (HeaderView) ((ViewGroup) view).getChildAt(0);
        } else if (view instanceof ViewGroup) {
            header = new HeaderView(this);
            ((ViewGroup) view).addView(header, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (header != null) {
            mHeaderView = header;
        }
        return header;
    }
}
