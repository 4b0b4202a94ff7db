/* Stand-in for the SingSound speech-scoring SDK (com.xs.ZipMD5Manager): unpacks an on-device
 * resource zip shipped in the app's assets into a directory and returns that directory. */
package com.xs;

import android.content.Context;

import com.constraint.OffLineSourceEnum;
import com.xs.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipMD5Manager {
    private static final long MIN_FREE_BYTES = 50L << 20;
    private final Context context;
    private SpaceListener spaceListener;

    public interface SpaceListener {
        void onSpaceNotEnough();
    }

    public interface ResourceErrorCallback {
        void onResourceError(Exception e);
    }

    public ZipMD5Manager(Context context) {
        this.context = context;
    }

    public void setSpaceListener(SpaceListener listener) {
        spaceListener = listener;
    }

    public Object unzipResource(String name, OffLineSourceEnum source, ResourceErrorCallback callback) {
        return unzipResource(name, new File(FileUtils.getNativeDir(context), name.replaceAll("\\.[^.]*$", "")).getPath(), source, callback);
    }

    public Object unzipResource(String name, String dir, OffLineSourceEnum source, ResourceErrorCallback callback) {
        File target = new File(dir);
        target.mkdirs();
        if (target.getUsableSpace() < MIN_FREE_BYTES && spaceListener != null) spaceListener.onSpaceNotEnough();
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(name))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            callback.onResourceError(e);
        }
        return target.getPath();
    }
}
