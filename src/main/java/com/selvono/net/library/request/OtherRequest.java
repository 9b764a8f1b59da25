package com.selvono.net.library.request;

import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * PUT, DELETE, HEAD, PATCH. The body is requestBody, else content as the caller's Content-Type
 * (JSON by default). Params are added to the url query, so they travel beside the body.
 */
public class OtherRequest extends OkHttpRequest {
    private RequestBody requestBody;
    private String method;
    private String content;

    public OtherRequest(RequestBody requestBody, String content, String method, String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        super(url, tag, params, headers, id);
        this.requestBody = requestBody;
        this.method = method;
        this.content = content;
    }

    @Override
    protected Request buildRequest(Request.Builder builder) {
        builder.url(urlWithParams());
        if ("HEAD".equalsIgnoreCase(method)) {
            return builder.head().build();
        }
        RequestBody body = requestBody;
        if (body == null && content != null) {
            body = RequestBody.create(contentType(), content);
        }
        if (body == null && "DELETE".equalsIgnoreCase(method)) {
            return builder.delete().build();
        }
        if (body == null) {
            body = RequestBody.create(contentType(), "");
        }
        return builder.method(method, body).build();
    }
}
