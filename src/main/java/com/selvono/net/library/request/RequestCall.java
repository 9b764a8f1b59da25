/*
 * Wraps one built OkHttpRequest. buildCall turns it into a Call on the shared OkHttpUtils client.
 */
package com.selvono.net.library.request;

import com.selvono.net.library.OkHttpUtils;
import com.selvono.net.library.callback.Callback;

import okhttp3.Call;

/**
 * A built request ready to run; execute enqueues it through OkHttpUtils.
 */
public class RequestCall {
    private OkHttpRequest okHttpRequest;

    public RequestCall(OkHttpRequest request) {
        this.okHttpRequest = request;
    }

    /**
     * Each call makes a new Request through generateRequest and a new Call from it.
     */
    public Call buildCall() {
        return OkHttpUtils.getInstance().getOkHttpClient().newCall(okHttpRequest.generateRequest());
    }

    public void execute(Callback<?> callback) {
        OkHttpUtils.getInstance().execute(this, callback);
    }

    public OkHttpRequest getOkHttpRequest() {
        return okHttpRequest;
    }
}
