/*
 * Static helpers for files and paths: existence checks, name and extension slicing, turning URLs
 * into local file names, looking up a URI's path, deleting a file, and loading an asset image into
 * an ImageView with a drawable fallback. No method keeps state, so they can be called in any
 * order.
 */
package com.lanvifen.race.http.okhttp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class FileUtil {
    public static final String TAG = "FileUtil";

    /**
     * 判断文件是否存在
     *
     * @param path
     * @return
     */
    public static boolean isFileExists(String path) {
        // Null or empty paths give false, and so does any exception thrown while building or
        // probing the File.
        if (path == null || path.isEmpty()) {
            return false;
        }
        try {
            File f = new File(path);
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Returns the text between the last '/' and the last '.', so "/a/b/c.txt" gives "c". It
     * returns null when either is missing or the dot comes first, as in "/a.b/c". path must be
     * non-null.
     */
    public static String getFileName(String path) {

        String name = null;
        int start = path.lastIndexOf("/");
        int end = path.lastIndexOf(".");

        if (start != -1 && end != -1 && end > start) {
            name = path.substring(start + 1, end);
        }
        return name;
    }

    /**
     * Returns what follows the last dot, so "a.tar.gz" gives "gz". With no dot or a trailing dot
     * the input itself comes back ("readme" stays "readme"), and null is returned as null.
     */
    public static String getFileSuffix(String name) {
        if (name != null && name.length() > 0) {
            int dot = name.lastIndexOf('.');
            if ((dot > -1) && (dot < (name.length() - 1))) {
                return name.substring(dot + 1);
            }
        }
        return name;
    }

    /**
     * 判断pic是否存在，如果存在则控件显示改图，如果不存在则显示默认图。
     *
     * @param activity    Activity等上下文对象
     * @param picName     图片名字
     * @param view        视图组件
     * @param defaultPath 默认图片资源
     */
    public static void getImageFromAssetsFile(Activity activity, ImageView view, String picName, int defaultPath) {
        Resources resources = activity.getResources();
        AssetManager am = resources.getAssets();
        Bitmap image;
        BitmapFactory.Options options = new BitmapFactory.Options();
        LoggerUtils.e("file", "picname====>" + picName);
        // The whole asset is held in memory so the same bytes can be decoded twice: first bounds
        // only, then full-size pixels in RGB_565, at two bytes per pixel.
        try {
            InputStream is = am.open("images/" + picName);
            // 只解码边界
            options.inJustDecodeBounds = true;
            byte[] temp = readStream(is);
            BitmapFactory.decodeByteArray(temp, 0, temp.length, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            image = BitmapFactory.decodeByteArray(temp, 0, temp.length, options);
            LoggerUtils.e("file", "image=====>" + image.getByteCount());
            is.close();
        } catch (Exception ioe) {
            ioe.printStackTrace();
            LoggerUtils.e("file", "ioexception=====>" + ioe.toString());
            image = BitmapFactory.decodeResource(activity.getResources(), defaultPath);
        }
        view.setImageBitmap(image);
    }

    /**
     * Copies in 1 KiB chunks until read returns -1, then closes both streams, including the
     * caller's.
     */
    private static byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        outputStream.close();
        inputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * 通过URI转换得到其绝对路径
     */
    public static String getAbsolutePath(final Context context, final Uri uri) {
        String result;
        Cursor cursor = null;
        // Reads the DATA column of the first row. A null cursor or an empty result throws, and the
        // catch then uses the URI's own path.
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
            cursor.moveToNext();
            result = cursor.getString(0);
        } catch (Exception e) {
            result = uri.getPath();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 把zip包路径转换成数据库文件名称
     */
    public static String convertZipUrlToFileName(String url) {
        if ("".equals(url) || url == null) return "";

        String[] arr = url.split("/");
        return arr[arr.length - 1].replace(".zip", "") + ".db";
    }

    public static String convertAudioUrlToFileName(String url) {
        if ("".equals(url) || url == null) return "";

        String[] arr = url.split("/");
        // 至少需要两段路径
        if (arr.length < 2) return "";
        return arr[arr.length - 2] + arr[arr.length - 1];
    }

    /**
     * 判断SharedPreferences文件是否存在
     */
    public static boolean isFileExistsInShared(Context ctx, String name) {
        if (name.isEmpty()) {
            return false;
        }
        try {
            // Looks for <name>.xml under the app's shared_prefs directory. name must be non-null.
            File f = new File("/data/data/" + ctx.getPackageName() + "/shared_prefs", name + ".xml");
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * 删除单个文件
     *
     * @param path:文件路径
     * @return true:删除成功,false:删除失败
     */
    public static boolean deleteFile(String path) {

        if (path == null) {
            return false;
        }

        // A path that does not exist counts as deleted and returns true.
        File file = new File(path);
        if (file.exists()) {
            // 文件删除成功 或者 一级文件夹删除成功
            return file.delete();
        }

        return true;
    }

}
