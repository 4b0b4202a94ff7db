/*
 * Records the microphone on its own thread, writes the PCM to a WAV file and feeds the same bytes
 * to a SingEngine for scoring. startRecord resets per-request state, sets the engine's start
 * config and launches the thread. The loop runs while onBegin has set begun and nothing has set
 * stopping; stopRecord, cancelRecord, onEnd, onRecordLengthOut or the volume-based VAD set
 * stopping. When the loop ends, the engine is cancelled or asked to finish, and onResult then
 * scales the scores with adjust. Results and errors are reported only when settle() returns true,
 * the gate shared by onResult, onEnd, cancelRecord and the device-error branch.
 */
package com.lanvifen.engine.singsound;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.constraint.QuestionTypeEnum;
import com.lanvifen.engine.RecordCallback;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordEngineImp;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.utils.WordConverter;
import com.xs.BaseSingEngine;
import com.xs.SingEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * 先声评测引擎：麦克风录音(16kHz 16bit 单声道)写入给定的WAV文件，同时送入 BaseSingEngine 评分。
 */
public class SingSoundEngine extends RecordEngineImp implements BaseSingEngine.EngineListener {
    private static final String TAG = "SingSoundEngine";
    private static final String SECRET_KEY = "YOUR_SINGSOUND_SECRET_KEY";
    private static final int SAMPLE_RATE = 16000;
    /**
     * 16000 samples/s × 2 bytes ÷ 10 = 3200 bytes, i.e. 100 ms of 16-bit mono audio per read.
     */
    private static final int BUFFER_BYTES = SAMPLE_RATE * 2 / 10;
    /**
     * Sent in the request and passed back with each result.
     */
    private static final int RANK = 100;
    /** 音量(0-100)达到此值算有声音，用于VAD */
    private static final int VOICE_VOLUME = 30;

    private final SingEngine engine;
    private final float scale;
    private final String userId;
    /**
     * Volatile because SDK callbacks, the caller's thread and the record thread all write or read
     * them: ready comes from onReady, begun from onBegin, cancelled from cancelRecord, failed from
     * a non-zero onEnd, and stopping ends the read loop.
     */
    private volatile boolean ready, begun, stopping, cancelled, failed;
    private Thread recordThread;
    private String wavPath, requestId;
    private long requestStamp;

    public SingSoundEngine(Context context, float scale, String appKey, String userId, RecordCallback callback) {
        this(RecordEngineFactory.RecordEngineType.kSingSound, context, scale, appKey, userId, callback);
    }

    /**
     * Protected so subclasses can supply their own engine type; a JSON error while building the
     * init config becomes an IllegalStateException.
     */
    protected SingSoundEngine(RecordEngineFactory.RecordEngineType type, Context context, float scale, String appKey,
                              String userId, RecordCallback callback) {
        super(type, callback);
        this.scale = scale;
        this.userId = userId;
        engine = new SingEngine(context);
        engine.setEngineListener(this);
        try {
            engine.setInitCfg(engine.buildInitJson(appKey, SECRET_KEY));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        engine.init();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startRecord(String text, String path, int listeningType, int params1) {
        start(WordConverter.replaceNumbersWithWords(text), path, listeningType);
    }

    @Override
    public void startRecord(List<String> answers, String path, int listeningType, int params1) {
        JSONArray refTexts = new JSONArray();
        for (String answer : answers) refTexts.put(WordConverter.replaceNumbersWithWords(answer));
        start(refTexts, path, listeningType);
    }

    private void start(Object refText, final String path, int listeningType) {
        try {
            // 上一次录音(已停止或取消)先结束
            if (recordThread != null) recordThread.join(RESULT_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.listeningType = listeningType;
        wavPath = path;
        requestStamp = System.currentTimeMillis();
        requestId = UUID.randomUUID().toString();
        // The reset comes after the wait so that, normally, the previous loop has already left
        // before stopping goes back to false.
        begun = stopping = cancelled = failed = false;
        expectOutcome();
        try {
            JSONObject request = new JSONObject().put("coreType", coreType(listeningType)).put("refText", refText)
                    .put("rank", RANK).put("request_id", requestId);
            engine.setStartCfg(engine.buildStartJson(userId, request));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(path);
            }
        }, TAG);
        recordThread.start();
    }

    /**
     * Listening types 0, 5, 6 and 7 score as sentences, 1 as EN_PRED_SCORE, and any other value,
     * e.g. 3 or -1, as a word.
     */
    private static String coreType(int listeningType) {
        switch (listeningType) {
            case 0:
            case 5:
            case 6:
            case 7:
                return QuestionTypeEnum.EN_SENT_SCORE.getValue();
            case 1:
                return QuestionTypeEnum.EN_PRED_SCORE.getValue();
            default:
                return QuestionTypeEnum.EN_WORD_SCORE.getValue();
        }
    }

    private void record(String path) {
        AudioRecord mic = null;
        RandomAccessFile wav = null;
        String deviceError = null;
        try {
            // The buffer is at least 3200 bytes, or larger when the platform's minimum for this
            // format is bigger.
            mic = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(BUFFER_BYTES, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            mic.startRecording();
            new File(path).getAbsoluteFile().getParentFile().mkdirs();
            wav = new RandomAccessFile(path, "rw");
            wav.setLength(0);
            // A 44-byte placeholder header is written first and overwritten by writeWavHeader once
            // the data length is known.
            wav.write(new byte[44]);
            engine.startWithCustomAudio();
            byte[] buffer = new byte[BUFFER_BYTES];
            long bytes = 0, lastVoice = 0;
            boolean heard = false;
            while (begun && !stopping) {
                int n = mic.read(buffer, 0, buffer.length);
                // A negative read result is a device error code; throwing it sends the flow to the
                // device-error branch.
                if (n < 0) throw new IOException("AudioRecord.read " + n);
                if (n == 0) {
                    Thread.sleep(10);
                    continue;
                }
                wav.write(buffer, 0, n);
                engine.feedCustomAudio(buffer, n);
                bytes += n;
                int volume = volume(buffer, n);
                RecordCallback callback = listener;
                if (callback != null) callback.onVolume(volume);
                if (volume >= VOICE_VOLUME) {
                    heard = true;
                    lastVoice = bytes;
                }
                // VAD: 开始前 vadBeforeMs 无声，或说完后静音 vadAfterMs，自动停止
                long silentMs = (bytes - (heard ? lastVoice : 0)) * 1000 / (SAMPLE_RATE * 2);
                // A negative vadBeforeMs turns off automatic stopping for both phases.
                if (vadBeforeMs >= 0 && silentMs > (heard ? vadAfterMs : vadBeforeMs)) stopping = true;
            }
            // Only reached on a normal exit, so the header matches the bytes actually written.
            writeWavHeader(wav, bytes);
        } catch (Exception e) {
            deviceError = "DEVICE ERR " + e.getMessage();
        } finally {
            release(mic, wav);
        }
        // A device error cancels the engine if it had begun; a cancel or failure discards the
        // engine's work; otherwise the listener hears that evaluation starts and stopRecording
        // asks the engine for its result.
        if (deviceError != null) {
            if (begun) engine.cancelRecording();
            if (settle()) reportError(deviceError, CODE_DEVICE);
        } else if (begun && (cancelled || failed)) {
            engine.cancelRecording();
        } else if (begun) {
            RecordCallback callback = listener;
            if (callback != null) callback.onStartEvaluate(requestId, true);
            engine.stopRecording();
        }
    }

    private static void release(AudioRecord mic, RandomAccessFile wav) {
        if (mic != null) {
            // stop() is only called while recording, since AudioRecord.stop throws
            // IllegalStateException on an instance that never initialised.
            if (mic.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) mic.stop();
            mic.release();
        }
        // A close failure is only logged, so it does not replace the recording's outcome.
        try {
            if (wav != null) wav.close();
        } catch (IOException e) {
            Log.w(TAG, "close wav", e);
        }
    }

    private static int volume(byte[] buffer, int length) {
        double sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            // Rebuilds each little-endian 16-bit sample; a trailing odd byte is skipped.
            double sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            sum += sample * sample;
        }
        // Mean power relative to full scale in dB; the 1e-10 keeps log10 away from zero, so
        // silence gives -100 dB.
        double db = 10 * Math.log10(sum / Math.max(1, length / 2) / (32768.0 * 32768.0) + 1e-10);
        // Maps -60 dB to 0 and 0 dB to 100, clamped: an RMS of 1000 is about -30.3 dB, giving 49.
        return (int) Math.max(0, Math.min(100, (db + 60) * 100 / 60));
    }

    private static void writeWavHeader(RandomAccessFile wav, long dataBytes) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard PCM header: RIFF size 36 + data, 16-byte fmt chunk, format 1, one channel,
        // 16000 Hz, byte rate 32000, block align 2, 16 bits.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataBytes))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
        wav.seek(0);
        wav.write(header.array());
    }

    /**
     * Both flags end the loop through the cancel branch, and settle() is called here as in the
     * other reporting paths.
     */
    @Override
    public void cancelRecord() {
        cancelled = true;
        stopping = true;
        settle();
    }

    /**
     * Ends the loop normally, so the engine is asked for a result; onResult cancels the timeout
     * started here.
     */
    @Override
    public void stopRecord(Handler handler) {
        stopping = true;
        startTimeoutRunnable(handler);
    }

    /**
     * 得分系数调整：100·(分/100)^(1/scale)，0和100不变，系数大于1时中间分数提高。
     */
    private int adjust(int raw) {
        // With scale 2, 64 becomes 80 and 25 becomes 50; scale 1 leaves scores unchanged.
        return (int) Math.round(100 * Math.pow(raw / 100.0, 1 / scale));
    }

    @Override
    public void onResult(JSONObject json) {
        if (!settle()) return;
        JSONObject scores = json.optJSONObject("result");
        RecordResult result = new RecordResult();
        result.from = type;
        result.id = json.optString("recordId");
        result.audioUrl = json.optString("audioUrl");
        result.score = adjust(scores.optInt("overall"));
        result.fluency = adjust(scores.optInt("fluency"));
        result.integrity = adjust(scores.optInt("integrity"));
        result.pronunciation = adjust(scores.optInt("pronunciation"));
        JSONArray details = scores.optJSONArray("details");
        for (int i = 0; details != null && i < details.length(); i++) {
            RecordResult.WordResult word = new RecordResult.WordResult();
            word.text = details.optJSONObject(i).optString("text");
            word.score = adjust(details.optJSONObject(i).optInt("score"));
            result.words.add(word);
        }
        // The timeout is cancelled before the listener runs, so it does not fire after a delivered
        // result.
        cancelTimeoutRunnable();
        RecordCallback callback = listener;
        if (callback != null) callback.onResult(result, wavPath, String.valueOf(requestStamp), requestId, RANK);
    }

    @Override
    public void onEnd(int errorCode, String errMessage) {
        // Code 0 is a normal end and is ignored; any other code marks the request failed and stops
        // the loop.
        if (errorCode == 0) return;
        failed = true;
        stopping = true;
        if (settle()) reportError(errMessage, errorCode);
    }

    /**
     * Setting begun is what lets the read loop in record run.
     */
    @Override
    public void onBegin() {
        begun = true;
        RecordCallback callback = listener;
        if (callback != null) callback.onStartRecord();
    }

    @Override
    public void onReady() {
        ready = true;
        RecordCallback callback = listener;
        if (callback != null) callback.onPrepared(type, System.currentTimeMillis());
    }

    /**
     * Stops like stopRecord, so the engine is still asked for a result.
     */
    @Override
    public void onRecordLengthOut() {
        stopping = true;
    }

    /**
     * Volume and VAD come from the loop in record, so the engine's own volume, VAD, buffer and
     * playback events do nothing here.
     */
    @Override
    public void onUpdateVolume(int volume) {
    }

    @Override
    public void onFrontVadTimeOut() {
    }

    @Override
    public void onBackVadTimeOut() {
    }

    @Override
    public void onRecordingBuffer(byte[] buffer, int bufferSize) {
    }

    @Override
    public void onPlayCompeleted() {
    }

    @Override
    public void onRecordStop() {
    }
}
