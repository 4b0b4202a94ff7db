/*
 * Glide transformation that crops a centered square from the source bitmap, paints it as an
 * anti-aliased circle through a BitmapShader into an ARGB_8888 bitmap, and, when configured,
 * strokes a border circle inset by half the border width. The three-argument constructor turns the
 * dp width into pixels and prepares the stroke paint, and the cache key folds in width and color.
 */
package com.lanvifen.race.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Cuts a centered square from the bitmap, draws it as a circle and strokes a border over its edge.
 * transform strokes the border only when the three-argument constructor has assigned borderPaint.
 */
class GlideCircleWithBorder(context: Context) : BitmapTransformation() {

    private var borderWidth = 0f
    private lateinit var borderPaint: Paint

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        return createCircularBitmap(pool, toTransform)
    }

    private fun createCircularBitmap(pool: BitmapPool, bitmap: Bitmap): Bitmap {
        // The side shrinks by half the border width and is truncated to Int: a 200×300 bitmap with
        // a 4 px border gives size 198 and a crop origin of (1, 51).
        val size = (Math.min(bitmap.width, bitmap.height) - borderWidth / 2).toInt()

        val squaredBitmap = Bitmap.createBitmap(bitmap, (bitmap.width - size) / 2, (bitmap.height - size) / 2, size, size)

        // Reuses a pooled bitmap of the exact size when one is available, otherwise allocates a
        // new one.
        var result = pool.get(size, size, Bitmap.Config.ARGB_8888)
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        }

        val canvas = Canvas(result)
        val paint = Paint()
        paint.shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true

        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)
        // Inset by half the stroke width so the whole stroke stays inside the bitmap's edge.
        if (::borderPaint.isInitialized) canvas.drawCircle(r, r, r - borderWidth / 2, borderPaint)

        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Including width and color keeps differently configured instances from sharing cached
        // results; without a border the color part is 0.
        val color = if (::borderPaint.isInitialized) borderPaint.color else 0
        messageDigest.update("${javaClass.name};$borderWidth;$color".toByteArray(Charsets.UTF_8))
    }

    /**
     * 构造方法 设置边框宽度与颜色
     * @param borderDpWidth 要设置的边框宽度(单位:dp)
     * @param borderColor   要设置的边框颜色
     */
    constructor(context: Context, borderDpWidth: Float, borderColor: Int) : this(context) {
        // Uses the system display density, so a 2 dp border on a density-3 screen becomes 6 px.
        this.borderWidth = Resources.getSystem().displayMetrics.density * borderDpWidth

        borderPaint = Paint()
        borderPaint.isDither = true
        borderPaint.isAntiAlias = true
        borderPaint.color = borderColor
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = borderWidth
    }

}
