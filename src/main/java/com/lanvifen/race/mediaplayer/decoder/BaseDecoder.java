/*
 * Base for the format decoders. It opens the path as a stream at construction, and a null or
 * unopenable path leaves mFile null, as isEmpty reports. Each format implements read.
 */
package com.lanvifen.race.mediaplayer.decoder;

import java.io.FileInputStream;
import java.io.IOException;

public abstract class BaseDecoder {

    protected FileInputStream mFile;
    protected static final byte EMPTY_BYTE = 0;

    public BaseDecoder(String file) {
        mFile = null;
        if (file == null) return;
        try {
            mFile = new FileInputStream(file);
        } catch (IOException e) {
            mFile = null;
            e.printStackTrace();
        }
    }

    public boolean isEmpty() {
        return mFile == null;
    }

    public abstract int read(byte[] buffer, int offset);

    public void close() {
        if (mFile != null) {
            try {
                mFile.close();
                mFile = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
