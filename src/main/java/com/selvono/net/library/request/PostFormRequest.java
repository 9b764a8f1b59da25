/*
 * Builds a form POST from params and an optional list of files. With no files the body is
 * URL-encoded fields. With at least one file it is multipart/form-data: every param comes first as
 * a text part, then one part per file, each typed by its file name.
 */
package com.selvono.net.library.request;

import com.selvono.net.library.builder.PostFormBuilder;

import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormRequest extends OkHttpRequest {
    private List<PostFormBuilder.FileInput> files;

    public PostFormRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, List<PostFormBuilder.FileInput> files, int id) {
        super(url, tag, params, headers, id);
        this.files = files;
    }

    @Override
    protected Request buildRequest(Request.Builder builder) {
        RequestBody body;
        if (files == null || files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // A null param value is sent as an empty field, not skipped.
                    form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Same null-to-empty rule as the plain form, so both body kinds carry the same
                    // fields.
                    multipart.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            // Each part takes the input's key as field name and filename as the sent name. A name
            // with no known suffix goes out as application/octet-stream.
            for (PostFormBuilder.FileInput input : files) {
                RequestBody fileBody = RequestBody.create(guessMimeType(input.filename), input.file);
                multipart.addFormDataPart(input.key, input.filename, fileBody);
            }
            body = multipart.build();
        }
        // A caller's Content-Type header must not contradict the body (multipart needs its boundary).
        return builder.removeHeader("Content-Type").post(body).build();
    }

    /**
     * Looks the type up by file name in the platform FileNameMap. A lookup error, an unknown
     * suffix or a type MediaType cannot parse all fall back to application/octet-stream.
     */
    private static MediaType guessMimeType(String name) {
        String type = null;
        try {
            type = URLConnection.getFileNameMap().getContentTypeFor(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MediaType mediaType = type == null ? null : MediaType.parse(type);
        return mediaType == null ? MediaType.parse("application/octet-stream") : mediaType;
    }
}
