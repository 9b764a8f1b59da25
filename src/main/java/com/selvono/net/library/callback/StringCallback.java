package com.selvono.net.library.callback;

import okhttp3.Response;

/**
 * Hands on the response body as text.
 */
public abstract class StringCallback extends Callback<String> {
    @Override
    public String parseNetworkResponse(Response response, int id) throws Exception {
        return response.body().string();
    }
}
