package com.selvono;

import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;

/**
 * Server requests of the app server. In each enum the constant's name is the form field name
 * (toString) and getValue() gives its configured value: the address for url, or the fixed value
 * of a parameter (null where the caller supplies it).
 */
public class RequestConfig {

    private static final String API = AppContext.APP_HOST + "/mxm/api";
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String PLATFORM = "android";

    /** Sign in to the app server (sets the session cookie). */
    public enum GetCookie {
        url(API + "/system/user/login"), user, password, remember("true");

        private final String value;

        GetCookie() {
            this(null);
        }

        GetCookie(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The signed-in user's details, device check and module changes. */
    public enum GetUserInfo {
        url(API + "/system/user/info"), key(APP_KEY), token, imei, plat(PLATFORM), ver,
        tname("xsimple"), vtype(PubConstant.BUILD_VERSION_TYPE), phone, from("crm"), login, modules;

        private final String value;

        GetUserInfo() {
            this(null);
        }

        GetUserInfo(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Change the user's phone, email or picture. */
    public enum UpdateEmpInfo {
        url(API + "/system/emp/update"), id, phone, email, imageAddress;

        private final String value;

        UpdateEmpInfo() {
            this(null);
        }

        UpdateEmpInfo(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The "about" text of the app. */
    public enum LoadSoftInfo {
        url(API + "/system/soft/info"), key(APP_KEY);

        private final String value;

        LoadSoftInfo() {
            this(null);
        }

        LoadSoftInfo(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Change the password ("new" is added by the caller, as it cannot be a constant name). */
    public enum UpdatePwd {
        url(API + "/system/user/password"), old, account;

        private final String value;

        UpdatePwd() {
            this(null);
        }

        UpdatePwd(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Feedback contact details (phone and email). */
    public enum OpinionSys {
        url(API + "/v1/feedback/contact");

        private final String value;

        OpinionSys(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Ask whether a newer version exists; ver is the installed version. */
    public enum CheckUpdate {
        url(API + "/system/soft/update"), key(APP_KEY), plat(PLATFORM), ver, vtype(PubConstant.BUILD_VERSION_TYPE);

        private final String value;

        CheckUpdate() {
            this(null);
        }

        CheckUpdate(String value) {
            this.value = value;
        }

        public String getValue() {
            return this == ver ? Util.getSoftVersion() : value;
        }
    }
}
