package com.selvono.net.library.builder;

import com.selvono.net.library.request.PostStringRequest;
import com.selvono.net.library.request.RequestCall;

/**
 * POST of a string body. The media type is the caller's Content-Type header if given, else
 * application/json; charset=utf-8.
 */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {
    private String content;

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    @Override
    public RequestCall build() {
        return new PostStringRequest(url, tag, params, headers, content, id).build();
    }
}
