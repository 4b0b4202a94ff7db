package com.lanvifen.race;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's Glide API: the request managers Glide builds here are GlideRequests
 * (see com.bumptech.glide.GeneratedAppGlideModuleImpl).
 */
public final class GlideApp {

    private GlideApp() {
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }

    public static GlideRequests with(View view) {
        return (GlideRequests) Glide.with(view);
    }
}
