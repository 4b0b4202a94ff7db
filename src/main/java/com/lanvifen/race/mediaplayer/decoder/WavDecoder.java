/*
 * Reads WAV data as raw PCM, skipping a fixed 44-byte header before the first read.
 */
package com.lanvifen.race.mediaplayer.decoder;

import java.io.IOException;

public class WavDecoder extends BaseDecoder {

    private boolean mFirstData;

    public WavDecoder(String file) {
        super(file);
        mFirstData = true;
    }

    @Override
    public int read(byte[] buffer, int offset) {
        try {
            if (mFirstData) {
                // skip the 44-byte WAV header
                mFile.skip(44);
                mFirstData = false;
            }
            // Returns up to offset bytes, -1 at end of file as FileInputStream does, and 0 after
            // an I/O error.
            return mFile.read(buffer, 0, offset);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
