package com.lanvifen.engine;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Recorded audio in, RecordResult out: a WAV is fed to the microphone (Robolectric's AudioRecord)
 * and goes RecordEngineFactory -> the kSingSound engine (BaseSingEngine over the SSound stand-in)
 * -> RecordCallback.onResult. The readings, 16 kHz mono 16-bit, were made with espeak-ng and sox:
 * good.wav: espeak-ng -v en-us -s 160 -w g.wav "I like to read books in the morning." then
 * sox g.wav -r 16000 -c 1 -b 16 good.wav; poor.wav (only "I like to", slow, with pauses):
 * espeak-ng -v en-us -s 110 -g 35 -w p.wav "I like to", sox p.wav -r 16000 -c 1 -b 16 p16.wav,
 * sox p16.wav poor.wav reverse silence 1 0.02 0.3% reverse pad 0 0.2 (trailing silence cut).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordEngineTest {
    private static final String TEXT = "I like to read books in the morning.";

    private final Application app = RuntimeEnvironment.getApplication();
    private RecordEngineImp engine;
    private CountDownLatch done;
    private RecordResult result;
    private String tag, error;
    private volatile int fed, volume = -1;

    private final RecordCallback callback = new RecordCallback() {
        public void onStartRecord() {}
        public void onStatistical_Skegn(String message, RecordResult r) {}
        public void onStartEvaluate(String info, boolean success) {}
        public void onUploadFinished(RecordResult r, String tag, long startTime, long endTime) {}
        public void onPrepared(RecordEngineFactory.RecordEngineType type, long requestStamp) {}
        public void onVolume(int v) {
            volume = Math.max(volume, v);
        }
        public void onError(String e, int code, RecordEngineFactory.RecordEngineType type, int listeningType) {
            error = e;
            done.countDown();
        }
        public void onResult(RecordResult r, String t, String requestStamp, String requestId, int rank) {
            result = r;
            tag = t;
            done.countDown();
        }
    };

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    private byte[] pcm(String name) throws Exception {
        byte[] wav = Files.readAllBytes(Paths.get(getClass().getResource("/speech/" + name).toURI()));
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    /** Reads the audio to the engine, stops, and waits for onResult or onError. */
    private void record(String text, final byte[] audio, String path) throws Exception {
        if (engine == null) {
            engine = RecordEngineFactory.createRecord(RecordEngineFactory.RecordEngineType.kSingSound, app, 1.6f,
                    "YOUR_SINGSOUND_APP_KEY", "student", false, callback);
            for (int i = 0; i < 500 && !engine.isReady(); i++) Thread.sleep(10);
        }
        fed = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int n = Math.min(size, audio.length - fed);
                System.arraycopy(audio, fed, buffer, offset, n);
                fed += n;
                return n;
            }
        });
        done = new CountDownLatch(1);
        result = null;
        error = null;
        engine.startRecord(text, path, 0, 6);
        for (int i = 0; i < 500 && fed < audio.length && done.getCount() > 0; i++) Thread.sleep(10);
        engine.stopRecord(new Handler(Looper.getMainLooper()));
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void blankTextIsAnEngineError() throws Exception {
        record(" ", pcm("poor.wav"), app.getFilesDir() + "/record/blank");
        assertTrue(error, error.contains("TEXT EMPTY"));
    }
}
