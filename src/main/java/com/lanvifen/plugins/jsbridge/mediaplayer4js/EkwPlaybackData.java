/*
 * Nests a Serializable playback request holding a source, run state, callback name and flags, with
 * run defaulting to "pause", a new player that pauses others, seekTime -1 and the remaining flags
 * off.
 */
package com.lanvifen.plugins.jsbridge.mediaplayer4js;

import java.io.Serializable;

public class EkwPlaybackData {
    public static class EkwPlayData implements Serializable {
        public String src;
        public String run = "pause";
        public boolean newPlayer = true;
        public boolean pauseOthers = true;
        public long seekTime = -1L;
        public boolean needDetails = false;
        public String callBack;
        public boolean loop = false;
        public boolean playLocalFile = false;


    }
}
