/*
 * Narrows Glide's RequestManager so that every load, as and download call hands back the project's
 * GlideRequest builder instead of a plain RequestBuilder, which lets callers chain
 * project-specific options without casting. The as method is the one place such builders are
 * created. The typed asBitmap, asGif, asDrawable, load and download overrides call the base
 * implementation and downcast its result, which works because the base class builds its builders
 * through as. Default options are normalised in setRequestOptions so the stored options are
 * GlideOptions instances.
 */
package com.lanvifen.race;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {


    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        // Every builder is created here with this manager's glide and context, so the base class's
        // typed helpers receive GlideRequest objects and the downcasts elsewhere in this class
        // succeed.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(RequestOptions toApply) {
        // Kept synchronized like the base method; the cast only narrows the static type of the
        // manager the base method returns.
        return (GlideRequests) super.applyDefaultRequestOptions(toApply);
    }

    @Override
    public synchronized GlideRequests setDefaultRequestOptions(RequestOptions toSet) {
        return (GlideRequests) super.setDefaultRequestOptions(toSet);
    }

    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequest<Drawable> load(Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @Override
    public GlideRequest<Drawable> load(Drawable bitmap) {
        return (GlideRequest<Drawable>) super.load(bitmap);
    }


    @Override
    public GlideRequest<Drawable> load(String resPath) {
        return (GlideRequest<Drawable>) super.load(resPath);
    }

    @Override
    public GlideRequest<Drawable> load(Uri cheUri) {
        return (GlideRequest<Drawable>) super.load(cheUri);
    }

    @Override
    public GlideRequest<Drawable> load(File itemFile) {
        return (GlideRequest<Drawable>) super.load(itemFile);
    }

    @Override
    public GlideRequest<Drawable> load(Integer restres) {
        return (GlideRequest<Drawable>) super.load(restres);
    }

    @Override
    @Deprecated
    public GlideRequest<Drawable> load(URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    @Override
    public GlideRequest<Drawable> load(byte[] model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @Override
    public GlideRequest<Drawable> load(Object model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @Override
    public GlideRequest<File> downloadOnly() {
        return (GlideRequest<File>) super.downloadOnly();
    }


    @Override
    public GlideRequest<File> download(Object model) {
        return (GlideRequest<File>) super.download(model);
    }

    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    /**
     * A plain RequestOptions is copied into a fresh GlideOptions via apply, so the default options
     * end up as GlideOptions in both branches; an instance that already is GlideOptions is stored
     * as given.
     */
    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {

        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }

    }
}
