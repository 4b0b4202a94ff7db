/*
 * A single Matrix maps bitmap pixels to view coordinates. Drags and pinches edit it, and
 * keepFrameCovered corrects it after each change. A size or padding change recomputes the frame
 * and refits the image, so setHorizontalPadding and setImageBitmap work in either order, before or
 * after layout. getClippedBitmap inverts the same matrix to map the frame back to pixels, and
 * dispatchDraw dims the area outside the frame over the child image.
 */
package com.lanvifen.race.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanvifen.race.utils.DensityUtils;

/**
 * Avatar crop view: the image can be dragged and pinch-zoomed under a square frame that spans the
 * width less the horizontal padding; getClippedBitmap returns the part of the image inside the
 * frame. The image always covers the frame.
 */
public class ClipImageLayout extends FrameLayout {
    private final ImageView imageView;
    /**
     * The bitmap-to-view transform, shared by the child ImageView (MATRIX scale type) and the crop
     * maths.
     */
    private final Matrix matrix = new Matrix();
    private final RectF frame = new RectF();
    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private int horizontalPadding;
    /**
     * The tracked pointer's position at the previous event, so a move translates by the
     * difference.
     */
    private float lastX, lastY;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
        maskPaint.setColor(0xAA000000);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DensityUtils.dp2px(context, 1f));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales about the pinch focus so the point under the fingers stays put;
                // keepFrameCovered then undoes any shrink below the frame.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                keepFrameCovered();
                return true;
            }
        });
    }

    /**
     * @param paddingDp space between the frame and each side of the view, in dp
     */
    public void setHorizontalPadding(int paddingDp) {
        horizontalPadding = DensityUtils.dp2px(getContext(), paddingDp);
        // Before layout the width is 0, so the frame width comes out negative, fitImageToFrame
        // returns early, and onSizeChanged fits the image later.
        updateFrame(getWidth(), getHeight());
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        fitImageToFrame();
    }

    /**
     * The square of the original image under the frame, at the image's own resolution.
     */
    public Bitmap getClippedBitmap() {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF area = new RectF(frame);
        inverse.mapRect(area);
        // Clamped to the bitmap, since rounding can land a pixel outside it. Example: a 1000×800
        // bitmap fitted to a 500 px frame has scale 0.625, so the frame maps back to an 800 px
        // square at left 100, top 0, and size is min(800, 900, 800) = 800.
        int left = Math.max(0, Math.round(area.left));
        int top = Math.max(0, Math.round(area.top));
        int size = Math.max(1, Math.min(Math.round(area.width()), Math.min(bitmap.getWidth() - left, bitmap.getHeight() - top)));
        return Bitmap.createBitmap(bitmap, left, top, size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFrame(w, h);
    }

    private void updateFrame(int width, int height) {
        // Example: a 1080×1600 view with 40 px padding gives a 1000 px square from y 300 to 1300.
        float size = width - 2f * horizontalPadding;
        frame.set(horizontalPadding, (height - size) / 2, horizontalPadding + size, (height + size) / 2);
        fitImageToFrame();
        invalidate();
    }

    /**
     * Centres the image on the frame at the smallest scale that covers it.
     */
    private void fitImageToFrame() {
        if (bitmap == null || frame.width() <= 0) {
            return;
        }
        // The larger ratio makes the shorter side meet the frame while the longer side overflows:
        // 2000×1000 into a 500 px frame gives max(0.25, 0.5) = 0.5, so 1000×500.
        float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2, frame.centerY() - bitmap.getHeight() * scale / 2);
        imageView.setImageMatrix(matrix);
    }

    /**
     * Scales the image up and moves it back where needed so that no part of the frame is empty.
     */
    private void keepFrameCovered() {
        if (bitmap == null) {
            return;
        }
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(image);
        // The scale only exceeds 1 when the image has shrunk below the frame on some side. Scaling
        // about the frame centre restores cover, and the rect is remapped for the shift check.
        float scale = Math.max(frame.width() / image.width(), frame.height() / image.height());
        if (scale > 1) {
            matrix.postScale(scale, scale, frame.centerX(), frame.centerY());
            image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(image);
        }
        // Each axis moves the image edge back onto the frame edge: an image left at 120 with the
        // frame left at 100 moves by -20. The image is at least frame-sized, so only one side per
        // axis can be inside.
        float dx = image.left > frame.left ? frame.left - image.left : image.right < frame.right ? frame.right - image.right : 0;
        float dy = image.top > frame.top ? frame.top - image.top : image.bottom < frame.bottom ? frame.bottom - image.bottom : 0;
        matrix.postTranslate(dx, dy);
        imageView.setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The tracked pointer is the last one down.
        int last = event.getPointerCount() - 1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch so the fingers do not also drag the image.
                if (!scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX(last) - lastX, event.getY(last) - lastY);
                    keepFrameCovered();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When the tracked pointer lifts, tracking moves to the one before it. lastX and
                // lastY then come from a pointer that stays down, so the next move does not jump.
                last = event.getActionIndex() == last ? last - 1 : last;
                break;
            default:
                break;
        }
        lastX = event.getX(last);
        lastY = event.getY(last);
        // Returns true for every event so that the rest of the gesture keeps arriving after
        // ACTION_DOWN.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Four rects around the frame, drawn after the children so the dimming lies over the
        // image, then the 1 dp white outline.
        canvas.drawRect(0, 0, getWidth(), frame.top, maskPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, maskPaint);
        canvas.drawRect(frame, borderPaint);
    }
}
