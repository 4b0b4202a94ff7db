/*
 * Universal Image Loader displayer that shows each loaded bitmap as a CircleDrawable, passing on a
 * border width that shrinks the circle's radius.
 */
package com.lanvifen.imageloader.uil;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

public class CircleBitmapDisplayer implements com.nostra13.universalimageloader.core.display.BitmapDisplayer {
    protected final int borderWidth;

    public CircleBitmapDisplayer() {
        // A zero border makes the circle's radius half the shorter side of the view bounds.
        this(0);
    }

    public CircleBitmapDisplayer(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    @Override
    public void display(Bitmap bitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, LoadedFrom loadedFrom) {
        // Any imageAware that is not an ImageViewAware is rejected with IllegalArgumentException before
        // anything is shown.
        if (!(imageAware instanceof com.nostra13.universalimageloader.core.imageaware.ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }

        imageAware.setImageDrawable(new CircleDrawable(bitmap, borderWidth));
    }
}
