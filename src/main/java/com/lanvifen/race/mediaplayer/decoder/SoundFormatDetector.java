/*
 * Picks a decoder for an audio file from its content. A cheap look at the first four bytes
 * recognises ID3 or frame-sync MP3, FLV and RIFF WAV. Anything else goes to MediaExtractor, which
 * reports MP3 only for an audio/mpeg track and otherwise leaves the result FORMAT_UNKNOWN.
 * getDecoder maps the result to a decoder, and a missing, null or unreadable file is treated as
 * headerless PCM.
 */
package com.lanvifen.race.mediaplayer.decoder;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundFormatDetector {

    public final static int FORMAT_PCM = 0; // 无头的pcm
    public final static int FORMAT_WAV = 1;
    public final static int FORMAT_MP3 = 2;
    public final static int FORMAT_FLV = 4;
    public final static int FORMAT_UNKNOWN = 5;

    public static int detectFormat(String file) {
        int fileFormat = detectFormatByTag(file);
        if (fileFormat == FORMAT_UNKNOWN) {
            //检测比较耗时的音频格式
            MediaFormat mediaFormat = null;
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(file);
            } catch (IOException e) {
                e.printStackTrace();
                extractor.release();
                // A source MediaExtractor cannot open is taken as headerless PCM.
                return FORMAT_PCM;
            }
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first audio track is examined; a non-MPEG audio track or no audio track
                // leaves fileFormat at FORMAT_UNKNOWN.
                if (mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    if (mime.equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_MPEG)) {
                        fileFormat = FORMAT_MP3;
                    }
                    mediaFormat = format;
                    break;
                }
            }
            if (mediaFormat == null) {
                extractor.release();
            } else {
                Log.d("ttt", "mediaFormat=" + mediaFormat.toString());
                extractor.release();
            }
        }
        return fileFormat;
    }

    public static BaseDecoder getDecoder(String file) {
        int format = detectFormat(file);
        switch (format) {
            case FORMAT_PCM:
                return new PcmDecoder(file);
            case FORMAT_WAV:
                return new WavDecoder(file);
            case FORMAT_MP3:
                return new Mp3Decoder(file);
            // FLV and FORMAT_UNKNOWN land here; a PcmDecoder without a file returns zero-filled
            // buffers, so such files play as silence.
            default:
                return new PcmDecoder(null);
        }
    }

    // 通过文件头标识判断格式
    private static int detectFormatByTag(String file) {
        // A null path counts as PCM, and getDecoder then builds a PcmDecoder that has no stream
        // and so yields silence.
        if (file == null) {
            return FORMAT_PCM;
        }
        byte[] buff = new byte[4];
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return FORMAT_PCM;
        }
        try {
            // Bytes not read stay zero, so a file shorter than four bytes is compared against
            // zeros in the missing positions.
            inputStream.read(buff, 0, 4);
            if ((char) (buff[0] & 0xff) == 'I'
                    && (char) (buff[1] & 0xff) == 'D'
                    && (char) (buff[2] & 0xff)
                    == '3') { // 如果前面三个字符是ID3，则是MP3格式的文件。
                return FORMAT_MP3;
            } else if ((char) (buff[0] & 0xff) == 'F'
                    && (char) (buff[1] & 0xff) == 'L'
                    && (char) (buff[2] & 0xff)
                    == 'V') { // 如果前面三个字符是FLV，则是FLV格式的文件。
                return FORMAT_FLV;
            } else if ((char) (buff[0] & 0xff) == 'R'
                    && (char) (buff[1] & 0xff) == 'I'
                    && (char) (buff[2] & 0xff) == 'F'
                    && (char) (buff[3] & 0xff) == 'F') {// WAVE音频的文件格式就是在RIFF格式基础上加入了一些子块或是一些特定的编码格式标识，从而形成了适合多媒体信息处理和存储的文件格式称为WAVE格式。
                return FORMAT_WAV;
            } else if ((char) (buff[0] & 0xff) == 0xff
                    && (char) (buff[1] & 0xff)
                    >= 0xe0) {
                // MPEG音频帧同步头
                return FORMAT_MP3;
            } else {// 其它格式的文件:交由MediaExtractor来获取音频格式
                return FORMAT_UNKNOWN;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after a read error, which is treated as PCM.
        return FORMAT_PCM;
    }
}
