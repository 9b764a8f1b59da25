package com.selvono.net.library.request;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;

/**
 * One request's settings; generateRequest turns them into an okhttp3.Request (tagged with tag,
 * so OkHttpUtils.cancelTag can find it).
 */
public abstract class OkHttpRequest {
    protected static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;
    protected int id;

    protected OkHttpRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
        this.id = id;
    }

    /**
     * Sets the method and body on a builder that already has url, tag and headers.
     */
    protected abstract Request buildRequest(Request.Builder builder);

    public RequestCall build() {
        return new RequestCall(this);
    }

    public Request generateRequest() {
        if (url == null) {
            throw new IllegalArgumentException("url can not be null.");
        }
        // Values may hold non-ASCII text (names, JSON); they are sent as UTF-8 instead of failing.
        Headers.Builder headerBuilder = new Headers.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    headerBuilder.addUnsafeNonAscii(entry.getKey(), entry.getValue());
                }
            }
        }
        return buildRequest(new Request.Builder().url(url).tag(tag).headers(headerBuilder.build()));
    }

    /**
     * The url with params added to its query string.
     */
    protected HttpUrl urlWithParams() {
        HttpUrl httpUrl = HttpUrl.get(url);
        if (params == null || params.isEmpty()) {
            return httpUrl;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * The caller's Content-Type header (any case) as a media type, else JSON.
     */
    protected MediaType contentType() {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if ("Content-Type".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                    MediaType type = MediaType.parse(entry.getValue());
                    if (type != null) {
                        return type;
                    }
                }
            }
        }
        return MEDIA_TYPE_JSON;
    }

    public int getId() {
        return id;
    }
}
