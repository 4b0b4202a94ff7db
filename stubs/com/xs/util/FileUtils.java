/* Stand-in for the SingSound speech-scoring SDK (com.xs.util): where it keeps its files (under the
 * app's files directory). */
package com.xs.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    public static File getAppDir(Context context) {
        File dir = new File(context.getFilesDir(), "singsound");
        dir.mkdirs();
        return dir;
    }

    public static File getNativeDir(Context context) {
        return new File(getAppDir(context), "native");
    }

    public static String getResPath(Context context, String name) {
        return new File(getAppDir(context), name).getPath();
    }

    public static void createFile(String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            Logger.info("FileUtils", "cannot create " + path + ": " + e);
        }
    }
}
