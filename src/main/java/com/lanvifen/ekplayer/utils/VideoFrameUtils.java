/*
 * Reads one still frame from a local file or a remote URL with MediaMetadataRetriever, releasing
 * it on every path.
 */
package com.lanvifen.ekplayer.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

public class VideoFrameUtils {

    /** The frame of the video at timeMs, or null when it cannot be read. */
    public static Bitmap getFrameAtTime(String videoPath, long timeMs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any http or https path uses the headers overload, here with an empty header map.
            if (videoPath.startsWith("http")) {
                retriever.setDataSource(videoPath, new HashMap<>());
            } else {
                retriever.setDataSource(videoPath);
            }
            // Milliseconds to microseconds, e.g. 2500 → 2,500,000; the nearest sync frame may lie
            // off that time.
            return retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
