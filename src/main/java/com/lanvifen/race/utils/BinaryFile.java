/*
 * Stores an object as Gson JSON in the app's internal files directory and reads it back, XOR-ing
 * every byte with KEY on write and again on read. The file name is the class's simple name plus
 * .bin, so saveObject, readObject and removeFile refer to the same file only when given the same
 * class. Two classes with the same simple name share one file.
 */
package com.lanvifen.race.utils;

import android.content.Context;

import com.lanvifen.plugins.utils.GsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BinaryFile {
    private static final byte KEY = 118;
    private static final String SUFFIX = ".bin";

    /**
     * @param context 上下文
     * @param object  要存储的object对象
     */
    public static void saveObject(Context context, Object object) {
        // A null object writes nothing and leaves any earlier file in place.
        if (object == null) return;
        try {
            File path = context.getFilesDir();
            File file = new File(path, object.getClass().getSimpleName() + SUFFIX);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // 将gson数据转换为byte数组
            byte[] content = GsonUtils.toJson(object).getBytes();
            //存储数据的时候对二进制数据进行加密处理.
            for (int i = 0; i < content.length; i++) {
                // XOR with a fixed byte is its own inverse, so readObject runs the same loop to
                // restore the JSON.
                content[i] ^= KEY;
            }
            //存储到byte文件中
            fileOutputStream.write(content);
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context 上下文
     * @param clz     带还原的object类
     * @param <T>
     * @return 还原后的object对象
     */
    public static <T> T readObject(Context context, Class<T> clz) {
        //adb pull data/data/包名/files
        File path = context.getFilesDir();
        File file = new File(path, clz.getSimpleName() + SUFFIX);
        // A missing file or an IOException yields null instead of an exception.
        if (file.exists()) {
            //读到二进制缓冲区中
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                int l = fileInputStream.available();
                byte[] content = new byte[l];
                fileInputStream.read(content);
                for (int i = 0; i < content.length; i++) {
                    content[i] ^= KEY;
                }
                // Decodes with the platform default charset, the same one getBytes used in
                // saveObject.
                String json = new String(content);
                return GsonUtils.fromJson(json, clz);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * @param context 上下文
     * @param clz
     * @param <T>
     */
    public static <T> void removeFile(Context context, Class<T> clz) {
        //adb pull data/data/包名/files
        File path = context.getFilesDir();
        File file = new File(path, clz.getSimpleName() + SUFFIX);
        // Deletes only a regular file; if none exists, nothing happens.
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }
}
