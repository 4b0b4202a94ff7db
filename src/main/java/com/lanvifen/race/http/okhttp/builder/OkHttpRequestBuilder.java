/*
 * Fluent base for request builders: each setter stores its value and returns the concrete subclass
 * type, so a chain like post().url(u).addFile(...) keeps the subclass methods available. Maps are
 * stored by reference.
 */
package com.lanvifen.race.http.okhttp.builder;

import com.lanvifen.race.http.okhttp.request.RequestCall;

import java.util.Map;

public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected String url;
    protected Map<String, String> headers;
    protected Map<String, String> params;
    protected int id;

    /**
     * The unchecked cast holds because each subclass names itself as T, as GetBuilder and
     * PostFormBuilder do.
     */
    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T id(int id) {
        this.id = id;
        return self();
    }

    public T url(String url) {
        this.url = url;
        return self();
    }

    public T headers(Map<String, String> headers) {
        this.headers = headers;
        return self();
    }

    public T params(Map<String, String> params) {
        this.params = params;
        return self();
    }

    public abstract RequestCall build();
}
