/*
 * Builds a POST whose whole body is one file, sent as application/octet-stream. Params, headers,
 * tag and id go to the base class, and the body is only made when buildRequest runs.
 */
package com.selvono.net.library.request;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFileRequest extends OkHttpRequest {
    private static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");
    private File file;

    public PostFileRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, File file, int id) {
        super(url, tag, params, headers, id);
        this.file = file;
    }

    @Override
    protected Request buildRequest(Request.Builder builder) {
        // A null file is only caught here, when the request is built, not when it is constructed.
        if (file == null) {
            throw new IllegalArgumentException("the file can not be null !");
        }
        return builder.post(RequestBody.create(MEDIA_TYPE_STREAM, file)).build();
    }
}
