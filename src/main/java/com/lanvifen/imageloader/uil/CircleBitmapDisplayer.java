package com.lanvifen.imageloader.uil;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

/**
 * Shows the bitmap as a CircleDrawable whose radius is reduced by borderWidth. The no-arg
 * constructor uses 0.
 */
public class CircleBitmapDisplayer implements com.nostra13.universalimageloader.core.b.a {
    protected final int borderWidth;

    public CircleBitmapDisplayer() {
        this(0);
    }

    public CircleBitmapDisplayer(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    @Override
    public void a(Bitmap bitmap, com.nostra13.universalimageloader.core.c.a imageAware, LoadedFrom loadedFrom) {
        // Any imageAware that is not a c.b is rejected with IllegalArgumentException before
        // anything is shown.
        if (!(imageAware instanceof com.nostra13.universalimageloader.core.c.b)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }

        imageAware.a(new CircleDrawable(bitmap, borderWidth));
    }
}
