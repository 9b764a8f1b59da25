/*
 * Holds the single file to upload and passes it, together with the url, tag, params, headers and
 * id from the base builder, into a PostFileRequest that makes the RequestCall.
 */
package com.selvono.net.library.builder;

import com.selvono.net.library.request.PostFileRequest;
import com.selvono.net.library.request.RequestCall;

import java.io.File;

/**
 * POST of one file as the raw body (application/octet-stream).
 */
public class PostFileBuilder extends OkHttpRequestBuilder<PostFileBuilder> {
    private File file;

    public PostFileBuilder file(File file) {
        this.file = file;
        return this;
    }

    @Override
    public RequestCall build() {
        return new PostFileRequest(url, tag, params, headers, file, id).build();
    }
}
