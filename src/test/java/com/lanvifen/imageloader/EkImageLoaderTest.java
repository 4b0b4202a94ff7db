/*
 * One Robolectric test writes an 8x6 PNG into the activity's cache folder and shows it through
 * four loaders in turn: UIL, Picasso, the app's GlideImageLoader and Fresco. A shared listener
 * records each callback as text, so the order and content of the UIL and Fresco callbacks can be
 * checked in one list. Picasso and Glide are checked through the drawable their view ends up with.
 * Every wait goes through idleUntil, so each step blocks until its condition holds or AppHost's
 * standard timeout runs out.
 */
package com.lanvifen.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.lanvifen.imageloader.fresco.FrescoImageLoader;
import com.lanvifen.imageloader.picasso.PicassoImageLoader;
import com.lanvifen.imageloader.uil.UILImageLoader;
import com.lanvifen.race.AppHost;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.course.GlideImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The loaders behind EkImageLoader and the app's Glide loader show a stored picture, with UIL set up as EkwRaceApp sets it up and Fresco on Java memory. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Fresco decodes into a pooled bitmap (inBitmap), which only the native BitmapFactory honours
public class EkImageLoaderTest {
    /** Held by the test: UIL drops a load whose view has been collected. */
    private final List<ImageView> views = new ArrayList<>();

    private static void idleUntil(java.util.function.BooleanSupplier done) {
        AppHost.await(done, AppHost.TIMEOUT);
    }

    @Test
    public void uilPicassoFrescoAndTheAppsGlideLoaderShowAStoredPictureAndUilReportsAMissingOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File picture = new File(activity.getCacheDir(), "head.png");
        // The image is written with ImageIO because the test runs on the JVM. Its 8x6 size is what
        // the UIL completion callback should report.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", picture);
        final List<String> seen = new ArrayList<>();
        ImageLoadListener listener = new ImageLoadListener() {
            public void onLoadingStarted(String imageUri, View view) {
                seen.add("started");
            }

            public void onLoadingFailed(String imageUri, View view, String failReason) {
                seen.add("failed");
            }

            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A null bitmap is recorded as "shown", which is what the Fresco load later
                // produces. UIL passes the decoded bitmap, which is recorded by its size.
                seen.add(loadedImage == null ? "shown" : loadedImage.getWidth() + "x" + loadedImage.getHeight());
            }

            public void onProgressUpdate(String imageUri, View view, int current, int total) {
            }
        };
        EkImageLoader uil = new UILImageLoader();
        views.add(new ImageView(activity));
        // Even with the circle type, the completion reports the source's 8x6 size.
        uil.displayImage(activity, Uri.fromFile(picture).toString(), views.get(0), R.mipmap.center_normal_head, ImageLoaderType.IMAGE_LOADER_CIRCLE, listener);
        // Two entries are expected here: started, then the completion.
        idleUntil(() -> seen.size() == 2);
        views.add(new ImageView(activity));
        // none.png is never written, so this load should end in failed after started.
        uil.displayImage(activity, Uri.fromFile(new File(picture.getParent(), "none.png")).toString(), views.get(1), R.mipmap.center_normal_head, null, listener);
        idleUntil(() -> seen.size() == 4);
        assertEquals("[started, 8x6, started, failed]", seen.toString());

        ImageView view = new ImageView(activity);
        // The view is given a real 40x30 size, so loaders that fit the image to the view have a
        // target.
        view.layout(0, 0, 40, 30);
        new PicassoImageLoader().displayImage(activity, picture.getPath(), view, R.mipmap.center_normal_head);
        // Picasso sets the placeholder straight away, so the wait below looks for any drawable
        // other than this one.
        final android.graphics.drawable.Drawable placeholder = view.getDrawable();
        idleUntil(() -> view.getDrawable() != placeholder);
        assertNotSame(placeholder, view.getDrawable());

        ImageView banner = new ImageView(activity);
        banner.layout(0, 0, 40, 30);
        new GlideImageLoader().displayImage(activity, picture, banner);
        idleUntil(() -> banner.getDrawable() != null);
        // The width of 40 rather than 8 shows Glide scaled the picture to the view's size.
        assertEquals(40, banner.getDrawable().getIntrinsicWidth());

        // Fresco's default memory chunks and JPEG transcoder are native code built for Android only: the Java ones here
        Fresco.initialize(activity, ImagePipelineConfig.newBuilder(activity).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
        SimpleDraweeView drawee = new SimpleDraweeView(activity);
        activity.addContentView(drawee, new ViewGroup.LayoutParams(40, 30)); // a Drawee loads once attached and shown
        new FrescoImageLoader().displayImage(activity, Uri.fromFile(picture).toString(), drawee, R.mipmap.center_normal_head, null, listener);
        idleUntil(() -> seen.size() == 6);
        // Entries 4 and 5 belong to the Fresco load, after UIL's four.
        assertEquals("[started, shown]", seen.subList(4, 6).toString());
        // hasImage confirms the hierarchy holds the loaded image, not only the placeholder.
        assertTrue(drawee.getHierarchy().hasImage());
    }
}
