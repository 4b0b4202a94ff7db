/*
 * Maps a source URL to the local file holding its audio. Adding the same URL again replaces the
 * path.
 */
package com.lanvifen.race.mediaplayer;

import java.util.HashMap;
import java.util.Map;

public class FlvCacheData {

    private Map<String, String> mMap = new HashMap<>();

    public void addFiles(String url, String filePath) {
        mMap.put(url, filePath);
    }

    public String findUrl(String url) {
        return mMap.get(url);
    }

    public void removeUrl(String url) {
        mMap.remove(url);
    }
}
