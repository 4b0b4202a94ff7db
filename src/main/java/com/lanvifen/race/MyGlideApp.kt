/*
 * Declares the app-wide Glide module for Glide's annotation processor.
 */
package com.lanvifen.race

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyGlideApp : AppGlideModule() {
}
