/*
 * Routes EkImageLoader calls to Universal Image Loader's singleton ImageLoader, which must be
 * initialised before any call since nothing here configures it. The typed overloads funnel into
 * one method that maps ImageLoaderType to one of three DisplayImageOptions sets. All three share
 * memory and disk caching, RGB_565 decoding (no transparency), EXIF handling and the given id for
 * empty, failed and loading states. A private method then either calls ImageLoader directly or
 * wraps the ImageLoadListener in UIL's loading and progress listeners. The sized overload instead
 * turns url into a file URI and passes an ImageSize.
 */
package com.lanvifen.imageloader.uil;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.lanvifen.imageloader.EkImageLoader;
import com.lanvifen.imageloader.ImageLoadListener;
import com.lanvifen.imageloader.ImageLoaderType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

public class UILImageLoader implements EkImageLoader {

    @Override
    public void displayImage(Activity activity, String url, ImageView view, int w, int h, int defultImage) {

        ImageSize imageSize = new ImageSize(w, h);
        ImageLoader.getInstance().displayImage(Uri.fromFile(new File(url)).toString(), view, imageSize);
    }

    @Override
    public void displayImage(Activity activity, String url, ImageView imageView, int defultImage) {
        // A null listener sends the call down the direct ImageLoader path with no adapter.
        displayImage(activity, url, imageView, defultImage, ImageLoaderType.IMAGE_LOADER_DEFAULT, null);
    }

    @Override
    public void displayImage(Activity activity, String url, ImageView view) {
        // url goes to UIL unchanged, with UIL's default display options and no listener.
        ImageLoader.getInstance().displayImage(url, view);
    }

    @Override
    public void displayImage(final Activity activity, final String url, final ImageView imageView, final int defultImageID, ImageLoaderType imageloaderType) {
        displayImage(activity, url, imageView, defultImageID, imageloaderType, null);
    }

    @Override
    public void displayImage(final Activity activity, final String url, final ImageView imageView, final int defultImageID, ImageLoaderType imageloaderType,
                             final ImageLoadListener listener) {

        // Switching on a null enum throws NullPointerException, so null is mapped to DEFAULT
        // first.
        if (null == imageloaderType) {
            imageloaderType = ImageLoaderType.IMAGE_LOADER_DEFAULT;
        }
        DisplayImageOptions options = null;
        switch (imageloaderType) {
            case IMAGE_LOADER_CIRCLE:
                options = getImageLoadCircleOption(defultImageID);
                break;
            case IMAGE_LOADER_ROUNDED:
                options = getImageLoadRoundedOption(defultImageID);
                break;
            case IMAGE_LOADER_DEFAULT:
            default:
                options = getImageOptions(defultImageID);
                break;
        }

        displayImage(activity, url, imageView, defultImageID, options, listener);
    }


    /**
     * defultImageID is already inside options; only the listener decides which ImageLoader call is
     * made.
     */
    private void displayImage(final Activity activity, final String url, final ImageView imageView, final int defultImageID, DisplayImageOptions options, final ImageLoadListener listener) {
        if (listener == null) {
            ImageLoader.getInstance().displayImage(url, imageView, options);
        } else {
            ImageLoader.getInstance().displayImage(url, imageView, options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    listener.onLoadingStarted(s, view);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // UIL's FailReason is reduced to its toString() text.
                    listener.onLoadingFailed(s, view,failReason.toString());
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    listener.onLoadingComplete(s, view, bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            }, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String s, View view, int i, int i1) {
                    // UIL reports bytes loaded so far and total bytes, passed through as current
                    // and total.
                    listener.onProgressUpdate(s, view, i, i1);
                }
            });
        }
    }

    /**
     * Rounded style uses EXACTLY scaling, which only scales down toward the view size, and corners
     * of radius 20 pixels drawn by RoundedBitmapDisplayer.
     */
    private DisplayImageOptions getImageLoadRoundedOption(int defultImageID) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(defultImageID)
                .showImageOnFail(defultImageID)
                .showImageOnLoading(defultImageID)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
                .build();
    }

    /**
     * Circle style matches the rounded set except for the displayer, which draws the bitmap
     * through CircleDrawable with no border.
     */
    private DisplayImageOptions getImageLoadCircleOption(int defultImageID) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(defultImageID)
                .showImageOnFail(defultImageID)
                .showImageOnLoading(defultImageID)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
    }

    /**
     * Default style uses EXACTLY_STRETCHED, which also scales small images up to the target size,
     * and a fade-in displayer instead of a shape.
     */
    private DisplayImageOptions getImageOptions(int defultImageID) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(defultImageID)
                .showImageOnFail(defultImageID)
                .showImageOnLoading(defultImageID)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))//设置淡入淡出动画时间
                .build();
    }


    @Override
    public void clearMemoryCache() {

    }
}
