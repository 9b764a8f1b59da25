/*
 * Builds a GET whose url carries the params as a query string; the base class sets url, tag and
 * headers first.
 */
package com.selvono.net.library.request;

import java.util.Map;

import okhttp3.Request;

public class GetRequest extends OkHttpRequest {
    public GetRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        super(url, tag, params, headers, id);
    }

    @Override
    protected Request buildRequest(Request.Builder builder) {
        return builder.url(urlWithParams()).get().build();
    }
}
