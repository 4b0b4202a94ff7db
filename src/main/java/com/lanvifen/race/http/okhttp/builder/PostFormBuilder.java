/*
 * Adds file parts on top of the common builder fields and hands both to PostFormRequest, which
 * chooses the body encoding.
 */
package com.lanvifen.race.http.okhttp.builder;

import com.lanvifen.race.http.okhttp.request.PostFormRequest;
import com.lanvifen.race.http.okhttp.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Form fields go url-encoded, or as multipart parts when a file is added.
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    /**
     * Never null, so PostFormRequest can call isEmpty() on it directly; each addFile appends, and
     * duplicate entries are kept.
     */
    private final List<PostFormRequest.FileInput> files = new ArrayList<>();

    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new PostFormRequest.FileInput(name, filename, file));
        return this;
    }

    @Override
    public RequestCall build() {
        return new PostFormRequest(url, params, headers, id, files).build();
    }
}
