/*
 * Hosts one web page named by the launching intent inside a WebView and links it to native
 * features through JavaScript bridge objects. onCreate wires the views, the WebView settings, the
 * bridges and a broadcast receiver, copies the HTTP session into the cookie store, then loads the
 * page 50 ms later. Native results go back to the page by loading "javascript:" URLs that call a
 * function name the page supplied: on first page finish, from voice recognition, from activity
 * results and on the back key. The keyboard-related fields are shared between the WebView touch
 * listener, which records where the user last lifted a finger, and showKeyboard, which shifts the
 * WebView up from that point. A draggable floating button opens a customer-service chat when it is
 * only tapped.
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
import android.widget.Button;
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

public class WebViewActivity extends BaseActivity
{
    private Button      customeServicebtn;

    /**
     * URL read from the "htmlPath" extra; it is both the page that gets loaded and the URL the
     * session cookie is set for.
     */
    String              htmlPath;

    private KndFunc     mKndFunc;
    private WebView     mWebView;
    private RelativeLayoutEx mMainLayout;
    private View        mKeyboardtop_cloundvol;
    private int         mVisibleHeight;
    private int         heightDifference;
    /**
     * Raw screen Y of the last finger lift on the WebView, with mOffsetY added while the page is
     * shifted, so showKeyboard works from the position in the unshifted layout.
     */
    private int         mWebLastTouchY;
    /**
     * How far the WebView is currently pushed up by showKeyboard; hideKeyboard removes the shift
     * but does not reset this field.
     */
    private int         mOffsetY;
    /**
     * One handler created on the UI thread and passed to every bridge object built in
     * initJSExeLocaMethod.
     */
    private Handler     mHandler   = new Handler();
    /**
     * Starts at -1 so the first positive offset always differs from it and is applied.
     */
    private int         lastOffset = -1;
    private Context     mContext;
    private RelativeLayout mRelativeLayout;
    private ImageView   mProgressImage;                 // 进度条界面

    private boolean     isFirstLoad = true;              // 保证页面加载完成后的回调只执行一次

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        mContext = this;

        // Order matters: initView must run first because later steps use customeServicebtn,
        // mWebView and mMainLayout, and mKndFunc must exist before cloundVol or onDestroy use it.
        initView();
        addCustomerServiceButton();
        if(judgeBar())
            getFullScrean();
        initWebView();
        initJSExeLocaMethod();
        initWebviewClient();
        initReceiver();
        htmlPath = getIntent().getStringExtra("htmlPath");
        Log.e("Tag+++", htmlPath);
        sCallback = getIntent().getStringExtra("sCallback");
        param = getIntent().getStringExtra("param");
        // The extra defaults to true, so the button only hides when the caller passes false; this
        // overrides the VISIBLE set in addCustomerServiceButton.
        isService = getIntent().getBooleanExtra("isService",true);
        if(isService){
            customeServicebtn.setVisibility(View.VISIBLE);
        }
        else{
            customeServicebtn.setVisibility(View.GONE);
        }
        // Cookies are replaced before the load is posted, so the first request of the page carries
        // the current session.
        syncCookie(mContext, htmlPath);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mWebView.loadUrl(htmlPath);
                mWebView.requestFocus();
            }
        }, 50);

    }

    private void initX5()
    {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * 修改HTML中Cookie的值
     */
    private void syncCookie(Context context, String url)
    {
        // Every cookie is wiped first, then only the session from OkHttpManager is written for
        // this URL, so no earlier page's cookies remain.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        if (OkHttpManager.getSession() != null) { // none before log-in (the agreement pages)
            cookieManager.setCookie(url, OkHttpManager.getSession());
        }
        CookieSyncManager.getInstance().sync();
    }



    /**
     * Registered here and unregistered in onDestroy; the receiver lives exactly as long as the
     * activity.
     */
    private void initReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(PubConstant.ADD_PEOPLE_OK);
        filter.addAction("sobot_notification_click");
        registerReceiver(receiver,filter);
    }
    /**
     * Only the notification-click action does anything: it opens the chat screen with the current
     * user's id and name.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(PubConstant.ADD_PEOPLE_OK.equals(action)) {
            }
            else if("sobot_notification_click".equals(action)){
                //点击消息通知
                Information info = new Information();
                info.setUseVoice(true);
                info.setUid(AppContext.getInstance().getUserCRM_id());
                // The chat user name is the user name with the stored "companyName" appended, or
                // nothing appended if that preference is absent.
                info.setUname(AppContext.getInstance().getUserName() + PreferenceUtils.getInstance().getString("companyName",""));
                info.setRealname(AppContext.getInstance().getUserName());
                info.setAppkey("YOUR_SOBOT_APP_KEY");
                info.setArtificialIntelligence(true);
                SobotApi.startSobotChat(WebViewActivity.this, info);
            }
        }
    };

    private void initView()
    {
        mMainLayout = (RelativeLayoutEx) findViewById(R.id.layout_main);
        mWebView = (WebView) findViewById(R.id.webview);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.webview_load_view);
        mProgressImage = (ImageView) findViewById(R.id.loading_dialog_view);
        // 云声助手
        mKeyboardtop_cloundvol = findViewById(R.id.keyboardtop_cloundvol);
        // Tapping the helper view above the keyboard starts voice recognition through cloundVol.
        mKeyboardtop_cloundvol.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                cloundVol();
            }
        });
        customeServicebtn = (Button) findViewById(R.id.custome_service);
    }
    /**
     * 设置WebVeiw客户端
     */
    private void initWebviewClient()
    {
        mWebView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onLoadResource(WebView view, String url)
            {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // The spinning overlay covers each page load and is hidden again in
                // onPageFinished.
                startAnimation();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                stopAnimation();
                // The callback runs only after the first finished load; later navigations skip it.
                // With sCallback "init" and param "{id:3}" the page runs init({id:3}); a missing
                // param is concatenated as the text null.
                if (sCallback != null && isFirstLoad)
                {
                    mWebView.loadUrl("javascript:" + sCallback + "(" + param + ");");
                    isFirstLoad = false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true makes the WebView skip tel: links entirely, and nothing else is
                // done with them here; all other URLs go through the default handling.
                if (url.startsWith("tel:"))
                {
                    return true;
                }
                else
                {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient()
        {


            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback)
            {
                // Grants location to the asking origin for this request only, since the third
                // argument asks not to retain the decision.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                    long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
            {
                // Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
                quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
            }
        });
    }

    /**
     * 设置Webveiw相关属性，使其支持js，缓存等功能
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void initWebView()
    {

        mWebView.getSettings().setLoadsImagesAutomatically(true);

        // Remote debugging of web contents is turned on only for debuggable builds, and only where
        // the API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(true);// 设置此属性使页面自适应webview
        webSettings.setLoadWithOverviewMode(true);// 太大自适应
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setJavaScriptEnabled(true);// 支持js
        webSettings.setAllowFileAccess(true);// 允许访问文件
        webSettings.setDomStorageEnabled(true);
        // 设置持久存储
        webSettings.setDatabaseEnabled(true);
        // The same app-private folder holds both the web database and the geolocation database.
        String databasePath = this.getApplicationContext().getDir("database", MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(databasePath);
        webSettings.setGeolocationDatabasePath(databasePath);
        webSettings.setDefaultTextEncodingName("utf-8");
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        String appCachePath = this.getApplicationContext().getDir("cache", MODE_PRIVATE).getPath();
        // Every page is fetched from the network rather than from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 由于软键盘布局会导致原始定位的布局位置改变
        // 这里获取webview布局，并动态设为与屏幕等高
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView
                .getLayoutParams();
        // Fixed screen height keeps the WebView from being resized by the keyboard, so
        // showKeyboard can move it with topMargin instead.
        params.height = getResources().getDisplayMetrics().heightPixels;
        mWebView.setLayoutParams(params);

        mWebView.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_UP:
                    // Raw Y is in screen coordinates; while the page is shifted up, adding
                    // mOffsetY maps it back to the unshifted position.
                    mWebLastTouchY = (int) (event.getRawY());
                    if (mMainLayout.isShow)
                    {
                        mWebLastTouchY += mOffsetY;
                    }
                }
                // Returning false lets the WebView still receive and handle the touch.
                return false;
            }
        });
    }

    /**
     * 当软键盘弹出时，上移页面并显示云声助手界面
     */
    public void showKeyboard()
    {
        // 最后触摸点下方预留150像素作为编辑区域
        mOffsetY = mWebLastTouchY + 150;

        if (mOffsetY > mMainLayout.mHeight)
        {
            mOffsetY = mMainLayout.mHeight;
        }
        // Example with mWebLastTouchY 1500, layout height 1920 and keyboard height 800: 1650 stays
        // under 1920, minus the 1120 visible pixels gives 530, so the WebView moves up 530 pixels.
        // A result at or below zero means the point is already visible and nothing moves.
        mOffsetY = mOffsetY - (mMainLayout.mHeight - mMainLayout.mKeyboardHeight);
        if (mOffsetY < 0)
        {
            mOffsetY = 0;
        }
        // The margin is only reapplied when the offset changed and mMainLayout.isShow is true.
        if (mOffsetY > 0 && mOffsetY != lastOffset && mMainLayout.isShow)
        {
            // 框架中页面跟随键盘弹起的操作。
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView
                    .getLayoutParams();
            params.topMargin = -mOffsetY;
            mWebView.setLayoutParams(params);
            lastOffset = mOffsetY;
        }
        mKeyboardtop_cloundvol.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams cloundlp = (RelativeLayout.LayoutParams) mKeyboardtop_cloundvol
                .getLayoutParams();
        // Places the helper view just above the keyboard top, 80 pixels higher than its own
        // height, e.g. 1920 - 800 - 60 - 80 = 980.
        cloundlp.topMargin = mMainLayout.mHeight - mMainLayout.mKeyboardHeight
                - mKeyboardtop_cloundvol.getMeasuredHeight() - 30 - 50;
        mKeyboardtop_cloundvol.setLayoutParams(cloundlp);

    }

    /**
     * 当软键盘收回时，将云声助手设置为不可见
     */
    public void hideKeyboard()
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView
                .getLayoutParams();
        // Undoes the upward shift from showKeyboard.
        params.topMargin = 0;
        mWebView.setLayoutParams(params);
        mKeyboardtop_cloundvol.setVisibility(View.GONE);
    }

    /**
     * 将js可调用类加入Webview的JS运行环境中
     */
    @SuppressLint("JavascriptInterface")
    private void initJSExeLocaMethod()
    {
        // The callback lets the page register a JavaScript function name that onKeyDown calls on
        // back instead of closing the activity.
        mKndFunc = new KndFunc(mContext, mHandler, mWebView, new IfGoBack() {

            @Override
            public void setGoBackJs(String js) {
                goBack = js;
            }
        });
        CalendarFunc mCalendarFunc = new CalendarFunc(mContext, mWebView, mHandler);
        RecordingFunc mRecordingFunc = new RecordingFunc(mContext, mWebView, mHandler);
        VideoFunc mVideoFunc = new VideoFunc(mContext, mHandler, mWebView);
        CaptureFunc mCaptureFunc = new CaptureFunc(mContext, mHandler, mWebView);
        QcodeFunc mQcodeFunc = new QcodeFunc(mContext, mHandler, mWebView);
        Cloundvolfunc mCloundvolfunc = new Cloundvolfunc(mContext, mHandler, mWebView);
        SQLiteFunc mSQLiteFunc = new SQLiteFunc(mContext, mHandler, mWebView);
        AccessoryFunc mAccessoryFunc = new AccessoryFunc(mContext, mHandler, mWebView);
        // Each bridge object is exposed to page scripts under the given global name, e.g. kndfunc;
        // these names are what the page must use.
        mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
        mWebView.addJavascriptInterface(mCalendarFunc, "calendarfunc");
        mWebView.addJavascriptInterface(mRecordingFunc, "recordingfunc");
        mWebView.addJavascriptInterface(mVideoFunc, "videofunc");
        mWebView.addJavascriptInterface(mCaptureFunc, "capturefunc");
        mWebView.addJavascriptInterface(mQcodeFunc, "qcodefunc");
        mWebView.addJavascriptInterface(mCloundvolfunc, "cloundvolfunc");
        mWebView.addJavascriptInterface(mSQLiteFunc, "sqLitefunc");
        mWebView.addJavascriptInterface(mAccessoryFunc,"accessoryfunc");

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The receiver must be unregistered here, and the main bridge object is closed with the
        // activity.
        unregisterReceiver(receiver);
        mKndFunc.close();
    }

    /**
     * 开始进度动画
     */
    private void startAnimation()
    {
        mRelativeLayout.setVisibility(View.VISIBLE);
        LinearInterpolator lin = new LinearInterpolator();
        // A linear turn of 10000 degrees over 20000 ms is 500 degrees per second; a repeat count
        // of -1 repeats without end until clearAnimation.
        Animation am = new RotateAnimation(0, 10000, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(20000);// 设置动画持续时间
        am.setRepeatCount(-1);
        am.setInterpolator(lin);
        mProgressImage.startAnimation(am);

    }

    /**
     * 停止进度动画，并且使动画界面消失
     */
    private void stopAnimation()
    {
        mRelativeLayout.setVisibility(View.GONE);
        mProgressImage.clearAnimation();
    }
    private String goBack;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // While the page has registered a back function, the back key only calls it, e.g. "onBack"
        // becomes javascript:onBack(); and the activity does not close.
        if (keyCode == KeyEvent.KEYCODE_BACK && !(TextUtils.isEmpty(goBack)))
        {
            String urlJs = "javascript:" + goBack + "();";
            mWebView.loadUrl(urlJs);
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Implemented in initJSExeLocaMethod to store the back function name into goBack.
     */
    public interface IfGoBack
    {
        void setGoBackJs(String js);
    }

    //判断手机是否有SmartBar
    private boolean judgeBar() {
        boolean isHasBar = false;
        try {
            // The method is looked up by reflection; where Build has no such method the exception
            // is caught and the result stays false.
            Method m = Class.forName("android.os.Build").getMethod("hasSmartBar");
            isHasBar = (boolean) m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isHasBar;
    }

    //隐藏底部虚拟按键
    @SuppressLint("NewApi")
    private void getFullScrean(){
        Window _window = getWindow();
        WindowManager.LayoutParams params = _window.getAttributes();

        // Replaces the window's system UI flags with the hide-navigation flag only.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        _window.setAttributes(params);
    }
    private String sCallback;
    private String param;

    /**
     * 云声助手
     */
    public void cloundVol()
    {

        // Recognition is started through the shared access instance; both outcomes are sent to the
        // function name currently held by mKndFunc.
        AccessInstance.getInstance(mContext).goVoiceDiscern(new AccessInstance.AccessCallBack()
        {
            @Override
            public void success(String result)
            {
                // The recognized text is wrapped as {"result": text} and passed as an object
                // literal to the page function.
                JSONObject jsonObject = new JSONObject();
                try
                {
                    jsonObject.put("result", result);
                }
                catch (JSONException e)
                {}
                String cloundVolName = mKndFunc.getShowKeyboard_callback();
                mWebView.loadUrl("javascript:" + cloundVolName + "(" + jsonObject.toString() + ");");
            }

            @Override
            public void error(String msg)
            {

                // Failures always send status "error" with a localized message, ignoring msg from
                // the callback.
                JSONObject jsonObject = new JSONObject();
                try
                {
                    jsonObject.put("status", "error");
                    jsonObject.put("msg",
                            mContext.getResources().getString(R.string.discriminate_error));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                String cloundVolName = mKndFunc.getShowKeyboard_callback();
                mWebView.loadUrl("javascript:" + cloundVolName + "(" + jsonObject.toString() + ");");
            }
        }, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request 1001 with result 200 and request 1002 with result 201 are handled; both
        // read the "callFun" and "param" extras and call that page function. Any other combination
        // is ignored.
        if (requestCode == 1001)
        {
            if (resultCode == 200)
            {
                Bundle bundle = data.getExtras();
                String callFun = bundle.getString("callFun");
                String param = bundle.getString("param");
                mWebView.loadUrl("javascript:" + callFun + "(" + param + ");");
            }
        }
        else if (requestCode == 1002)
        {
            if (resultCode == 201)
            {
                Bundle bundle = data.getExtras();
                String callFun = bundle.getString("callFun");
                String param = bundle.getString("param");
                mWebView.loadUrl("javascript:" + callFun + "(" + param + ");");
            }
        }
    }
    private boolean isService = true;
    @SuppressLint("ClickableViewAccessibility")
    private void addCustomerServiceButton()
    {
        customeServicebtn.setVisibility(View.VISIBLE);
        // One listener both drags the button and detects a tap; lastX and lastY hold the previous
        // raw finger position between events.
        customeServicebtn.setOnTouchListener(new View.OnTouchListener() {
            private int       lastX;
            private int       lastY;
            long downTime;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    //按下时处理
                    case MotionEvent.ACTION_DOWN://捕获手指触摸按下动作
                        downTime = System.currentTimeMillis();
                        lastX = (int) event.getRawX();//获取触摸事件触摸位置的原始X坐标
                        lastY = (int) event.getRawY();
                        break;
                    //移动时处理
                    case MotionEvent.ACTION_MOVE:
                        // The deltas since the last event move all four edges, so the button keeps
                        // its size.
                        int dx =(int) event.getRawX() - lastX;//getRawX()为物理坐标,getX()相对容器的坐标
                        int dy =(int) event.getRawY() - lastY;
                        // getTop()等为容器坐标
                        int left = v.getLeft() + dx;
                        int top = v.getTop() + dy;
                        int right = v.getRight() + dx;
                        int bottom = v.getBottom() + dy;
                        // Each edge is clamped to mMainLayout's bounds: a left of -10 becomes 0
                        // and the right edge is reset to the width, keeping the button on screen.
                        if(left < 0){
                            left = 0;
                            right = left + v.getWidth();
                        }
                        if(top < 0){
                            top = 0;
                            bottom = top + v.getHeight();
                        }
                        if(right > mMainLayout.getWidth()){
                            right = mMainLayout.getWidth();
                            left = right - v.getWidth();
                        }
                        if(bottom > mMainLayout.getHeight()){
                            bottom = mMainLayout.getHeight();
                            top = bottom - v.getHeight();
                        }
                        // The button is repositioned directly with layout, and the stored raw
                        // position is updated so the next move is relative to this one.
                        v.layout(left, top, right, bottom);
                        //记录移动后的位置坐标
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        v.postInvalidate();
                        break;
                    //抬起时处理，短按视为点击
                    case MotionEvent.ACTION_UP:
                        // A press under 100 ms counts as a tap and opens the chat; here the name
                        // suffix comes from the "customerName" preference, unlike the receiver's
                        // "companyName".
                        if(System.currentTimeMillis() - downTime < 100) {
                            Information info = new Information();
                            info.setUseVoice(true);
                            info.setUid(AppContext.getInstance().getUserCRM_id());
                            info.setUname(AppContext.getInstance().getUserName() + PreferenceUtils.getInstance().getString("customerName",""));
                            info.setRealname(AppContext.getInstance().getUserName());
                            info.setAppkey("YOUR_SOBOT_APP_KEY");
                            info.setArtificialIntelligence(true);
                            SobotApi.startSobotChat(WebViewActivity.this, info);
                        }
                        break;
                }
                // Returning false leaves the event to the button's own handling as well.
                return false;
            }
        });
    }
}
