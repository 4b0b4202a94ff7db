/*
 * Adapts the banner library's image loader to the app's Glide wrapper, loading any path into the
 * given view. Images are center-cropped and then get rounded corners.
 */
package com.lanvifen.race.activity.course

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.lanvifen.race.ImageLoader2
import com.youth.banner.loader.ImageLoader

class GlideImageLoader : ImageLoader() {
    override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
        // A null context or view is ignored silently.
        if (context == null) return
        if (imageView == null) return

        ImageLoader2.with(context)
                .load(path)
                .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(26)))
                .into(imageView)
    }
}
