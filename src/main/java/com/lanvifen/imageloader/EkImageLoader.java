/*
 * Common contract for showing an image from a url in an ImageView. Its overloads add a target
 * size, a placeholder resource id, a rounding style and an ImageLoadListener, and the Fresco,
 * Picasso and Universal Image Loader classes implement it.
 */
package com.lanvifen.imageloader;

import android.app.Activity;
import android.widget.ImageView;

import java.io.Serializable;

public interface EkImageLoader extends Serializable {
    public void displayImage(Activity activity, String url, ImageView view, int w, int h, int defultImage);

    public void displayImage(Activity activity, String url, ImageView view, int defultImageID);

    public void displayImage(Activity activity, String url, ImageView view);

    public void displayImage(Activity activity, String url, ImageView view, int defultImageID, ImageLoaderType imageloadertype);

    public void displayImage(Activity activity, String url, ImageView view, int defultImageID, ImageLoaderType imageloadertype, ImageLoadListener listener);

    public void clearMemoryCache();
}
