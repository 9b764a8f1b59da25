/*
 * Builds a POST whose body is the given text, typed by the base class's contentType(). The
 * constructor turns null text into "", so buildRequest never gets null content.
 */
package com.selvono.net.library.request;

import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

public class PostStringRequest extends OkHttpRequest {
    private String content;

    public PostStringRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, String content, int id) {
        super(url, tag, params, headers, id);
        this.content = content == null ? "" : content;
    }

    @Override
    protected Request buildRequest(Request.Builder builder) {
        return builder.post(RequestBody.create(contentType(), content)).build();
    }
}
