/*
 * Drawable that paints a bitmap clipped to a circle centred in its bounds, through a clamped
 * BitmapShader on an anti-aliased paint. Each bounds change rescales the shader and recomputes the
 * radius, and draw() fills one circle with that paint.
 */
package com.lanvifen.imageloader.uil;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable{


    protected final int borderWidth;

    protected Bitmap bitmap;
    protected final BitmapShader shader;
    protected final Paint paint;
    protected float radius;

    public CircleDrawable(Bitmap bitmap, int borderWidth) {
        this.borderWidth = borderWidth;

        this.bitmap = bitmap;

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateShaderMatrix();
        updateRadius();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawCircle(bounds.width() / 2f, bounds.height() / 2f, radius, paint);
    }

    @Override
    public int getOpacity() {
        // Pixels outside the circle stay transparent, so the drawable reports itself as
        // translucent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    public void updateShaderMatrix() {

        Rect bounds = getBounds();
        if (bounds == null) {
            return;
        }

        Matrix matrix = new Matrix();

        float scale;
        float scaleX = bounds.width() / (float) bitmap.getWidth();
        float scaleY = bounds.height() / (float) bitmap.getHeight();
        // The larger factor makes the bitmap cover the bounds: 100x100 bounds over a 200x50 bitmap
        // give scaleX 0.5 and scaleY 2, scaling it to 400x100. With no translation, the left 100
        // pixels of that fall inside the bounds.
        scale = scaleX > scaleY ? scaleX : scaleY;
        matrix.postScale(scale, scale);


        shader.setLocalMatrix(matrix);
    }


    public void updateRadius() {

        Rect bounds = getBounds();

        radius = bounds.width() < bounds.height() ? bounds.width() / 2f : bounds.height() / 2f;
        // Bounds 120x80 with border 4 give 40 - 4 = 36.
        radius -= borderWidth;
    }
}
