/*
 * Hosts one WebView page whose URL, title, optional startup JavaScript callback and its argument
 * come from the launching intent, and links that page to native features. onCreate wires views,
 * WebView settings, the JavaScript bridge objects, page and chrome clients and a broadcast
 * receiver, copies the login session into the cookie store, and loads the URL 50 ms later. The
 * page answers through KndFunc, which passes the name of a back-key handler into goBack and names
 * the function that gets voice results. showKeyboard and hideKeyboard move the WebView and a
 * floating voice button, using RelativeLayoutEx measurements and the last touch position.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvono.AppContext;
import com.selvono.access.AccessInstance;
import com.selvono.access.js.AccessoryFunc;
import com.selvono.access.js.CalendarFunc;
import com.selvono.access.js.CaptureFunc;
import com.selvono.access.js.Cloundvolfunc;
import com.selvono.access.js.KndFunc;
import com.selvono.access.js.QcodeFunc;
import com.selvono.access.js.RecordingFunc;
import com.selvono.access.js.SQLiteFunc;
import com.selvono.access.js.VideoFunc;
import com.selvono.data.PreferenceUtils;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.PubConstant;
import com.selvono.widget.RelativeLayoutEx;
import com.selvono.xsimple.crm.formal.R;
import com.sobot.chat.SobotApi;
import com.sobot.chat.api.model.Information;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewTestActivity extends BaseActivity {
    private WebView mWebView;
    String htmlPath;
    /**
     * Name of a page JavaScript function, handed over by KndFunc through IfGoBack; while
     * non-empty, onKeyDown calls it instead of the default back handling.
     */
    private String goBack;

    /**
     * Raw screen Y of the last finger lift, adjusted by the current shift so it stays in the
     * unshifted WebView's coordinates; showKeyboard reads it.
     */
    private int mWebLastTouchY;
    /**
     * How far showKeyboard moved the WebView up, as a positive pixel count applied as a negative
     * top margin.
     */
    private int mOffsetY;
    private int mVisibleHeight;
    private RelativeLayoutEx mMainLayout;

    private View mKeyboardtop_cloundvol;

    private int heightDifference;
    private RelativeLayout mRelativeLayout;
    private ImageView mProgressImage;
    private Handler mHandler = new Handler();
    private Context mContext;
    /**
     * Starts at -1 so the first positive offset always differs from it and gets applied; later
     * equal offsets skip the layout update.
     */
    private int lastOffset = -1;

    private KndFunc mKndFunc;
    private String titleName;
    private String sCallback;
    private String param;
    /**
     * Makes the intent's startup callback run after the first finished page only, not after later
     * navigations.
     */
    private boolean isFirstLoad = true;
    private boolean isService = true;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the notification-click action opens the chat; an ADD_PEOPLE_OK broadcast
            // matches the filter but leads to nothing here.
            if (!PubConstant.ADD_PEOPLE_OK.equals(action) && "sobot_notification_click".equals(action)) {
                Information info = new Information();
                info.setUseVoice(true);
                info.setUid(AppContext.getInstance().getUserCRM_id());
                // The chat user name is the app user name with the stored company name appended
                // directly, with no separator; a missing company name adds an empty string.
                info.setUname(AppContext.getInstance().getUserName() + PreferenceUtils.getInstance().getString("companyName", ""));
                info.setRealname(AppContext.getInstance().getUserName());
                info.setAppkey("YOUR_SOBOT_APP_KEY");
                // 启用智能机器人客服
                info.setArtificialIntelligence(true);
                SobotApi.startSobotChat(WebViewTestActivity.this, info);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_test);
        mContext = this;
        // Views must be looked up first, because every init step after this uses mWebView or
        // mMainLayout.
        initView();
        if (judgeBar()) {
            getFullScrean();
        }
        // Settings, bridges and clients are all set up before the delayed loadUrl, so the first
        // page already sees the bridge objects and triggers the loading animation.
        initWebView();
        initJSExeLocaMethod();
        initWebviewClient();
        initReceiver();
        htmlPath = getIntent().getStringExtra("htmlPath");
        titleName = getIntent().getStringExtra("titleName");
        initTopBarLeftAndTitle(R.id.set_actionbar, titleName);
        Log.e("Tag+++", htmlPath);
        sCallback = getIntent().getStringExtra("sCallback");
        param = getIntent().getStringExtra("param");
        // The cookie store is filled for htmlPath before the load is posted, so the first request
        // carries the session.
        syncCookie(mContext, htmlPath);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(htmlPath);
                mWebView.requestFocus();
            }
        }, 50);
    }

    private void initX5() {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * 同步cookie
     */
    private void syncCookie(Context context, String url) {
        // Wipes every stored cookie, session and persistent, then sets only the OkHttp session for
        // this URL, so the page never sees cookies left by an earlier user or page.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        if (OkHttpManager.getSession() != null) { // none before log-in (the agreement pages)
            cookieManager.setCookie(url, OkHttpManager.getSession());
        }
        // Flushes the cookie changes through CookieSyncManager before the page load posted in
        // onCreate.
        CookieSyncManager.getInstance().sync();
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PubConstant.ADD_PEOPLE_OK);
        filter.addAction("sobot_notification_click");
        // Registered in onCreate and released in onDestroy; the pair must stay balanced or
        // unregisterReceiver throws.
        registerReceiver(receiver, filter);
    }

    private void initView() {
        mMainLayout = (RelativeLayoutEx) findViewById(R.id.layout_main);
        mWebView = (WebView) findViewById(R.id.webview);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.webview_load_view);
        mProgressImage = (ImageView) findViewById(R.id.loading_dialog_view);
        mKeyboardtop_cloundvol = findViewById(R.id.keyboardtop_cloundvol);

        // The floating button above the keyboard starts voice recognition; showKeyboard makes it
        // visible and hideKeyboard hides it.
        mKeyboardtop_cloundvol.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cloundVol();
            }
        });
    }

    private void initWebviewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start shows the spinner overlay; onPageFinished hides it again.
                startAnimation();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                stopAnimation();
                // Calls the intent's callback once with param pasted in as raw JavaScript, for
                // example sCallback "init" and param {"id":1} give javascript:init({"id":1});, and
                // a null param becomes init(null).
                if (sCallback != null && isFirstLoad == true) {
                    mWebView.loadUrl("javascript:" + sCallback + "(" + param + ");");
                    isFirstLoad = false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true consumes tel: links, so the WebView neither loads nor passes them
                // on; other URLs get the default handling.
                if (url.startsWith("tel:")) {
                    return true;
                } else
                    return super.shouldOverrideUrlLoading(view, url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Every origin gets location access at once, with no user prompt, and the grant is
                // not remembered.
                callback.invoke(origin, true, false);//注意个函数，第二个参数就是是否同意定位权限，第三个是是否希望内核记住
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            /**
             * 扩展数据库的容量
             */
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Sets the quota to twice the estimated size, for example 5 MB estimated gives 10
                // MB allowed.
                quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initWebView() {
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        // Remote inspection of the page is turned on only for debuggable builds on KitKat or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        android.webkit.WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // One private app directory serves both the Web SQL database and geolocation data.
        String dbPath = getApplicationContext().getDir("database", MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dbPath);
        webSettings.setGeolocationDatabasePath(dbPath);
        webSettings.setDefaultTextEncodingName("utf-8");
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        //应用缓存
        String appCaceDir = getApplicationContext().getDir("cache", MODE_PRIVATE).getPath();
        // Each load skips the HTTP cache and goes to the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        // The WebView height is fixed to the display's full pixel height; showKeyboard then moves
        // it with a negative top margin.
        layoutParams.height = mContext.getResources().getDisplayMetrics().heightPixels;
        mWebView.setLayoutParams(layoutParams);

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Only ACTION_UP is recorded; while the keyboard is shown, adding mOffsetY
                        // maps the raw Y back to the unshifted layout.
                        mWebLastTouchY = (int) event.getRawY();
                        if (mMainLayout.isShow) {
                            mWebLastTouchY = mWebLastTouchY + mOffsetY;
                        }

                        break;

                    default:
                        break;
                }
                // Returning false leaves the touch to the WebView, so scrolling and taps still
                // work.
                return false;
            }
        });
    }

    /**
     * 显示键盘
     */
    public void showKeyboard() {
        // Aims to keep a 150 px band below the touch visible; e.g. mHeight 2000, keyboard 800,
        // touch 1500 gives touch 1650 and offset 1650-(2000-800)=450, so the WebView moves up 450;
        // a touch at 1000 gives -50, clamped to 0, and nothing moves.
        int touch = mWebLastTouchY + 150;
        if (touch > mMainLayout.mHeight) {
            touch = mMainLayout.mHeight;
        }
        mOffsetY = touch - (mMainLayout.mHeight - mMainLayout.mKeyboardHeight);
        if (mOffsetY < 0) {
            mOffsetY = 0;
        }
        // The shift is applied only while RelativeLayoutEx reports the keyboard as shown and the
        // offset changed since the last call.
        if (mOffsetY > 0 && mOffsetY != lastOffset) {
            if (mMainLayout.isShow) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                lp.topMargin = -mOffsetY;
                mWebView.setLayoutParams(lp);
                lastOffset = mOffsetY;
            }
        }
        mKeyboardtop_cloundvol.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mKeyboardtop_cloundvol.getLayoutParams();
        // Puts the voice button just above the keyboard top: layout height minus keyboard height
        // minus the button's measured height minus 80 px of spacing.
        lp.topMargin = mMainLayout.mHeight - mMainLayout.mKeyboardHeight - mKeyboardtop_cloundvol.getMeasuredHeight() - 30 - 50;
        mKeyboardtop_cloundvol.setLayoutParams(lp);

    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        // Undoes showKeyboard: the WebView returns to top margin 0 and the voice button is hidden;
        // lastOffset is left unchanged.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        lp.topMargin = 0;
        mWebView.setLayoutParams(lp);
        mKeyboardtop_cloundvol.setVisibility(View.GONE);
    }

    /**
     * 将JAVASCRIPT映射到本地方法
     */
    @SuppressLint("JavascriptInterface")
    private void initJSExeLocaMethod() {
        // KndFunc is kept in a field because cloundVol later asks it for the result callback name;
        // its IfGoBack callback writes the back-key handler name into goBack.
        mKndFunc = new KndFunc(mContext, mHandler, mWebView, new IfGoBack() {
            @Override
            public void setGoBackJs(String goBackJs) {
                goBack = goBackJs;
            }
        });
        CalendarFunc calendarFunc = new CalendarFunc(mContext, mWebView, mHandler);
        RecordingFunc recordingFunc = new RecordingFunc(mContext, mWebView, mHandler);
        VideoFunc videoFunc = new VideoFunc(mContext, mHandler, mWebView);
        CaptureFunc captureFunc = new CaptureFunc(mContext, mHandler, mWebView);
        QcodeFunc qcodeFunc = new QcodeFunc(mContext, mHandler, mWebView);
        Cloundvolfunc cloundvolfunc = new Cloundvolfunc(mContext, mHandler, mWebView);
        SQLiteFunc sqLiteFunc = new SQLiteFunc(mContext, mHandler, mWebView);
        AccessoryFunc accessoryFunc = new AccessoryFunc(mContext, mHandler, mWebView);
        // Each object is exposed to page JavaScript as a global under the given name, e.g. the
        // page calls kndfunc methods.
        mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
        mWebView.addJavascriptInterface(calendarFunc, "calendarfunc");
        mWebView.addJavascriptInterface(recordingFunc, "recordingfunc");
        mWebView.addJavascriptInterface(videoFunc, "videofunc");
        mWebView.addJavascriptInterface(captureFunc, "capturefunc");
        mWebView.addJavascriptInterface(qcodeFunc, "qcodefunc");
        mWebView.addJavascriptInterface(cloundvolfunc, "cloundvolfunc");
        mWebView.addJavascriptInterface(sqLiteFunc, "sqLitefunc");
        mWebView.addJavascriptInterface(accessoryFunc, "accessoryfunc");//附件
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in initReceiver.
        unregisterReceiver(receiver);
    }

    /**
     * 开始动画
     */
    private void startAnimation() {
        mRelativeLayout.setVisibility(View.VISIBLE);
        LinearInterpolator lin = new LinearInterpolator();
        // 10000 degrees over 20000 ms with a linear interpolator is a steady 180 degrees per
        // second, and repeat count -1 keeps it running until stopAnimation clears it.
        RotateAnimation am = new RotateAnimation(0, 10000, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(20000);
        am.setRepeatCount(-1);
        am.setInterpolator(lin);
        mProgressImage.startAnimation(am);
    }

    /**
     * 停止动画
     */
    private void stopAnimation() {
        mRelativeLayout.setVisibility(View.GONE);
        mProgressImage.clearAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean goBackResult;
        // When the page has named a back handler, the back key calls that function and is
        // consumed; otherwise the activity's default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !TextUtils.isEmpty(goBack)) {
            String url = "javascript:" + goBack + "();";
            mWebView.loadUrl(url);
            goBackResult = true;
        } else {
            goBackResult = super.onKeyDown(keyCode, event);
        }
        return goBackResult;
    }

    private boolean judgeBar() {
        boolean isHasBar = false;
        Class<?> classType = null;
        try {
            // Looks up hasSmartBar on Build by reflection; where the method does not exist,
            // getMethod throws, the catch logs it and the result stays false.
            classType = Class.forName("android.os.Build");

            Method method = classType.getMethod("hasSmartBar");
            isHasBar = ((Boolean) method.invoke(null)).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isHasBar;
    }

    @SuppressLint("NewApi")
    private void getFullScrean() {
        /* 隐藏导航栏 */


        Window mWindow = getWindow();
        WindowManager.LayoutParams params = mWindow.getAttributes();

        // Hides the navigation bar; onCreate calls this only when judgeBar found a smart bar.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        mWindow.setAttributes(params);
    }

    /**
     * Adds setGoBackJs to WebViewActivity.IfGoBack, which lets KndFunc pass the page's back
     * handler name back to this activity.
     */
    public interface IfGoBack extends WebViewActivity.IfGoBack {
        void setGoBackJs(String goBackJs);
    }

    public void cloundVol() {
        // Starts voice recognition; both outcomes call the page function whose name KndFunc holds
        // as the show-keyboard callback.
        AccessInstance.getInstance(mContext).goVoiceDiscern(new AccessInstance.AccessCallBack() {
            @Override
            public void success(String pResult) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Success passes {"result": recognized text}; a JSONException here only leaves
                    // the object empty.
                    jsonObject.put("result", pResult);
                } catch (JSONException e) {
                }
                String cloundVolName = mKndFunc.getShowKeyboard_callback();
                mWebView.loadUrl("javascript:" + cloundVolName + "(" + jsonObject.toString() + ");");

            }

            @Override
            public void error(String message) {
                // Failure passes {"status":"error","msg": localized recognition error text}.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", "error");
                    jsonObject.put("msg", mContext.getResources().getString(R.string.discriminate_error));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String cloundVolName = mKndFunc.getShowKeyboard_callback();
                mWebView.loadUrl("javascript:" + cloundVolName + "(" + jsonObject.toString() + ");");

            }
        }, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 with result 200, and request 1002 with result 201, call the JavaScript
        // function named by the callFun extra with param pasted in as raw text; other combinations
        // do nothing.
        if (requestCode == 1001) {
            if (resultCode == 200) {
                Bundle bundle = data.getExtras();
                String callFun = bundle.getString("callFun");
                String param = bundle.getString("param");
                mWebView.loadUrl("javascript:" + callFun + "(" + param + ");");
            }
        } else if (requestCode == 1002) {
            if (resultCode == 201) {
                Bundle bundle = data.getExtras();
                String callFun = bundle.getString("callFun");
                String param = bundle.getString("param");
                mWebView.loadUrl("javascript:" + callFun + "(" + param + ");");
            }
        }

    }
}
