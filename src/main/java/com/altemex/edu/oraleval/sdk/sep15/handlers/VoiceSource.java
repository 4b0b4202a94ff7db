/*
 * Captures 16 kHz, 16-bit mono audio from the device microphone, or from a supplied InputStream,
 * and streams it to the Arbitrator in 200 ms buffers as exVoiceData or exOpusData events,
 * depending on opusOutput. An EasyFlow state machine is driven by messages on a handler from the
 * HandlerFactory. It opens the source in the endpoint state, then alternates between initialized,
 * which schedules the next read tick, and reading, which fills and posts one buffer. When voice
 * activity detection is enabled, each buffer is also fed to UniVadnn in 10 ms chunks, and its
 * results can end the session with NoVoice or VoiceEnd. A stop, init failure or read failure
 * enters the stopped state, which releases the source and posts either the error or the end
 * reason.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.StateEnum;
import au.com.ds.ef.Transition;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.core.HandlerCallback;
import com.altemex.edu.oraleval.sdk.sep15.core.HandlerFactory;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKErrorException;
import com.altemex.edu.oraleval.sdk.sep15.utils.SdkLog;
import com.altemex.edu.oraleval.sdk.sep15.utils.ResultMaps;
import com.altemex.jni.UniVadnn;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

@SuppressWarnings("EnumConstantInSwitch")
public class VoiceSource {
    /**
     * Holds the most recently constructed source; the reading handler reads opusOutput through it.
     */
    public static VoiceSource instance;

    public static int maxReadGapMs = 200;
    /**
     * 200 * 32000 / 1000 = 6400 bytes, which is 3200 samples or 200 ms per buffer; silenceBuffer
     * has the same size so it can pad any remainder of a buffer.
     */
    public static int readBufferSize = maxReadGapMs * 32000 / 1000; //2 bytes per sample, 16k sample per second

    Handler handler;
    EasyFlow<AudioInputContext> stateMachine;
    AudioInputContext context;
    /**
     * Set on entering stopped or by quit; once true, handler messages and onEvent calls are
     * ignored, so a read tick queued just before a stop does nothing.
     */
    boolean stopped = false;
    UniVadnn vadEngine;

    /**
     * False until the VAD first returns a negative result; this decides whether 1001 (before
     * speech) or a positive value (after speech) ends the session.
     */
    boolean speechStarted = false;
    /**
     * Starts as the configured before-time, raised to at least 1000 ms, and becomes the after-time
     * clamped to 20..3000 ms once speech starts.
     */
    private int vadWindowMs = 2000;
    private int silentChunks = 0;
    boolean opusOutput;

    public VoiceSource(final HandlerFactory iFac, InputStream iMan, boolean opusOutput) {
        Log.i("VoiceSource", "new " + getClass().getSimpleName() + "@ t" + Thread.currentThread().getId() + " " + "VadAfterMs = " + iFac.getConfig().getVadAfterMs() + " VadBeforeMs = " + iFac.getConfig().getVadBeforeMs());
        instance = this;
        instance.opusOutput = opusOutput;
        handler = iFac.createHandler(getClass().getSimpleName(), new HandlerCallback() {
            @Override
            public void handleMessage(Message msg) {
                if (stopped) {
                    SdkLog.instance.warn("VoiceSource", "received message " + msg.what + " after handler stopped");
                    return;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            // read tick
                            context.trigger(Events.readTick);
                            break;
                        case 2:
                            // do init first
                            stateMachine.start(true, context);
                            break;
                        default:
                            SdkLog.instance.error("VoiceSource", "unknown msg " + msg.what);
                    }
                } catch (Exception e) {
                    SdkLog.instance.exception("VoiceSource", "process message " + msg.what, e);
                }
            }
        });
        context = new AudioInputContext();
        // Transitions: from endpoint, initOk goes to initialized, while initFail or stop finish in
        // stopped. From initialized, readTick goes to reading and stop finishes. From reading,
        // readTick returns to initialized, while stop or readFail finish in stopped.
        this.stateMachine = FlowBuilder.from(States.endpoint)
                .transit(new Transition[]{FlowBuilder.on(Events.initOk).to(States.initialized)
                                .transit(FlowBuilder.on(Events.readTick).to(States.reading)
                                        .transit(FlowBuilder.on(Events.readTick).to(States.initialized), FlowBuilder.on(Events.stop).finish(States.stopped), FlowBuilder.on(Events.readFail).finish(States.stopped)),
                                        FlowBuilder.on(Events.stop).finish(States.stopped)
                                ),
                        FlowBuilder.on(Events.initFail).finish(States.stopped),
                        FlowBuilder.on(Events.stop).finish(States.stopped)
                });

        // 状态机初始化语音
        stateMachine.whenEnter(States.endpoint, new au.com.ds.ef.call.ContextHandler<AudioInputContext>() {
            @Override
            public void call(AudioInputContext ctx) throws Exception {
                SdkLog.instance.debug("VoiceSource", "SM>>" + States.endpoint.toString());
                // A supplied stream takes priority over the microphone; an open error is kept in
                // _lastError so the stopped state reports it instead of an end reason.
                SDKError err = ctx.open(iMan);
                if (err != null) {
                    ctx._lastError = err;
                    ctx.trigger(Events.initFail);
                } else {
                    ctx.trigger(Events.initOk);
                }

                // The VAD engine exists only when enabled; a null vadEngine makes the reading
                // state skip detection entirely. The two setParam calls pass the configured
                // silence time and silence threshold.
                if (iFac.getConfig().isVadEnabled()) {
                    vadEngine = new UniVadnn(iFac.getContext().getApplicationContext(), iFac.getConfig().getVadBeforeMs(), iFac.getConfig().getVadAfterMs());
                    vadEngine.setParam(4, Integer.valueOf(iFac.getConfig().getVadSilenceTime()));
                    vadEngine.setParam(5, Float.valueOf(iFac.getConfig().getVadSilenceThreshold()));
                    vadWindowMs = iFac.getConfig().getVadBeforeMs();
                    if (vadWindowMs < 1000) {
                        vadWindowMs = 1000;
                    }
                    speechStarted = false;
                    silentChunks = 0;
                }
            }
        });

        stateMachine.whenEnter(States.initialized, new au.com.ds.ef.call.ContextHandler<AudioInputContext>() {
            @Override
            public void call(AudioInputContext ctx) throws Exception {
                SdkLog.instance.debug("VoiceSource", "SM>>" + States.initialized.toString());
                // Delays the next read tick so that a read starts about maxReadGapMs after the
                // previous one finished; when more time than that has already passed, the delay is
                // 0.
                handler.sendEmptyMessageDelayed(1, ctx.getRemainingDelay());
            }
        });

        stateMachine.whenEnter(States.stopped, new au.com.ds.ef.call.ContextHandler<AudioInputContext>() {
            @Override
            public void call(AudioInputContext ctx) throws Exception {
                SdkLog.instance.debug("VoiceSource", "SM>>" + States.stopped.toString());
                stopped = true;
                ctx.release();
                if (ctx._lastError != null) {
                    // An error takes precedence over the end reason, so a failed read is reported
                    // as exVoiceSourceError even if an end reason was set earlier.
                    Arbitrator.instance.postEvent(Arbitrator.ExternalEvents.exVoiceSourceError, ResultMaps.of(ctx._lastError, "error"));
                } else {
                    Arbitrator.instance.postEvent(Arbitrator.ExternalEvents.exVoiceSourceEnd, ResultMaps.of(ctx._endReason, "reason"));
                }
            }
        });

        stateMachine.whenEnter(States.reading, new au.com.ds.ef.call.ContextHandler<AudioInputContext>() {
            @Override
            public void call(AudioInputContext ctx) throws Exception {
                SdkLog.instance.debug("VoiceSource", "SM>>" + States.reading.toString());
                try {
                    // A new buffer is allocated for each read, because the array itself is placed
                    // in the posted event map.
                    byte[] buf = new byte[readBufferSize];
                    boolean isEnd = ctx.readInto(buf);
                    // loop again
                    handler.sendEmptyMessage(1);
                    // Both branches post the same raw buffer with the audio session id; only the
                    // event type differs. At stream end, the final silence-padded buffer is still
                    // posted before stopping with InputStreamEnd, and VAD is skipped for it.
                    if (VoiceSource.instance.opusOutput) {
                        HashMap<String, Object> data = ResultMaps.of(buf, "voiceData");
                        data.put("audioSessionId", context._audioSessionId);
                        Arbitrator.instance.postEvent(Arbitrator.ExternalEvents.exOpusData, data);
                        if (isEnd) {
                            context.setEndReason(IOralEvalSDK.EndReason.InputStreamEnd);
                            ctx.trigger(Events.stop);
                            return;
                        }
                    } else {
                        // send voice data
                        HashMap<String, Object> data = ResultMaps.of(buf, "voiceData");
                        data.put("audioSessionId", context._audioSessionId);
                        Arbitrator.instance.postEvent(Arbitrator.ExternalEvents.exVoiceData, data);
                        if (isEnd) {
                            context.setEndReason(IOralEvalSDK.EndReason.InputStreamEnd);
                            ctx.trigger(Events.stop);
                            return;
                        }
                    }

                    if (vadEngine != null) {
                        int i = 0;
                        // The recording is cut into 320-byte chunks, which is 160 samples or 10 ms
                        // at 16 kHz 16-bit. Only full chunks with (i + 1) * 320 <= buf.length are
                        // fed; for 6400 bytes that is 20 chunks, bytes 0 to 6399.
                        while ((i + 1) * 320 <= buf.length) {
                            byte[] bufRes = new byte[320];
                            System.arraycopy(buf, i * 320, bufRes, 0, 320);
                            i++;
                            if (bufRes.length == 320) {
                                // Before speech, a negative result marks speech start and 1001
                                // ends the session with NoVoice. After speech has started, any
                                // positive result ends it with VoiceEnd. All other values are
                                // ignored.
                                int vadResult = vadEngine.process(bufRes);
                                Log.d("VoiceSource", String.valueOf(vadResult));
                                if (!speechStarted) {
                                    if (vadResult < 0) {
                                        speechStarted = true;
                                        speakingFlag = false;
                                        silentChunks = 0;
                                        // For example, an after-time of 5000 becomes 3000, and one
                                        // of 10 becomes 20.
                                        vadWindowMs = iFac.getConfig().getVadAfterMs();
                                        if (vadWindowMs > 3000) {
                                            vadWindowMs = 3000;
                                        }
                                        if (vadWindowMs < 20) {
                                            vadWindowMs = 20;
                                        }
                                    } else if (vadResult == 1001) {
                                        context.setEndReason(IOralEvalSDK.EndReason.NoVoice);
                                        SdkLog.instance.debug("VoiceSource", "SM>>" + IOralEvalSDK.EndReason.NoVoice.name());
                                        ctx.trigger(Events.stop);
                                        // Stops feeding the rest of this buffer's chunks once stop
                                        // has been triggered.
                                        break;
                                    }
                                } else if (vadResult > 0) {
                                    context.setEndReason(IOralEvalSDK.EndReason.VoiceEnd);
                                    SdkLog.instance.debug("VoiceSource", "SM>>" + IOralEvalSDK.EndReason.VoiceEnd.name());
                                    ctx.trigger(Events.stop);
                                    break;
                                }
                            }
                        }
                    }
                } catch (SDKErrorException e) {
                    // A read error is stored so the stopped state reports it; the tick already
                    // queued above is then discarded by the stopped check.
                    ctx._lastError = e.sdkError();
                    ctx.trigger(Events.readFail);
                    SdkLog.instance.exception("VoiceSource", "reading", e.sdkError().cause);
                }
            }
        });

        // Starting is deferred to the handler, so the state machine runs on the handler thread and
        // only after all the whenEnter handlers above are registered.
        handler.sendEmptyMessage(2);
    }


    /**
     * Only stop is handled here; safeTrigger is used because the stop can arrive from outside
     * while the flow is in any state.
     */
    public void onEvent(Events e, HashMap<String, Object> data) {
        if (stopped) {
            return;
        }
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (e) {
            case stop:
                SdkLog.instance.info("LJ", "VoiceSource stop");
                context.safeTrigger(Events.stop);
                break;
        }
    }


    /**
     * Releases the audio source and the VAD engine directly without entering the stopped state, so
     * no end or error event is posted to the Arbitrator.
     */
    public void quit() {
        SdkLog.instance.info("VoiceSource", "quit VoiceSource");
        stopped = true;
        context.release();
        if (vadEngine != null) {
            vadEngine.release();
            vadEngine = null;
        }
    }

    public enum States implements StateEnum {
        endpoint,
        initialized,
        reading,
        stopped;
    }

    public enum Events implements au.com.ds.ef.EventEnum {
        initOk,
        initFail,
        readTick,
        readFail,
        stop
    }

    /**
     * Per-session state shared by the flow handlers: the open source, the end reason, the last
     * error, read timing, and the microphone health counters.
     */
    static class AudioInputContext extends StatefulContext {
        AudioRecord _ar;
        InputStream _is;
        /**
         * Reported as the end reason unless a later step changes it, for example to
         * InputStreamEnd, NoVoice or VoiceEnd.
         */
        private IOralEvalSDK.EndReason _endReason = IOralEvalSDK.EndReason.UserAction;
        SDKError _lastError;
        /**
         * Stays 0 until the first full read, so the first tick is scheduled with no delay.
         */
        long _lastReadDoneTime;
        /**
         * Stays -1 for stream input or when the session id cannot be read.
         */
        int _audioSessionId = -1;
        /**
         * Counts down on reads that contain only zero bytes; it is set to -1 after the first read
         * with any non-zero byte, which turns the check off for the session.
         */
        int allZeroAudioDataCheckCount = 5;
        /**
         * Counts down on failed microphone reads and is never reset, so the third failure in a
         * session throws.
         */
        int readFailedCheckCount = 3;

        AudioInputContext() {
            super("cVoiceSource");
        }

        /**
         * Returns null on success and a Device error -1001 on failure, rather than throwing. The
         * recorder is created with a 32000-byte buffer, which is one second of audio.
         */
        SDKError open(InputStream iMan) {
            if (iMan != null) {
                _is = iMan;
                return null;
            }

            try {
                _ar = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, 32000);
                // Waits through at most two 50 ms pauses for initialization, then starts recording
                // regardless; a failure from startRecording is caught below as a Device error.
                int trial = 2;
                while (_ar.getState() != AudioRecord.STATE_INITIALIZED && trial > 0) {
                    // try again after 50ms
                    Thread.sleep(50);
                    trial--;
                }
                _ar.startRecording();
                _audioSessionId = -1;
                try {
                    // The session id is read by reflection; any failure is only logged and leaves
                    // the id at -1.
                    if (_ar != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        Method method = _ar.getClass().getDeclaredMethod("getAudioSessionId");
                        _audioSessionId = (int) method.invoke(_ar);
                    }

                } catch (Exception e) {
                    SdkLog.instance.exception("VoiceSource", "getting audio session id", e);
                }
                return null;
            } catch (IllegalStateException e) {
                return new SDKError(SDKError.Category.Device, -1001, e);
            } catch (Exception e) {
                return new SDKError(SDKError.Category.Device, -1001, e);
            }
        }

        /**
         * Loops until buf is completely full, and returns true only when a supplied stream ends.
         * Stream IO errors become Device -1002, and microphone problems become Device -1001.
         */
        boolean readInto(byte[] buf) throws SDKErrorException {
            int roomLeft = buf.length;
            while (roomLeft > 0) {
                int n;
                if (_is != null) {
                    try {
                        n = _is.read(buf, buf.length - roomLeft, roomLeft);
                        // At end of stream, the unfilled tail is padded with silence so the last
                        // buffer still has full length.
                        if (n <= 0) {
                            // other side has closed stream
                            SdkLog.instance.info("VoiceSource", "input voice stream ended with read return " + n);
                            System.arraycopy(silenceBuffer, 0, buf, buf.length - roomLeft, roomLeft);
                            return true;
                        }
                    } catch (IOException e) {
                        throw new SDKErrorException(new SDKError(SDKError.Category.Device, -1002, e));
                    }
                } else {
                    try {
                        n = _ar.read(buf, buf.length - roomLeft, roomLeft);
                        if (n <= 0) {
                            // With the count starting at 3, the first two failed reads leave 2 and
                            // then 1, log a warning and pad with silence; the third brings it to 0
                            // and throws.
                            if (readFailedCheckCount > 0) {
                                readFailedCheckCount--;
                            }
                            if (readFailedCheckCount <= 0) {
                                throw new SDKErrorException(new SDKError(SDKError.Category.Device, -1001, new RuntimeException("read returns " + n)));
                            } else {
                                SdkLog.instance.warn("VoiceSource", "read returns " + n + " time -" + readFailedCheckCount);
                                if (n == AudioRecord.ERROR_INVALID_OPERATION) {
                                    int state = _ar.getState();
                                    SdkLog.instance.warn("VoiceSource", "audio record status:" + state);
                                    int recordingState = _ar.getRecordingState();
                                    SdkLog.instance.warn("VoiceSource", "is audio recording?" + (recordingState == AudioRecord.RECORDSTATE_RECORDING));
                                }
                                System.arraycopy(silenceBuffer, 0, buf, buf.length - roomLeft, roomLeft);
                                // The padding counts as read data, so this pass completes the
                                // buffer.
                                n = roomLeft;
                            }
                        }
                        // Only the bytes from this read are checked, and silence padded after a
                        // failed read also counts as all-zero. Five all-zero reads before any
                        // non-zero byte bring the count from 5 to 0 and throw.
                        if (allZeroAudioDataCheckCount > 0) {
                            // check whether the microphone delivers only zero bytes
                            boolean allZero = true;
                            for (int i = buf.length - roomLeft; i < buf.length - roomLeft + n; i++) {
                                if (buf[i] != 0) {
                                    allZero = false;
                                    break;
                                }
                            }
                            if (allZero) {
                                allZeroAudioDataCheckCount--;
                                if (allZeroAudioDataCheckCount == 0) {
                                    throw new SDKErrorException(new SDKError(SDKError.Category.Device, -1001, new RuntimeException("all zero data from microphone")));
                                }
                            } else {
                                // good to go
                                allZeroAudioDataCheckCount = -1;
                            }
                        }
                    } catch (SDKErrorException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new SDKErrorException(new SDKError(SDKError.Category.Device, -1001, e));
                    }
                }
                // Partial reads are normal; the loop continues from where the previous read
                // stopped.
                roomLeft -= n;
            }
            // The timestamp is set only after a buffer is completely filled, and getRemainingDelay
            // measures from it.
            _lastReadDoneTime = System.currentTimeMillis();
            return false;
        }

        /**
         * With maxReadGapMs = 200: if 50 ms have passed, the delay is 200 - 50 - 10 = 140 ms; if
         * 250 ms have passed, it is 0.
         */
        int getRemainingDelay() {
            long now = System.currentTimeMillis();
            long delta = now - _lastReadDoneTime;
            if (delta > maxReadGapMs) {
                return 0;
            }
            return (int) (maxReadGapMs - delta - 10); // give 10ms head room
        }

        /**
         * Releases whichever source is open. Close, stop and release errors are ignored, and the
         * fields are nulled so a second call does nothing.
         */
        void release() {
            if (_is != null) {
                try {
                    _is.close();
                } catch (Exception e) {
                }
                _is = null;
            } else if (_ar != null) {
                try {
                    _ar.stop();
                } catch (Exception e) {
                }
                try {
                    _ar.release();
                } catch (Exception e) {
                }
                _ar = null;
            }
        }

        public void setEndReason(IOralEvalSDK.EndReason reason) {
            this._endReason = reason;
        }

        /**
         * Sized like a read buffer, so any remainder of a buffer can be padded from it.
         */
        final static byte[] silenceBuffer = new byte[readBufferSize];
    }

    /**
     * Cleared when the VAD reports that speech has started.
     */
    boolean speakingFlag = false;
}
