package com.selvono.net.library.builder;

import com.selvono.net.library.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common settings of every request builder. Each setter returns the concrete builder so calls
 * chain. Maps handed in are copied, so the caller's maps are never changed.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> {
    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected Map<String, String> params;
    protected int id;

    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    public T tag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    public T headers(Map<String, String> headers) {
        this.headers = headers == null ? null : new LinkedHashMap<>(headers);
        return (T) this;
    }

    public T addHeader(String key, String val) {
        if (this.headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return (T) this;
    }

    /**
     * For the builders that send params (HasParamsable).
     */
    public T params(Map<String, String> params) {
        this.params = params == null ? null : new LinkedHashMap<>(params);
        return (T) this;
    }

    public T addParams(String key, String val) {
        if (this.params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return (T) this;
    }

    public abstract RequestCall build();
}
