/*
 * Checks that ClipImageLayout crops the square under its frame from the photo itself. The photo is
 * 400×300, red with a blue band at x 50–349, shown in a 480×800 layout at mdpi. The test then
 * checks that the clip is 300×300 and blue at both opposite corners.
 */
package com.lanvifen.race.customview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The avatar is the square of the photo under the crop frame, at the photo's resolution. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "mdpi")
public class ClipImageLayoutTest {

    @Test
    public void clippedSquareIsTheMiddleOfAWidePhoto() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClipImageLayout layout = new ClipImageLayout(activity, null);
        layout.setHorizontalPadding(20);
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The band is as wide as the photo is tall, so a centred square of side 300 covers exactly
        // the band, and any shift would put red at a corner.
        for (int x = 50; x < 350; x++) {
            for (int y = 0; y < 300; y++) {
                photo.setPixel(x, y, Color.BLUE);
            }
        }
        layout.setImageBitmap(photo);
        // Measure and layout with exact sizes give the crop frame real bounds before clipping.
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);

        Bitmap avatar = layout.getClippedBitmap();
        // The side is 300, the photo's height, not a size in screen pixels.
        assertEquals(300, avatar.getWidth());
        assertEquals(300, avatar.getHeight());
        assertEquals(Color.BLUE, avatar.getPixel(0, 0));
        assertEquals(Color.BLUE, avatar.getPixel(299, 299));
    }
}
