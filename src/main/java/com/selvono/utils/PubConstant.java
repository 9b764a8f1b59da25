package com.selvono.utils;

/**
 * Broadcast actions, EventBus events and build constants shared across the app.
 */
public class PubConstant {

    /** "formal" for release builds, "test" for test builds (SettingActivity shows extras then). */
    public static final String BUILD_VERSION_TYPE = "formal";

    /** A new log entry (extras level, tag, time, msg); sent by LogUtil while logging is on. */
    public static final String ACTION_NEW_LOG = "com.selvono.crm.action.NEW_LOG";
    /** A contact was added; open web pages refresh. */
    public static final String ADD_PEOPLE_OK = "com.selvono.crm.action.ADD_PEOPLE_OK";
    /** The saved password is to be dropped (forced logout). */
    public static final String CLEAR_LOGIN_PWD = "com.selvono.crm.action.CLEAR_LOGIN_PWD";
    /**
     * The message centre's pushes (extras type, package, data); without data (type "all", "sys" or
     * another), a request to fetch the queued messages.
     */
    public static final String PUSH_MSG = "com.selvono.xsimple.pushmsg_crm";
    /** A newer version exists; screens show the update mark. */
    public static final String SHOW_UPDATA_SOFT = "com.selvono.crm.action.SHOW_UPDATA_SOFT";
    /** The public web package is to be downloaded again. */
    public static final String REFRESH_DWONLOAD_PUBLIC_ZIP = "com.selvono.crm.action.REFRESH_DWONLOAD_PUBLIC_ZIP";
    /** Badge counts changed. */
    public static final String REFRESH_QIPAO = "com.selvono.crm.action.REFRESH_QIPAO";
    /** A scanned code for the open continuous scanner (extra value). */
    public static final String REFRESH_SCAN = "com.selvono.crm.action.REFRESH_SCAN";

    /** EventBus event: the calendar data changed. */
    public static final String REFRESH_CALENDER_DATA = "refresh_calender_data";
    /** EventBus event: the common-functions list changed. */
    public static final String REFRESH_COMMON_USED_FUNCTIONS = "refresh_common_used_functions";
}
