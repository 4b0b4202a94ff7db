/*
 * Lets the user crop an image file into a square avatar and returns the saved file's path to the
 * caller. The launching intent supplies the source path in the "path" extra. The image is decoded
 * at reduced size, turned upright from its EXIF orientation and shown in the ClipImageLayout. On
 * confirm, the clipped bitmap is scaled to 200×200 and written as JPEG under AppPaths.imageDir
 * with the name from UserHomeMainFragment.avatarFileName. That path is returned in "result_path"
 * with RESULT_OK; every other exit finishes without setting a result, so the caller sees
 * RESULT_CANCELED.
 */
package com.lanvifen.race.activity.userhome

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView

import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.R
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.config.AppPaths
import com.lanvifen.race.customview.ClipImageLayout
import com.gyf.immersionbar.ImmersionBar

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class UserClippingImageActivity : NetWorkAct() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_clippingimg_layout)
        initNetwork()
    }

    private fun initNetwork() {
        initImmersionBar()
        initProgressDialog()
        //裁剪图片查看界面路径
        val path = intent.getStringExtra("path")!!

        findViewById<ClipImageLayout>(R.id.user_clippimglayout).setHorizontalPadding(20)
        // An empty path, or an image that fails to decode, closes the screen at once with no
        // result set.
        if (!TextUtils.isEmpty(path)) {
            // The EXIF angle is read from the original file because the decoded bitmap carries no
            // orientation, and only a nonzero angle costs an extra rotated copy.
            val degree = readExifRotation(path)
            val bitmap = decodeSampledBitmap(path)
            if (bitmap != null) {
                if (degree == 0) {
                    findViewById<ClipImageLayout>(R.id.user_clippimglayout).setImageBitmap(bitmap)
                } else {
                    findViewById<ClipImageLayout>(R.id.user_clippimglayout).setImageBitmap(rotateBitmap(degree, bitmap))
                }
            } else {
                finish()
            }
        } else {
            finish()
        }

    }

    private fun initProgressDialog() {
        // The back arrow and cancel both just finish, leaving the default cancelled result.
        findViewById<ImageView>(R.id.title_iv_left).setOnClickListener { view ->
            closeActivity()
            TrackUtils.trackViewOnClick(view)
        }
        findViewById<TextView>(R.id.clip_cancel_tv).setOnClickListener { view ->
            closeActivity()
            TrackUtils.trackViewOnClick(view)
        }

        findViewById<TextView>(R.id.clip_confirm_tv).setOnClickListener { view ->
            onConfirm()
            TrackUtils.trackViewOnClick(view)
        }
    }

    private fun closeActivity() {
        finish()
    }

    fun onConfirm() {
        val bitmap = findViewById<ClipImageLayout>(R.id.user_clippimglayout)
                .clippedBitmap
        // The same file name is reused, so each confirm overwrites the previous avatar file.
        val path = AppPaths.imageDir + UserHomeMainFragment.avatarFileName
        saveBitmapToFile(bitmap, path)
        // saveBitmapToFile deletes the file on any IOException, so a missing file is the failure
        // signal, and finishing here returns no path.
        if (!File(path).exists()) {
            finish()
            return
        }

        val data = Intent()
        data.putExtra("result_path", path)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun saveBitmapToFile(bitmap: Bitmap, _file: String) {

        val file = File(_file)
        if (file.exists()) {
            file.delete()
        }
        var fos: FileOutputStream? = null

        try {
            file.createNewFile()
            fos = FileOutputStream(file)

            // The bitmap is scaled to exactly 200×200 whatever the clipped size, so a non-square
            // clip would be stretched.
            val bm = Bitmap.createScaledBitmap(bitmap, 200, 200, true)

            // A false return from compress is turned into an IOException so the catch block
            // removes the partial file.
            if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                throw IOException("Bitmap could not be compressed")
            }
            fos.flush()
        } catch (e: IOException) {
            e.printStackTrace()
            file.delete()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    private fun decodeSampledBitmap(pathName: String?): Bitmap? {
        if (pathName == null) return null
        val op = BitmapFactory.Options()

        // Halves each dimension: a 4000×3000 photo decodes as 2000×1500, a quarter of the pixels.
        op.inSampleSize = 2
        op.inJustDecodeBounds = false
        op.inPurgeable = true
        op.inInputShareable = true
        op.inDither = false
        op.inPurgeable = true

        var bit: Bitmap? = null
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(pathName)
            bit = BitmapFactory.decodeFileDescriptor(fis.fd, null, op)

            op.inJustDecodeBounds = true

        } catch (e: Exception) {
            // Any failure to open or decode leaves bit null, which makes initNetwork finish the
            // activity.
            e.printStackTrace()
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return bit
    }

    /**
     * 读取图片属性：旋转的角度
     */
    private fun readExifRotation(imagePath: String): Int {
        var degree = 0
        try {
            val exifInterface = ExifInterface(imagePath)
            // A missing tag counts as normal, and only the three pure rotations map to an angle,
            // so flipped or transposed orientations and read errors all give 0.
            when (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return degree
    }

    /**
     * 旋转图片
     */
    private fun rotateBitmap(angle: Int, bitmap: Bitmap): Bitmap {
        //旋转图片 动作
        val matrix = Matrix()
        // With a 90 angle, a 2000×1500 bitmap comes out of createBitmap as 1500×2000, since the
        // matrix rotates the whole source rectangle.
        matrix.postRotate(angle.toFloat())
        //创建新的图片
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    /**
     * 沉浸式状态栏初始化
     */
    private fun initImmersionBar() {
        setTitleIcon(true, R.drawable.white_back_selector)
        setTitleBarColor(Color.rgb(0, 0, 0))
        // Fits the status bar over the top_bar view and requests dark status-bar icons.
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f)
                .statusBarColor(R.color.white).navigationBarColor(R.color.black).init()
    }
}
