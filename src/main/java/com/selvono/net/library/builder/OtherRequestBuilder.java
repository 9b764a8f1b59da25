package com.selvono.net.library.builder;

import com.selvono.net.library.request.OtherRequest;
import com.selvono.net.library.request.RequestCall;

/**
 * PUT, DELETE and the like: a string body set by setContent, params go on the url query.
 */
public class OtherRequestBuilder extends OkHttpRequestBuilder<OtherRequestBuilder> implements HasParamsable {
    private String method;
    private String content;

    public OtherRequestBuilder(String method) {
        this.method = method;
    }

    public OtherRequestBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    public RequestCall build() {
        return new OtherRequest(null, content, method, url, tag, params, headers, id).build();
    }
}
