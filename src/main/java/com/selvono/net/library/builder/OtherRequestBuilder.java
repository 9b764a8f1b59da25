package com.selvono.net.library.builder;

import com.selvono.net.library.request.OtherRequest;
import com.selvono.net.library.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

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

    @Override
    public OtherRequestBuilder params(Map<String, String> params) {
        this.params = params == null ? null : new LinkedHashMap<>(params);
        return this;
    }

    @Override
    public OtherRequestBuilder addParams(String key, String val) {
        if (this.params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }
}
