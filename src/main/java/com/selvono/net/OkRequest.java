/*
 * Builds one HTTP request of a chosen kind (GET, form POST, string POST, PUT or DELETE) through
 * the OkHttpUtils builders, then hands the string reply, parsed as JSON, to a NetCallbckListenner.
 * Callers chain the setters and then call execute. For URLs containing "crm-web", execute adds a
 * Cookie header from OkHttpManager's session, then dispatches on the request type. Each sender
 * optionally shows the shared progress dialog, copies headers and params into its builder and logs
 * through LogCatUtil. Replies go to callBackSuccess and transport errors to callBackFailed; both
 * hide the dialog and, unless decoding is turned off, unwrap a Base64Of3Des-encoded "data" field
 * when "isEncoded" is "1".
 */
package com.selvono.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selvono.msgsync.EncryptCenter;
import com.selvono.net.library.OkHttpUtils;
import com.selvono.net.library.builder.GetBuilder;
import com.selvono.net.library.builder.OtherRequestBuilder;
import com.selvono.net.library.builder.PostFormBuilder;
import com.selvono.net.library.builder.PostStringBuilder;
import com.selvono.net.library.callback.StringCallback;
import com.selvono.utils.Base64Of3Des;
import com.selvono.utils.LogCatUtil;
import com.selvono.widget.ProgressDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要用于网络get,post,put,delete的请求
 */
public class OkRequest {

    /**
     * Passed to showLoading; a null context means no dialog is shown.
     */
    private Context mContext;
    private String mUrl;
    /**
     * Query or form parameters, used by get, post, put and delete but never by postString.
     */
    private Map<String, String> mParams;
    /**
     * Request headers; execute may put a Cookie entry into the map the caller passed, or create a
     * new map when none was set.
     */
    private Map<String, String> mHeaders;
    private boolean mShowLoading;
    /**
     * Raw body for postString, put and delete; null or empty is sent as "{}".
     */
    private String mContent;

    /**
     * Chooses the sender in execute; any value other than get, postString, put or delete falls
     * through to a form post.
     */
    private OkHttpManager.REQUEST_TYPE mRequestType;
    /**
     * Read by both callBackSuccess and callBackFailed: when true, a reply carrying "isEncoded" is
     * passed on with its data still encoded.
     */
    private boolean isNoDecrypt;//不解密的话，true 默认不写false ，要解密
    /**
     * When true, callBackSuccess reports the whole reply JSON as the error text instead of its msg
     * field.
     */
    private boolean isBackAllErrMsg;

    /**
     * 网络请求
     *
     * @param context      上下文
     * @param request_type 请求的方式（get,post,put,delete）
     */
    public OkRequest(Context context, OkHttpManager.REQUEST_TYPE request_type) {
        mContext = context;
        mRequestType = request_type;
    }

    /**
     * 设置请求地址
     *
     * @param url
     * @return
     */
    public OkRequest setUrl(String url) {
        this.mUrl = url;
        return this;
    }


    /**
     * 设置header参数
     *
     * @param headers header参数
     * @return
     */
    public OkRequest setHeaders(Map<String, String> headers) {
        this.mHeaders = headers;
        return this;
    }

    /**
     * 设置参数
     * 注意：post传参到后台必须要用参数
     *
     * @param params
     * @return
     */
    public OkRequest setParams(Map<String, String> params) {
        this.mParams = params;
        return this;
    }

    /**
     * 设置参数
     * 注意：post也可以传json字符串
     *
     * @param content
     * @return
     */
    public OkRequest setContent(String content) {
        this.mContent = content;
        return this;
    }

    /**
     * 是否显示加载的对话框
     *
     * @param showLoading
     * @return
     */
    public OkRequest setShowLoading(boolean showLoading) {
        this.mShowLoading = showLoading;
        return this;
    }

    /**
     * 不解密的话  true 默认不写false
     *
     * @param noDecrypt
     */
    public OkRequest setNoDecrypt(boolean noDecrypt) {
        isNoDecrypt = noDecrypt;
        return this;
    }

    /**
     * 是否把后台所有的错误信息都返回
     *
     * @param backAllErrMsg
     */
    public void setBackAllErrMsg(boolean backAllErrMsg) {
        // Returns void, unlike the other setters, so it cannot be chained.
        isBackAllErrMsg = backAllErrMsg;
    }

    /**
     * 执行网络请求，并且返回网络请求成功和失败的状态，以及请求后的结果
     *
     * @param listenner
     */
    public void execute(NetCallbckListenner listenner) {
        // setUrl must be called first, since contains is called on mUrl directly and a null URL
        // throws NullPointerException.
        if (mUrl.contains("crm-web")) {
            if (mHeaders == null) {
                mHeaders = new HashMap<>();
            }
            // An empty or null session adds nothing; a Cookie entry the caller already put in the
            // headers is overwritten.
            String xSession = OkHttpManager.getXWebLonginSession();
            if (!TextUtils.isEmpty(xSession)) {
                mHeaders.put("Cookie", xSession);
            }
        }
        // postString ignores mParams, while get and post ignore mContent.
        if (mRequestType == OkHttpManager.REQUEST_TYPE.get) {
            get(mContext, mUrl, mParams, mHeaders, mShowLoading, listenner);
        } else if (mRequestType == OkHttpManager.REQUEST_TYPE.postString) {
            postString(mContext, mUrl, mContent, mHeaders, mShowLoading, listenner);
        } else if (mRequestType == OkHttpManager.REQUEST_TYPE.put) {
            put(mContext, mUrl, mContent, mParams, mHeaders, mShowLoading, listenner);
        } else if (mRequestType == OkHttpManager.REQUEST_TYPE.delete) {
            delete(mContext, mUrl, mContent, mParams, mHeaders, mShowLoading, listenner);
        } else {
            post(mContext, mUrl, mParams, mHeaders, mShowLoading, listenner);
        }
    }


    /**
     * Sends a GET with headers and params added to GetBuilder; the URL also serves as the request
     * tag. The raw reply is logged and then handed to callBackSuccess without going through
     * decryptXsimple, unlike post and postString.
     */
    private void get(final Context context, final String url, final Map<String, String> params, final Map<String, String> headers, final boolean isShow, final NetCallbckListenner listenner) {
        if (isShow) {
            showLoading(context);
        }

        //封装GET请求参数
        GetBuilder getBuilder = OkHttpUtils.get().url(url).tag(url);

        // Null or empty header and param maps are skipped entirely, in this method and in the
        // other senders.
        if (headers != null && headers.size() > 0) {
            Set<Map.Entry<String, String>> sets = headers.entrySet();
            for (Map.Entry<String, String> next : sets) {
                String key = next.getKey();
                String value = next.getValue();
                getBuilder.addHeader(key, value);
            }
        }

        if (params != null && params.size() > 0) {
            Set<Map.Entry<String, String>> sets = params.entrySet();
            for (Map.Entry<String, String> next : sets) {
                String key = next.getKey();
                String value = next.getValue();
                getBuilder.addParams(key, value);
            }
        }

        // callBackSuccess returns true only when the reply parsed and reported a business failure.
        // In that case the reply is parsed again to read msg, with errorMessage as the fallback,
        // and a parse failure only prints a stack trace.
        getBuilder.build().execute(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogCatUtil.getInstance().writeLog(url, "", params, headers, "get", response);
                boolean isLog = callBackSuccess(response, listenner);
                if (isLog) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String msg = jsonObject.optString("msg");
                        if (TextUtils.isEmpty(msg)) {
                            msg = jsonObject.optString("errorMessage");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(Call call, Exception e, int id) {

                // e.getMessage() may be null; callBackFailed turns null into an empty string
                // before use.
                callBackFailed(e.getMessage(), listenner);
                LogCatUtil.getInstance().writeLog(url, "", params, headers, "get", e.getMessage());
            }
        });
    }


    /**
     * Sends a PUT with headers, params and a string body. The body is content, or "{}" when
     * content is null or empty, and body keeps that same value for the log, which receives null in
     * place of the headers.
     */
    private void put(final Context context, final String url, String content, final Map<String, String> params, final Map<String, String> headers, final boolean isShow, final NetCallbckListenner listenner) {
        if (isShow) {
            showLoading(context);
        }

        final String body = TextUtils.isEmpty(content) ? "{}" : content;
        //封装PUT请求参数
        OtherRequestBuilder putBuilder = OkHttpUtils.put().url(url).tag(url);
        if (headers != null && headers.size() > 0) {
            Set<Map.Entry<String, String>> sets = headers.entrySet();
            for (Map.Entry<String, String> next : sets) {
                String key = next.getKey();
                String value = next.getValue();
                putBuilder.addHeader(key, value);
            }
        }

        if (params != null && params.size() > 0) {
            Set<Map.Entry<String, String>> sets = params.entrySet();
            for (Map.Entry<String, String> next : sets) {
                String key = next.getKey();
                String value = next.getValue();
                putBuilder.addParams(key, value);
            }
        }
        // Applies the same defaulting as body, so the sent body and the logged body match.
        content = TextUtils.isEmpty(content) ? "{}" : content;
        putBuilder.setContent(content);
        putBuilder.build().execute(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogCatUtil.getInstance().writeLog(url, body, params, null, "put", response);
                boolean isLog = callBackSuccess(response, listenner);
                if (isLog) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String msg = jsonObject.optString("msg");
                        if (TextUtils.isEmpty(msg)) {
                            msg = jsonObject.optString("errorMessage");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(Call call, Exception e, int id) {
                callBackFailed(e.getMessage(), listenner);
                LogCatUtil.getInstance().writeLog(url, body, params, null, "put", e.getMessage());
            }
        });
    }

    /**
     * Sends a DELETE with headers, params and a string body. Content defaults to "{}", and the
     * reply goes to callBackSuccess without decryptXsimple.
     */
    private void delete(final Context context, final String url, String content, final Map<String, String> params, final Map<String, String> headers, final boolean isShow, final NetCallbckListenner listenner) {
        if (isShow) {
            showLoading(context);
        }

        //封装delete请求参数
        final OtherRequestBuilder builder = OkHttpUtils.delete()
                .url(url)
                .tag(url);
        if (headers != null && headers.size() > 0) {
            Set<Map.Entry<String, String>> sets = headers.entrySet();
            for (Map.Entry<String, String> next : sets) {
                String key = next.getKey();
                String value = next.getValue();
                builder.addHeader(key, value);
            }
        }
        if (params != null && params.size() > 0) {
            Set<Map.Entry<String, String>> sets = params.entrySet();
            for (Map.Entry<String, String> next : sets) {
                String key = next.getKey();
                String value = next.getValue();
                builder.addParams(key, value);
            }
        }
        content = TextUtils.isEmpty(content) ? "{}" : content;
        builder.setContent(content);
        final String body = TextUtils.isEmpty(content) ? "{}" : content;
        // Writes the outgoing body to Logcat at error level before the request is sent.
        Log.e("Tag+++执行", body);
        builder.build().execute(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogCatUtil.getInstance().writeLog(url, body, params, headers, "delete", response);
                boolean isLog = callBackSuccess(response, listenner);
                if (isLog) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String msg = jsonObject.optString("msg");
                        if (TextUtils.isEmpty(msg)) {
                            msg = jsonObject.optString("errorMessage");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                callBackFailed(e.getMessage(), listenner);
                LogCatUtil.getInstance().writeLog(url, body, params, headers, "delete", e.getMessage());
            }
        });
    }

    /**
     * Delegates to postStr; the string POST carries no params, only headers and the body.
     */
    private void postString(final Context context, final String url, String content, final Map<String, String> headers, final boolean isShow, final NetCallbckListenner listenner) {
        postStr(context, url, content, headers, isShow, listenner);
    }

    /**
     * Sends content, or "{}" when it is null or empty, as a string body. The reply passes through
     * EncryptCenter.decryptXsimple with the URL before it is logged and checked, so the log shows
     * the converted text.
     */
    private void postStr(Context context, final String url, String content, final Map<String, String> headers, final boolean isShow, final NetCallbckListenner listenner) {
        if (isShow) {
            showLoading(context);
        }
        final PostStringBuilder builder = OkHttpUtils.postString()
                .url(url)
                .tag(url);
        if (headers != null && headers.size() > 0) {
            Set<Map.Entry<String, String>> sets = headers.entrySet();
            for (Map.Entry<String, String> next : sets) {
                String key = next.getKey();
                String value = next.getValue();
                builder.addHeader(key, value);
            }
        }

        // Logs the content before defaulting; String.valueOf prints "null" for a null content.
        Log.e("Tag+++", String.valueOf(content));
        content = TextUtils.isEmpty(content) ? "{}" : content;
        final String body = content;
        // build() runs here and again on the next statement; only the request from the second call
        // is executed.
        builder.content(content)
                .build();

        builder.build().execute(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                //回来的json 拿到decodeValue
                response = EncryptCenter.getInstance().decryptXsimple(url, response);

                LogCatUtil.getInstance().writeLog(url, body, null, headers, "postString", response);
                Log.e("Tag++body", body);
                boolean isLog = callBackSuccess(response, listenner);
                if (isLog) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String msg = jsonObject.optString("msg");
                        if (TextUtils.isEmpty(msg)) {
                            msg = jsonObject.optString("errorMessage");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(Call call, Exception e, int id) {
                callBackFailed(e.getMessage(), listenner);
                LogCatUtil.getInstance().writeLog(url, body, null, headers, "postString", e.getMessage());
            }
        });
    }

    /**
     * Sends params as form fields with headers. The reply is logged first and only then passed
     * through decryptXsimple, so this log holds the text as received, unlike postStr.
     */
    private void post(final Context context, final String url, final Map<String, String> params, final Map<String, String> headers, final boolean isShow, final NetCallbckListenner listenner) {
        if (isShow) {
            showLoading(context);
        }

        //封装POST请求参数
        final PostFormBuilder builder = OkHttpUtils.post()
                .url(url)
                .tag(url);


        if (headers != null && headers.size() > 0) {
            Set<Map.Entry<String, String>> sets = headers.entrySet();
            for (Map.Entry<String, String> next : sets) {
                String key = next.getKey();
                String value = next.getValue();
                builder.addHeader(key, value);
            }
        }
        if (params != null && params.size() > 0) {
            Set<Map.Entry<String, String>> sets = params.entrySet();
            for (Map.Entry<String, String> next : sets) {
                String key = next.getKey();
                String value = next.getValue();
                builder.addParams(key, value);
            }
        }

        builder.build().execute(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogCatUtil.getInstance().writeLog(url, "", params, headers, "post", response);
                response = EncryptCenter.getInstance().decryptXsimple(url, response);
                boolean isLog = callBackSuccess(response, listenner);
                if (isLog) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String msg = jsonObject.optString("msg");
                        if (TextUtils.isEmpty(msg)) {
                            msg = jsonObject.optString("errorMessage");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                callBackFailed(e.getMessage(), listenner);
                LogCatUtil.getInstance().writeLog(url, "", params, headers, "post", e.getMessage());
            }
        });
    }

    /**
     * One dialog per OkRequest, shared by showLoading and hideLoading; any reply to this instance
     * hides whatever dialog is showing.
     */
    private ProgressDialog progressDialog;

    private void showLoading(Context context) {
        try {
            // A new dialog is created only when none is showing, so repeated calls do not stack
            // dialogs. Any exception is printed and swallowed.
            if (context != null && (progressDialog == null || !progressDialog.isShowing())) {
                progressDialog = ProgressDialog.createDialog(context, null, false);
                progressDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call when no dialog exists; a dialog already dismissed is left alone because of the
     * isShowing check.
     */
    private void hideLoading() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hides the dialog, decodes the reply when needed and decides business success. Returns true
     * only when a listener was given, the JSON parsed and the reply counted as a failure; returns
     * false otherwise, including after a JSONException.
     */
    private boolean callBackSuccess(String response, NetCallbckListenner listenner) {
        boolean isLog = false;
        hideLoading();
        try {
            if (listenner != null) {
                String jsonText = response;
                // A substring test comes first, so only reply text containing "isEncoded" is
                // parsed for decoding, and only while isNoDecrypt is false.
                if (response.contains("isEncoded") && !isNoDecrypt) {

                    JSONObject jsonObject = new JSONObject(response);
                    {
                        // The key must exist and its string form must equal "1"; optString turns a
                        // numeric 1 into "1" as well. "0" or a missing key leaves jsonText as the
                        // original response.
                        boolean isEncoded = jsonObject.has("isEncoded") && jsonObject.optString("isEncoded", "").equals("1");
                        if (isEncoded) {
                            String data = jsonObject.optString("data", "");
                            // Decodes data with Base64Of3Des and builds the String using the
                            // platform default charset.
                            data = new String(Base64Of3Des.decode(data));

                            //如果 data==null或者空，就不需要转换了
                            if (data != null && !data.isEmpty() && data.length() > 0) {
                                char start = data.charAt(0);
                                // Text starting with '[' becomes a JSONArray; anything else is
                                // parsed as a JSONObject, so a decoded bare number throws
                                // JSONException, which ends in onError.
                                if (start == '[') {//判断data是不是数组
                                    JSONArray jsArray = new JSONArray(data);
                                    jsonObject.put("data", jsArray);
                                } else if (start == '{') {//判断是不是对象
                                    JSONObject jsObject = new JSONObject(data);
                                    jsonObject.put("data", jsObject);
                                } else {
                                    JSONObject jsObject = new JSONObject(data);
                                    jsonObject.put("data", jsObject);
                                }
                                // The outer object now holds data as nested JSON instead of an
                                // encoded string.
                                jsonText = jsonObject.toString();
                            }
                        }
                    }
                }

                // jsonText is either the untouched response or the rebuilt object with decoded data.
                JSONObject json = new JSONObject(jsonText);

                // Each status field is read only when present and otherwise stays empty. Android's
                // getString coerces non-string values, so "resultCode":200 compares equal to
                // "200".
                String resultCode = "";
                if (json.has("resultCode")) {
                    resultCode = json.getString("resultCode");
                }

                String resCode = "";
                if (json.has("resCode")) {
                    resCode = json.getString("resCode");
                }

                String status = "";
                if (json.has("status")) {
                    status = json.getString("status");
                }

                String msg = "";
                if (json.has("msg")) {
                    msg = json.getString("msg");
                }

                String code = "";
                if (json.has("code")) {
                    code = json.getString("code");
                }

                // Any one condition counts as success: resultCode, resCode or code is "200";
                // status is "success" or "true" in any case; or a "stat" key exists with any
                // value. For example, {"status":"TRUE"} succeeds, while {"code":"500","msg":"x"}
                // fails with the message x.
                if ("200".equals(resultCode) || "200".equals(resCode) || "success".equalsIgnoreCase(status) || "true".equalsIgnoreCase(status) || json.has("stat") || "200".equals(code)) {//200意味着业务成功
                    listenner.onResponse(json);
                } else {
                    // The error text is chosen in this order: whole JSON when isBackAllErrMsg is
                    // set, else msg, else errorMessage, else whole JSON, so onError never receives
                    // an empty string.
                    if (isBackAllErrMsg) {
                        msg = json.toString();
                    } else if (TextUtils.isEmpty(msg)) {
                        msg = json.optString("errorMessage");
                    }
                    if (TextUtils.isEmpty(msg)) {
                        msg = json.toString();
                    }

                    isLog = true;
                    listenner.onError(msg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Only JSONException is caught. listenner is non-null here, because all parsing
            // happens inside the null check.
            listenner.onError(e.getMessage());
        }
        return isLog;
    }

    /**
     * Handles transport errors by treating the message like a reply: it is decoded the same way
     * when it carries an "isEncoded" of "1", then passed to onError, with null becoming empty.
     * Every Exception is caught, so a decode or parse failure only prints a trace and the listener
     * gets no call.
     */
    private void callBackFailed(String response, NetCallbckListenner listenner) {
        try {
            hideLoading();

            if (listenner != null) {
                if (response == null)
                    response = "";
                String jsonText = response;
                if (response.contains("isEncoded") && !isNoDecrypt) {
                    JSONObject jsonObject = new JSONObject(jsonText);

                    boolean isEncoded = jsonObject.has("isEncoded") && jsonObject.optString("isEncoded", "").equals("1");
                    if (isEncoded) {
                        String data = jsonObject.optString("data", "");
                        data = new String(Base64Of3Des.decode(data));

                        //如果 data==null或者空，就不需要转换了
                        if (data != null && !data.isEmpty() && data.length() > 0) {
                            char start = data.charAt(0);
                            if (start == '[') {//判断data是不是数组
                                JSONArray jsArray = new JSONArray(data);
                                jsonObject.put("data", jsArray);
                            } else if (start == '{') {//判断是不是对象
                                JSONObject jsObject = new JSONObject(data);
                                jsonObject.put("data", jsObject);
                            } else {
                                JSONObject jsObject = new JSONObject(data);
                                jsonObject.put("data", jsObject);
                            }
                            jsonText = jsonObject.toString();
                        }
                    }

                }
                listenner.onError(jsonText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
