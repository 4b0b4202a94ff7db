/*
 * Runs one online speech evaluation over HTTP as an EasyFlow state machine (connecting,
 * sendingVoice, gettingResult, stopped) whose timed steps run as messages on a handler from the
 * HandlerFactory. Entering connecting opens an HttpSession and polls it with message 3. Entering
 * sendingVoice starts message 6, which pushes newly buffered opus chunks every 350 ms. The
 * eGetResult external event, or message 6 once needResult is set, moves to gettingResult, which
 * sends the rest, finishes the upload and polls the response with message 5. The outcome goes to
 * Arbitrator as exOnlineHttpResult or exOnlineHttpError, and the shared stopped flag then silences
 * further messages and events.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.call.ContextHandler;
import au.com.ds.ef.EventEnum;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.StateEnum;
import au.com.ds.ef.err.LogicViolationError;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.core.HandlerCallback;
import com.altemex.edu.oraleval.sdk.sep15.core.HandlerFactory;
import com.altemex.edu.oraleval.sdk.sep15.http.HttpSession;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.Response;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.ResultMaps;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKErrorException;
import com.altemex.edu.oraleval.sdk.sep15.utils.SdkLog;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;
import com.altemex.edu.oraleval.sdk.sep15.utils.request.RecognizeRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

public class OnlineHTTP {
    static class OnlineHttpContext extends StatefulContext {
        static Pattern ipPattern = Pattern.compile("([0-9.]+){4}");
        HttpSession _http;
        int stopTimeout;
        /**
         * Position in Store.instance.opus of the first chunk not yet handed to the HTTP session;
         * each chunk is read once because sendOpusChunks advances it past every chunk it takes.
         */
        int _nextOpusIdx;
        private boolean _needResult;
        private String _result, _mp3URL;

        SDKError lastError;

        public SDKError getLastError() {
            return lastError;
        }

        public void setLastError(SDKError lastError) {
            this.lastError = lastError;
        }

        OnlineHttpContext() {
            super("cOnlineHttp");
        }

        /**
         * Strictly greater: with stopTimeout 2000, an elapsed 2000 is still in time and 2200 is
         * timed out.
         */
        boolean isTimedOut(final int elapsedMs) {
            return elapsedMs > stopTimeout;
        }

        /**
         * Takes every chunk from _nextOpusIdx up to the store's current size, rereading the size
         * each pass so chunks added meanwhile are included, and sends them as one list. The list
         * may be empty. Returns null on success and wraps any exception as Network -9 so callers
         * can pick the failure event.
         */
        SDKError sendOpusChunks() {
            try {
                ArrayList chunks = new ArrayList<>(Store.instance.opus.size() - _nextOpusIdx);
                while (_nextOpusIdx < Store.instance.opus.size()) {
                    chunks.add(Store.instance.opus.get(_nextOpusIdx, Store.Consumer.onlineHttp));
                    ++_nextOpusIdx;
                }

                _http.send(chunks);
                return null;
            } catch (Exception ex) {
                return new SDKError(SDKError.Category.Network, -9, ex);
            }
        }

        void flush() throws SDKErrorException {
            _http.finish();
        }

        /**
         * stopTimeout gives 1000 ms per started block of 10 text characters, at least 2000 ms: 25
         * characters give (25+9)/10 = 3, so 3000 ms, and 5 characters give 1000, raised to 2000. A
         * timeout of 0 means stopTimeout + 1000, so 4000 ms for 25 characters. An empty userId
         * falls back to defUserId. Any failure building or starting the request becomes Network
         * -7, and _http is only set when the request was built.
         */
        SDKError connect(String host, String hcode, String defUserId, String userId, String sessionId, String uuid, String text, String audioFormat, String lang, int timeout, OralEvalEnum oralEvalEnum) {
            stopTimeout = (text.length() + 9) / 10 * 1000;
            if (stopTimeout < 2000) {
                stopTimeout = 2000;
            }
            int defaultTimeout = stopTimeout + 1000; //extra 1000 ms on top of the stop timeout
			if (timeout == 0) {
				timeout = defaultTimeout;
			}
            SdkLog.logger.debug("OnlineHttp", "SM>>INFO : host-> " + host);
            try {
                RecognizeRequest request = RecognizeRequest.create(timeout, timeout, TextUtils.isEmpty(userId) ? defUserId : userId, uuid, text, audioFormat, sessionId, lang,
                        oralEvalEnum);
                _http = new HttpSession(host);
                _http.start(request);
                return null;
            } catch (Exception ex) {
                return new SDKError(SDKError.Category.Network, -7, ex);
            }
        }

        boolean isConnected() throws IOException {
            return _http.isConnected();
        }

        public void setNeedResult(boolean needResult) {
            _needResult = needResult;
        }

        public boolean isNeedResult() {
            return _needResult;
        }

        /**
         * The null check makes repeated calls harmless, as with stop() and a later close.
         */
        public void closeHttp() {
            if (_http != null) {
                _http.close();
                _http = null;
            }
        }

        /**
         * Returns false only when the response has no exception, a code of 200 or none, and an
         * empty result, meaning the answer is not there yet and message 5 should poll again. Every
         * other case decides the outcome: an exception or a non-200 code becomes lastError (501 as
         * Unknown_word -8, others as Network -8), and a non-empty result is stored with its
         * converted mp3 URL.
         */
        public boolean handleResponse() {
            SDKError exception = (SDKError) _http.getResponse().get("exception");
            String errMsg = (String) _http.getResponse().get("error");
            String result = (String) _http.getResponse().get("result");
            String mp3Url = (String) _http.getResponse().get("url");

            Object code = _http.getResponse().get("code");
            int errorCode = 0;
            if (code == null) {
                errorCode = 0;
            } else {
                errorCode = (Integer) code;
            }

            if (exception != null) {
                setLastError(exception);
            } else if (HttpURLConnection.HTTP_OK == errorCode || errorCode == 0) {
                if (TextUtils.isEmpty(result)) {
                    return false;
                }
                setResult(result);
                setMp3Url(Response.toMp3Url(mp3Url));
            } else if (errorCode == 501) {
                setLastError(new SDKError(SDKError.Category.Unknown_word, -8, new RuntimeException("http code:" + errorCode + " message:" + errMsg)));
            } else {
                setLastError(new SDKError(SDKError.Category.Network, -8, new RuntimeException("http code:" + errorCode + " message:" + errMsg)));

            }
            return true;
        }

        public void setMp3Url(String mp3Url) {
            this._mp3URL = mp3Url;

        }

        public String getMp3Url() {
            return _mp3URL;
        }

        void setResult(String result) {
            this._result = result;
        }

        String getResult() {
            return _result;
        }

        /**
         * Reads the session's exception without touching lastError, so message 6 can stop sending
         * once the HTTP side has failed.
         */
        public SDKError getError() {
            return (SDKError) _http.getResponse().get("exception");
        }
    }

    /**
     * The transition table built in the constructor only allows this order, and stopped is the
     * final state for every failure.
     */
    public enum States implements StateEnum {connecting, sendingVoice, gettingResult, stopped}

    public enum Events implements EventEnum {connectFailed, connectOK, sendVoiceFailed, getResult, gotResult, getResultFailed}

    public enum ExternalEvents {eGetResult}

    EasyFlow<OnlineHttpContext> stateMachine;
    OnlineHttpContext session;
    Handler handler;
    public static OnlineHTTP instance;
    /**
     * Shared guard: once true, handler messages and external events are ignored. It is set by
     * stop(), by entering stopped, and by the first unexpected exception in a message.
     */
    boolean stopped = false;

    /**
     * needResult is set before the trigger so that, if getResult cannot fire yet, message 6 still
     * sees the flag and triggers getResult after its next send.
     */
    public void handleExternalEvent(ExternalEvents event, final HashMap<String, Object> params) {
        if (stopped) {
            return;
        }
        SdkLog.logger.info("OnlineHttp", "to handle external event:" + event);
        if (ExternalEvents.eGetResult.equals(event)) {
            //开始获取结果
            session.setNeedResult(true);
            session.safeTrigger(Events.getResult);
        } else {
            SdkLog.logger.warn("OnlineHttp", "unhandled event:" + event);
        }
    }

    /**
     * Queued messages are not removed; they reach the handler and return early because stopped is
     * already true.
     */
    public void stop() {
        stopped = true;
        session.closeHttp();
    }

    /**
     * Number of 100 ms connection polls so far; with timeoutCount (200 ms result polls) it stands
     * in for elapsed time.
     */
    int connectAttempts = 0;
    int timeoutCount = 0;

    public OnlineHTTP(final HandlerFactory hf, final String host) {
        Log.i("OnlineHttp", "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
        SdkLog.logger.info("OnlineHttp", "host : " + host);

        // The latest constructed instance becomes the static one.
        instance = this;
        handler = hf.createHandler(this.getClass().getSimpleName(), new HandlerCallback() {
            @Override
            public void handleMessage(Message msg) {
                if (stopped) {
                    SdkLog.logger.warn("OnlineHttp", "received message " + msg.what + " after handler stopped");
                    return;
                }
                try {
                    switch (msg.what) {
                        // With a connect timeout of 1000 ms, polls at attempts 0 to 9 reschedule,
                        // and at 10 the check 1000 < 1000 fails and reports "connect timeout
                        // 1000". An exception from isConnected fails at once.
                        case 3: // check the connection
                            boolean connected;
                            try {
                                connected = session.isConnected();
                            } catch (Exception ex) {
                                session.setLastError(new SDKError(SDKError.Category.Network, -7, ex));
                                session.trigger(Events.connectFailed);
                                break;
                            }
                            if (connected) {
                                session.trigger(Events.connectOK);
                            } else {
                                if (connectAttempts * 100 < hf.getConfig().getConnectTimeout()) {
                                    ++connectAttempts;
                                    handler.sendEmptyMessageDelayed(3, 100L);
                                } else {
                                    session.setLastError(new SDKError(SDKError.Category.Network, -7, new RuntimeException("connect timeout " + connectAttempts * 100)));
                                    session.trigger(Events.connectFailed);
                                }
                            }
                            break;

                        case 1: // request the result
                            session.trigger(Events.getResult);
                            break;

                        // With stopTimeout 2000, counts 0 to 10 reschedule (2000 is not over
                        // 2000), and at count 11 the 2200 ms estimate fails with Network -10, so
                        // about 12 checks in all.
                        case 5: // poll for the result until the stop timeout passes
                            if (session.handleResponse()) {
                                session.trigger(Events.gotResult);
                            } else {
                                if (session.isTimedOut(timeoutCount * 200)) {
                                    session.setLastError(new SDKError(SDKError.Category.Network, -10, new RuntimeException("stop timeout in " + timeoutCount * 200)));
                                    session.trigger(Events.getResultFailed);
                                } else {
                                    ++timeoutCount;
                                    handler.sendEmptyMessageDelayed(5, 200L);
                                }
                            }
                            break;

                        // A failure already recorded on the HTTP session ends sending before any
                        // more chunks go out. Otherwise new chunks are sent and the loop either
                        // moves to getResult once eGetResult has arrived or runs again in 350 ms.
                        case 6: // send the recorded speech
                            SDKError sendResult = session.getError();
                            if (sendResult != null) {
                                session.setLastError(sendResult);
                                session.trigger(Events.sendVoiceFailed);
                            } else {
                                sendResult = session.sendOpusChunks();
                                if (sendResult != null) {
                                    session.setLastError(sendResult);
                                    session.trigger(Events.sendVoiceFailed);
                                } else if (session.isNeedResult()) {
                                    //发送语音完成，开始获取结果
                                    session.trigger(Events.getResult);
                                } else {
                                    handler.sendEmptyMessageDelayed(6, 350L);
                                }
                            }
                            break;
                        default:
                            SdkLog.logger.error("OnlineHttp", "unknown msg " + msg.what);
                    }
                } catch (Exception e) {
                    // An exception inside a message is logged and reported as an error once, and
                    // later messages and external events are ignored. An event the machine has
                    // already moved past (getResult also triggered by eGetResult) is only logged.
                    SdkLog.logger.debug("OnlineHttp", "process message " + msg.what, e);
                    // Because stopped is set here, only the first unexpected exception reaches
                    // Arbitrator.
                    if (!stopped && !(e instanceof LogicViolationError)) {
                        stopped = true;
                        Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlineHttpError,
                                ResultMaps.fromError(new SDKError(SDKError.Category.Network, -8, e), "error"));
                    }
                }
            }
        });
        // If building the context fails, a Device -1003 error is reported and the constructor
        // returns before any state machine is built or started.
        try {

            session = new OnlineHttpContext();
        } catch (Exception e) {
            SDKError sdkErr = new SDKError(SDKError.Category.Device, -1003, e);
            Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlineHttpError, ResultMaps.fromError(sdkErr, "error"));
            return;
        }

        // connectOK leads to sendingVoice, then getResult to gettingResult. Every other event
        // (connectFailed, sendVoiceFailed, gotResult, getResultFailed) ends in stopped, and
        // trigger calls outside these paths throw LogicViolationError, which the message handler
        // only logs.
        stateMachine = FlowBuilder.from(States.connecting)
                .transit(
                        FlowBuilder.on(Events.connectOK).to(States.sendingVoice)
                                .transit(FlowBuilder.on(Events.getResult).to(States.gettingResult)
                                        .transit(FlowBuilder.on(Events.gotResult).finish(States.stopped),
                                                FlowBuilder.on(Events.getResultFailed).finish(States.stopped)),
                                        FlowBuilder.on(Events.sendVoiceFailed).finish(States.stopped)),
                        FlowBuilder.on(Events.connectFailed).finish(States.stopped));
        stateMachine.whenEnter(States.connecting, new ContextHandler<OnlineHttpContext>() {
            @Override
            public void call(OnlineHttpContext f) throws Exception {
                SdkLog.logger.debug("OnlineHttp", "SM>>" + States.connecting.toString());
                // Each connect uses a fresh random session id. The uuid is the factory uuid, with
                // "@" and the configured suffix appended when a suffix is set.
                SDKError connectResult = f.connect(host, hf.getHcode(), hf.getDefaultUserId(), hf.getConfig().getUserId(), UUID.randomUUID().toString(), TextUtils.isEmpty(hf.getConfig().getUuidSuffix()) ? hf.getUuid()
                        : hf.getUuid() + "@" + hf.getConfig().getUuidSuffix(), hf.getConfig().getText(), hf.getConfig().getAudioFormat(), hf.getConfig().getLanguage(), hf.getConfig().getTimeout(), hf.getConfig().getOralEvalEnum());
                if (connectResult != null) {
                    f.setLastError(connectResult);
                    f.trigger(Events.connectFailed);
                    return;
                }
                // Starts the connection poll of message 3; a failed connect instead goes straight
                // to stopped with the -7 error.
                handler.sendEmptyMessageDelayed(3, 100L);

            }
        });
        stateMachine.whenEnter(States.sendingVoice, new ContextHandler<OnlineHttpContext>() {
            @Override
            public void call(OnlineHttpContext context) throws Exception {
                SdkLog.logger.debug("OnlineHttp", "SM>>" + States.sendingVoice.toString());
                handler.sendEmptyMessageDelayed(6, 350L);
            }
        });
        // Removing pending message 6 keeps the 350 ms sender from running once the final send and
        // finish have begun. The last chunks must go out before flush finishes the upload, and
        // polling (message 5) starts only after that.
        stateMachine.whenEnter(States.gettingResult, new ContextHandler<OnlineHttpContext>() {
            @Override
            public void call(OnlineHttpContext context) throws Exception {
                SdkLog.logger.debug("OnlineHttp", "SM>>" + States.gettingResult.toString());
                handler.removeMessages(6);
                SDKError sendResult = session.sendOpusChunks();
                if (sendResult != null) {
                    session.setLastError(sendResult);
                    session.trigger(Events.getResultFailed);
                    return;
                }
                session.flush();
                handler.sendEmptyMessageDelayed(5, 200L);
            }
        });

        // A recorded lastError takes precedence and is reported as exOnlineHttpError. Otherwise
        // the result and its mp3 URL (under "url") go out as exOnlineHttpResult.
        stateMachine.whenEnter(States.stopped, new ContextHandler<OnlineHttpContext>() {
            @Override
            public void call(OnlineHttpContext context) throws Exception {
                SdkLog.logger.debug("OnlineHttp", "SM>>" + States.stopped.toString());
                stopped = true;
                if (context.getLastError() != null) {
                    SdkLog.logger.debug("OnlineHttp", "error:" + context.getLastError(), context.getLastError().cause);
                    Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlineHttpError, ResultMaps.fromError(context.getLastError(), "error"));
                } else {
                    if (context.getResult() == null) {
                        SdkLog.logger.error("OnlineHttp", "nor error neither result");
                        Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlineHttpError,
                                ResultMaps.fromError(new SDKError(SDKError.Category.Network, -8, new RuntimeException("nor error neither result")), "error"));
                    }
                    SdkLog.logger.info("OnlineHttp", "result:" + context.getResult());
                    HashMap<String, Object> params = ResultMaps.fromResult(context.getResult(), "result");
                    params.put("url", context.getMp3Url());
                    Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlineHttpResult, params);
                }

            }
        });
        // Enters connecting with session, so the context passed to every enter handler is the same
        // object as the session field.
        stateMachine.start(session);
    }
}
