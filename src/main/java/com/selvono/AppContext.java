/*
 * Application subclass that sets up the process and then serves as a memory-only store for the
 * signed-in user's session details. onCreate wires things up in order: activity tracking, the
 * LitePal database, the HTTP client and the Universal Image Loader, then it starts the reminder
 * service. The loader must be initialised before the adapters and viewers call
 * ImageLoader.getInstance().displayImage. The user fields are plain values with getters and
 * setters and nothing here saves them. After a process restart they are null again, and dataScope
 * is "", until they are set anew.
 */
package com.selvono;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.AppManager;

import org.litepal.LitePal;

/**
 * The application: holds the signed-in user's details for the session and sets up the HTTP
 * client, the image loader and the model database.
 */
public class AppContext extends Application {

    /** Base URL of the app server; callers append paths that start with "/". */
    static final String APP_HOST = "https://app.crm.example";

    /**
     * Set in attachBaseContext and again in onCreate. getInstance() returns null if it is called
     * before the framework attaches the base context.
     */
    private static AppContext instance;

    /** Set by the splash and login screens when a fresh start reaches them. */
    public boolean mRestartTag;

    /**
     * Session values kept only in memory, starting null; each setter overwrites without checks.
     */
    private String userName;
    private String userIconImage;
    private String userRole;
    private String userId;
    private String userEmail;
    private String userPhone;
    private String userCRM_id;
    private String userCRM_post;
    private String userCRM_superior;
    private String userCRM_dept;
    private String userCRM_superHeadPhotoUrl;
    private String userCRM_superName;
    private String userCRM_superId;
    private String userCRM_headPhotoUrl;
    /**
     * Starts as "" and setDataScope turns null into "", which keeps getDataScope's non-null rule.
     */
    private String dataScope = "";

    /**
     * Built lazily by getOptions() and then reused, so every default-options caller shares one
     * instance.
     */
    private DisplayImageOptions mOptions;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set this early, so static initialisers that read the package name work before onCreate.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registered in Application.onCreate, which runs before any activity is created, so
        // AppManager gets lifecycle callbacks from the first activity on.
        registerActivityLifecycleCallbacks(AppManager.getAppManager());
        LitePal.initialize(this);
        OkHttpManager.init(this);
        // Loader threads run below normal priority so decoding yields to the UI thread. Only one
        // decoded size per image is kept in memory, and the disk cache is 50 * 1024 * 1024 =
        // 52,428,800 bytes. LIFO order loads the most recently requested views first, for example
        // the rows that scrolled into sight last.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(getOptions())
                .build();
        // Global singleton set up once here; displayImage calls made before this point would have
        // no configuration.
        ImageLoader.getInstance().init(config);
        // Started on every process start, independent of whether a user is signed in.
        startService(new android.content.Intent(this, com.selvono.remind.RemindService.class));
    }

    public String getAppHost() {
        return APP_HOST;
    }

    /** Cached in memory and on disk, no placeholder. */
    public DisplayImageOptions getOptions() {
        // The first call builds the options. onCreate makes that call while building the loader
        // configuration, so the same object is also the loader's default.
        if (mOptions == null) {
            mOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return mOptions;
    }

    /** Cached, showing the drawable while loading, for an empty URL and on failure. */
    public DisplayImageOptions getOptions(int defaultDrawableRes) {
        // A fresh object on every call, not cached. RGB_565 uses 2 bytes per pixel instead of 4,
        // halving bitmap memory at the cost of alpha and colour depth.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultDrawableRes)
                .showImageForEmptyUri(defaultDrawableRes)
                .showImageOnFail(defaultDrawableRes)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /** For full-screen viewing: like getOptions(int) but full colour and only scaled down to fit. */
    public DisplayImageOptions getAllOptions(int defaultDrawableRes) {
        // cloneFrom copies the placeholders and cache flags of getOptions(int), then overrides
        // them. resetViewBeforeLoading clears the old picture first, and IN_SAMPLE_POWER_OF_2
        // decodes with a power-of-two sample size.
        return new DisplayImageOptions.Builder()
                .cloneFrom(getOptions(defaultDrawableRes))
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserIconImage() {
        return userIconImage;
    }

    public void setUserIconImage(String userIconImage) {
        this.userIconImage = userIconImage;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The id given to setUserId (the employee id of the login). */
    public String getUserId_2() {
        return userId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserCRM_id() {
        return userCRM_id;
    }

    public void setUserCRM_id(String userCRM_id) {
        this.userCRM_id = userCRM_id;
    }

    public String getUserCRM_post() {
        return userCRM_post;
    }

    public void setUserCRM_post(String userCRM_post) {
        this.userCRM_post = userCRM_post;
    }

    public String getUserCRM_superior() {
        return userCRM_superior;
    }

    public void setUserCRM_superior(String userCRM_superior) {
        this.userCRM_superior = userCRM_superior;
    }

    public String getUserCRM_dept() {
        return userCRM_dept;
    }

    public void setUserCRM_dept(String userCRM_dept) {
        this.userCRM_dept = userCRM_dept;
    }

    public void setUserCRM_superHeadPhotoUrl(String userCRM_superHeadPhotoUrl) {
        this.userCRM_superHeadPhotoUrl = userCRM_superHeadPhotoUrl;
    }

    /** The value given to setUserCRM_superHeadPhotoUrl. */
    public String getUserCRM_superHeadPhotoUrlt() {
        return userCRM_superHeadPhotoUrl;
    }

    public String getUserCRM_superName() {
        return userCRM_superName;
    }

    public void setUserCRM_superName(String userCRM_superName) {
        this.userCRM_superName = userCRM_superName;
    }

    public String getUserCRM_superId() {
        return userCRM_superId;
    }

    public void setUserCRM_superId(String userCRM_superId) {
        this.userCRM_superId = userCRM_superId;
    }

    public String getUserCRM_headPhotoUrl() {
        return userCRM_headPhotoUrl;
    }

    public void setUserCRM_headPhotoUrl(String userCRM_headPhotoUrl) {
        this.userCRM_headPhotoUrl = userCRM_headPhotoUrl;
    }

    /** Never null; "5" marks a channel user (LoginActivity.goMain). */
    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        // A null argument is stored as "", so comparisons such as "5".equals(getDataScope()) never
        // meet null.
        this.dataScope = dataScope == null ? "" : dataScope;
    }
}
