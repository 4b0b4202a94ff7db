/*
 * Callbacks that loaders forward load events to: start, failure with a text reason, completion
 * with a bitmap that may be null, and progress as current and total.
 */
package com.lanvifen.imageloader;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadListener {

    void onLoadingStarted(String imageUri, View view);
    void onLoadingFailed(String imageUri, View view, String failReason);
    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);
    void onProgressUpdate(String imageUri, View view, int current, int total);
}
