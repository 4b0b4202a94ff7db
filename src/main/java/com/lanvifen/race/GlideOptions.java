package com.lanvifen.race;

import com.bumptech.glide.request.RequestOptions;

/**
 * The type of the default request options GlideRequests stores.
 */
public final class GlideOptions extends RequestOptions {
}
