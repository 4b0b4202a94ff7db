/*
 * Reads headerless PCM straight from the file; with no file it zero-fills the whole buffer and
 * reports offset bytes, so callers get silence.
 */
package com.lanvifen.race.mediaplayer.decoder;

import java.io.IOException;
import java.util.Arrays;

public class PcmDecoder extends BaseDecoder {

    public PcmDecoder(String file) {
        super(file);
    }

    @Override
    public int read(byte[] buffer, int offset) {
        try {
            if (mFile == null) {
                Arrays.fill(buffer, EMPTY_BYTE);
                return offset;
            }
            return mFile.read(buffer, 0, offset);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

}
