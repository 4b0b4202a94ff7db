/*
 * Builds a POST body from the params and any files. With no files it is url-encoded; otherwise it
 * is multipart/form-data, with the params first and then one part per file. The id and headers are
 * handled by OkHttpRequest.
 */
package com.lanvifen.race.http.okhttp.request;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormRequest extends OkHttpRequest {
    private final List<FileInput> files;

    public PostFormRequest(String url, Map<String, String> params, Map<String, String> headers, int id, List<FileInput> files) {
        super(url, params, headers, id);
        this.files = files;
    }

    @Override
    protected Request.Builder buildRequest() {
        RequestBody body;
        // PostFormBuilder always passes a non-null list, and an empty list selects the plain form
        // encoding.
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Entries with a null value are skipped rather than sent, because
                    // FormBody.Builder.add does not accept null.
                    if (entry.getValue() != null) form.add(entry.getKey(), entry.getValue());
                }
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // The same null-value skip applies to the multipart fields.
                    if (entry.getValue() != null) multipart.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
            for (FileInput input : files) {
                // Every file is sent as application/octet-stream, whatever its real type.
                multipart.addFormDataPart(input.key, input.filename,
                        RequestBody.create(MediaType.get("application/octet-stream"), input.file));
            }
            body = multipart.build();
        }
        return new Request.Builder().url(url).post(body);
    }

    /**
     * One file part: key is the form field name, and filename is the name the server sees in the
     * part's Content-Disposition.
     */
    public static class FileInput {
        final String key;
        final String filename;
        final File file;

        public FileInput(String key, String filename, File file) {
            this.key = key;
            this.filename = filename;
            this.file = file;
        }
    }
}
