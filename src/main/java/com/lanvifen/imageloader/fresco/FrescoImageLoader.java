/*
 * Shows images in Fresco SimpleDraweeView widgets behind the EkImageLoader contract. The unsized
 * overloads funnel into one showDisplayImage, and the w/h overload goes to a second that also
 * resamples the decoded bitmap to exactly w by h; the three-argument overload only sets the URI.
 * Both private paths skip non-drawee views and fire onLoadingStarted. They then set rounding,
 * fade, placeholder and failure image on the view's hierarchy and install a controller built on
 * the view's previous one. Their controller listeners turn Fresco's failure and final-image
 * callbacks into ImageLoadListener calls.
 */
package com.lanvifen.imageloader.fresco;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.lanvifen.imageloader.EkImageLoader;
import com.lanvifen.imageloader.ImageLoadListener;
import com.lanvifen.imageloader.ImageLoaderType;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class FrescoImageLoader implements EkImageLoader {
    @Override
    public void displayImage(Activity activity, String url, ImageView view, int w, int h, int defultImage) {
        // Only this overload reaches the resampling path; it fixes the type to default and
        // attaches no listener.
        showDisplayImage(activity, url, view, defultImage, w, h, ImageLoaderType.IMAGE_LOADER_DEFAULT, null);
    }

    @Override
    public void displayImage(final Activity activity, final String url, final ImageView view) {
        // This path changes no hierarchy settings and has no listener, so rounding and placeholder
        // stay as earlier calls left them; any view that is not a SimpleDraweeView, null included,
        // is skipped.
        SimpleDraweeView draweeView = null;
        if (view instanceof SimpleDraweeView) {
            draweeView = (SimpleDraweeView) view;
        }
        if (null == draweeView) {
            return;
        }
        draweeView.setImageURI(url);
    }

    @Override
    public void displayImage(final Activity activity, final String url, final ImageView view, final int defultImageID) {
        showDisplayImage(activity, url, view, defultImageID, ImageLoaderType.IMAGE_LOADER_DEFAULT, null);
    }

    @Override
    public void displayImage(Activity activity, String url, ImageView view, int defultImageID, ImageLoaderType imageloadertype) {
        showDisplayImage(activity, url, view, defultImageID, imageloadertype, null);
    }

    @Override
    public void displayImage(Activity activity, String url, ImageView view, int defultImageID, ImageLoaderType imageloadertype, ImageLoadListener listener) {
        showDisplayImage(activity, url, view, defultImageID, imageloadertype, listener);
    }

    /**
     * The type check comes first, so non-drawee views get no callbacks at all, and
     * onLoadingStarted fires before the controller exists, so it comes before any failure or
     * completion callback.
     */
    private void showDisplayImage(final Activity activity, final String url, final ImageView view, final int defultImageID, ImageLoaderType imageloadertype, final ImageLoadListener listener) {
        SimpleDraweeView draweeView = null;
        if (view instanceof SimpleDraweeView) {
            draweeView = (SimpleDraweeView) view;
        }
        if (null == draweeView) {
            return;
        }
        if (listener != null) {
            listener.onLoadingStarted(url, view);
        }

        GenericDraweeHierarchy hierarchy = draweeView.getHierarchy();
        // For DEFAULT no rounding is set, so the hierarchy keeps any rounding that an earlier call
        // on the same view applied.
        if (ImageLoaderType.IMAGE_LOADER_ROUNDED == imageloadertype) {
            RoundingParams roundingParams = RoundingParams.fromCornersRadius((float) 7);
            hierarchy.setRoundingParams(roundingParams);
        } else if (ImageLoaderType.IMAGE_LOADER_CIRCLE == imageloadertype) {
            // The circle case uses the same 7f value as rounded and differs only by setRoundAsCircle(true).
            RoundingParams roundingParams = RoundingParams.fromCornersRadius((float) 7);
            roundingParams.setRoundAsCircle(true);
            hierarchy.setRoundingParams(roundingParams);
        }
        // The image fades in over 300 ms when it replaces the placeholder.
        hierarchy.setFadeDuration(300);
        // One resource id serves as both placeholder and failure image, so a failed load keeps
        // showing the picture seen while loading.
        hierarchy.setPlaceholderImage(defultImageID);
        hierarchy.setFailureImage(defultImageID);

        // Passing the view's current controller lets the builder reuse it; the anonymous listener
        // captures url, view and listener, which is why they are final.
        draweeView.setController(((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder)
                Fresco.newDraweeControllerBuilder().setOldController(draweeView.getController())).setUri(url)).setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                if (listener != null) {
                    listener.onLoadingFailed(url, view, throwable.toString());
                }
            }

            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                if (listener != null) {
                    // ImageInfo holds size and quality data rather than pixels, so completion is
                    // reported with a null bitmap.
                    listener.onLoadingComplete(url, view, null);
                }
            }
        }).build());
    }

    /**
     * Same steps and callbacks as the unsized variant, but the image goes through a postprocessor
     * that rebuilds it at width x height before it is shown.
     */
    private void showDisplayImage(final Activity activity, final String url, final ImageView view, final int defultImageID, final int width, final int height, ImageLoaderType imageloadertype, final ImageLoadListener listener) {
        Log.i("userInfo", "==========1===>");
        SimpleDraweeView draweeView = null;
        if (view instanceof SimpleDraweeView) {
            Log.i("userInfo", "======2======>");
            draweeView = (SimpleDraweeView) view;
        }
        if (null == draweeView) {
            return;
        }
        Log.i("userInfo", "========3=====>");
        if (listener != null) {
            listener.onLoadingStarted(url, view);
        }

        GenericDraweeHierarchy hierarchy = draweeView.getHierarchy();
        if (ImageLoaderType.IMAGE_LOADER_ROUNDED == imageloadertype) {
            hierarchy.setRoundingParams(RoundingParams.fromCornersRadius((float) 7));
        } else if (ImageLoaderType.IMAGE_LOADER_CIRCLE == imageloadertype) {
            RoundingParams roundingParams = RoundingParams.fromCornersRadius((float) 7);
            roundingParams.setRoundAsCircle(true);
            hierarchy.setRoundingParams(roundingParams);
        }
        hierarchy.setFadeDuration(300);
        hierarchy.setPlaceholderImage(defultImageID);
        hierarchy.setFailureImage(defultImageID);


        // The output ignores the source aspect ratio: a 400x200 source with width 100 and height
        // 100 is squeezed into 100x100.
        BasePostprocessor postProcessor = new BasePostprocessor() {
            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory bitmapFactory) {
                // bitmapRef owns the new bitmap, which comes from Fresco's bitmap factory rather
                // than from Bitmap.createBitmap.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(width, height);
                try {
                    Bitmap destBitmap = bitmapRef.get();
                    // scale the source into the new bitmap, taking the nearest source pixel
                    for (int x = 0; x < destBitmap.getWidth(); x++) {
                        // Every target pixel is written from the source pixel at the proportional
                        // position, so the source may be smaller or larger than width x height.
                        for (int y = 0; y < destBitmap.getHeight(); y++) {
                            // The long cast keeps x times the source width from overflowing int.
                            // With source width 400 and width 100, x = 99 maps to 99*400/100 =
                            // 396, and since x stays below the target width, srcX stays below the
                            // source width.
                            int srcX = (int) ((long) x * sourceBitmap.getWidth() / destBitmap.getWidth());
                            int srcY = (int) ((long) y * sourceBitmap.getHeight() / destBitmap.getHeight());
                            destBitmap.setPixel(x, y, sourceBitmap.getPixel(srcX, srcY));
                        }
                    }
                    // cloneOrNull hands the pipeline its own reference while the finally block
                    // releases the local one, so the bitmap lives exactly as long as the returned
                    // reference; dropping either step would leak it or release it early.
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        };
        // Uri.parse expects a full URI with a scheme, unlike the UIL sized overload, which wraps a
        // plain file path.
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .setPostprocessor(postProcessor)
                .build();
        // The request carrying the postprocessor takes the place of setUri, so the pipeline
        // applies the resampling to the image it decodes for this view.
        PipelineDraweeController controller = (PipelineDraweeController) ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setImageRequest(request)).setOldController(draweeView.getController())).setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                Log.i("userInfo", "=======4======>id:" + id + "\n throw:" + throwable.toString());
                if (listener != null) {
                    listener.onLoadingFailed(url, view, throwable.toString());
                }
            }

            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                Log.i("userInfo", "======6=======>" + id + "\n imageInfo:" + imageInfo);
                if (listener != null) {
                    listener.onLoadingComplete(url, view, null);
                }
            }
        })).build();

        // Installing the controller on the view hands the request to Fresco, which then delivers
        // the listener callbacks above.
        draweeView.setController(controller);
    }

    @Override
    public void clearMemoryCache() {

    }
}
