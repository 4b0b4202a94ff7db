/*
 * Connects Glide's setup to the app's own module. The three configuration callbacks go straight to
 * one MyGlideApp held for this object's life, and the request-manager factory makes Glide's
 * retriever build every request manager as a GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.lanvifen.race.GlideRequests;
import com.lanvifen.race.MyGlideApp;

import java.util.Collections;
import java.util.Set;

/**
 * Glide loads this class by name: it applies the app's MyGlideApp and makes Glide build
 * GlideRequests as its request managers.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyGlideApp appGlideModule = new MyGlideApp();

    /**
     * The context is unused; the field initializer alone creates the delegate.
     */
    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // Empty, so no manifest-declared module is skipped.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequests::new;
    }
}
