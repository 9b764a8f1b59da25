/*
 * Gathers file parts in insertion order beside the inherited params and passes both to
 * PostFormRequest, which builds the RequestCall.
 */
package com.selvono.net.library.builder;

import com.selvono.net.library.request.PostFormRequest;
import com.selvono.net.library.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Form POST: urlencoded without files, multipart/form-data once a file is added.
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> implements HasParamsable {
    /**
     * Starts empty and is never reassigned, so build always passes a list; addFile appends,
     * keeping order and allowing repeated names.
     */
    private List<FileInput> files = new ArrayList<>();

    @Override
    public RequestCall build() {
        return new PostFormRequest(url, tag, params, headers, files, id).build();
    }

    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new FileInput(name, filename, file));
        return this;
    }

    /**
     * An immutable file part; the constructor's name argument is stored as key.
     */
    public static class FileInput {
        public final String key;
        public final String filename;
        public final File file;

        public FileInput(String name, String filename, File file) {
            this.key = name;
            this.filename = filename;
            this.file = file;
        }
    }
}
