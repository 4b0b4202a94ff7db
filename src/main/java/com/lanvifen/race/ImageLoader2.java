package com.lanvifen.race;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.Glide;

/**
 * Loads images through GlideApp and clears Glide's caches for the same context.
 */
public final class ImageLoader2 {
    private final Context context;
    private final GlideRequests requests;

    private ImageLoader2(Context context, GlideRequests requests) {
        this.context = context;
        this.requests = requests;
    }

    public static ImageLoader2 with(Context context) {
        return new ImageLoader2(context, GlideApp.with(context));
    }

    public static ImageLoader2 with(View view) {
        return new ImageLoader2(view.getContext(), GlideApp.with(view));
    }

    public GlideRequest<Drawable> load(Object model) {
        return requests.load(model);
    }

    /**
     * Must run off the main thread.
     */
    public void clearDiskCache() {
        Glide.get(context).clearDiskCache();
    }

    /**
     * Must run on the main thread.
     */
    public void clearMemory() {
        Glide.get(context).clearMemory();
    }
}
