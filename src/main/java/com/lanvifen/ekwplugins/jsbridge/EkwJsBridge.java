/*
 * Connects page JavaScript to native code: each send call is moved onto the supplied Handler,
 * offered to the listener, and otherwise handled here. Replies go back through EkwWebViewBase.send
 * to the page function named in the request's callBack field. netProxy sends HTTP requests through
 * HttpProxy, adds the shared CommonData identity, and can retry. playAudio keeps one MediaPlayer
 * per source string in players and reports state changes to the page. release frees every player,
 * unregisters the interface and drops the listener.
 */
package com.lanvifen.ekwplugins.jsbridge;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.lanvifen.ekwplugins.data.EkwSysInfoData;
import com.lanvifen.ekwplugins.utils.LogUtils;
import com.lanvifen.http.common.HttpProxy;
import com.lanvifen.plugins.jsbridge.mediaplayer4js.EkwPlaybackData;
import com.lanvifen.plugins.utils.GsonUtils;
import com.lanvifen.utils.CodeGenUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS 桥：以 jsName 注册到网页，页面调用 jsName.send(event, data)。
 * 事件在构造时给定的 Handler 上先交给监听者的 customizedLocalEvent，返回 false 时由桥自己处理：
 * getSysInfo {request, callBack}、netProxy {url, method, params, headers, visitMax, callBack}、
 * playAudio (EkwPlayData)。结果用 EkwWebViewBase.send(callBack, json) 回给页面。
 */
public class EkwJsBridge {

    private static final String TAG = "EkwJsBridge";
    /**
     * Static, so it is shared by every bridge instance: setStoragePath on any instance changes
     * where all instances look for local audio.
     */
    private static String audioPath;

    private final Context context;
    private final Handler handler;
    private final EkwWebViewBase webView;
    private final String jsName;
    /**
     * Holds one player per src string. A player is added when playAudio creates it and removed on
     * stop, on a data-source failure, or by resetMedia.
     */
    private final Map<String, MediaPlayer> players = new HashMap<>();
    /**
     * Starts non-null, so getSysInfo and netProxy can read it before setCommData is ever called.
     */
    private CommonData commonData = new CommonData();
    private EkwJsBridgeListener listener;

    /**
     * For netProxy, uid and token override same-named httpParams entries, and page-supplied params
     * override all three.
     */
    public static class CommonData {
        public String uid;
        public String token;
        public Map<String, String> httpParams = new HashMap<>();
    }

    public EkwJsBridge(Context ctx, Handler handler, EkwWebViewBase webView, String jsName) {
        // Falls back to the web view's context when ctx is null. webView must be non-null because
        // it is dereferenced in any case.
        this.context = ctx != null ? ctx : webView.getContext();
        this.handler = handler;
        this.webView = webView;
        this.jsName = jsName;
        // Registers this object under jsName, which is what makes jsName.send callable from the
        // page.
        webView.addJavascriptInterface(this, jsName);
    }

    public static String getAudioPath() {
        return audioPath;
    }

    public void setCommData(CommonData commonData) {
        this.commonData = commonData;
    }

    /**
     * 本地音频目录，playAudio 的 playLocalFile 在此查找已下载的文件
     */
    public void setStoragePath(String path) {
        audioPath = path;
    }

    public void setListener(EkwJsBridgeListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void send(final String event, final String data) {
        // The listener is read only when the runnable runs, so setting or clearing it after the
        // post still affects events that are already queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A true return from the listener consumes the event, and the built-in handling is
                // skipped.
                if (listener == null || !listener.customizedLocalEvent(event, data)) {
                    handleLocalEvent(event, data);
                }
            }
        });
    }

    private void handleLocalEvent(String event, String data) {
        try {
            // Switching on a null event throws NullPointerException, which the catch below reports
            // like any other failure.
            switch (event) {
                case "getSysInfo":
                    EkwSysInfoData.Request request = GsonUtils.fromJson(data, EkwSysInfoData.Request.class);
                    // A request without a callBack gets no reply.
                    if (request != null && !TextUtils.isEmpty(request.callBack)) {
                        webView.send(request.callBack, GsonUtils.toJson(EkwSysInfoData.generateSysInfoData(request.request, context, commonData)));
                    }
                    break;
                case "netProxy":
                    // data must be a JSON object; malformed text throws JSONException and ends up
                    // in reportFailure.
                    netProxy(new JSONObject(data));
                    break;
                case "playAudio":
                    playAudio(GsonUtils.fromJson(data, EkwPlaybackData.EkwPlayData.class));
                    break;
                default:
                    // Unknown events are only logged, and the page gets no reply.
                    LogUtils.i(TAG, "unhandled event: " + event);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure(data, e);
        }
    }

    private void reportFailure(String data, Exception e) {
        try {
            // A reply is possible only if data is itself JSON containing callBack. Example: data
            // {"callBack":"onErr"} with exception message "boom" calls
            // onErr({"code":-1,"msg":"boom"}); a null message is sent as the text "null".
            String callBack = new JSONObject(data).optString("callBack");
            if (!TextUtils.isEmpty(callBack)) {
                webView.send(callBack, proxyResult(-1, "msg", String.valueOf(e.getMessage())));
            }
        } catch (Exception ignored) {
        }
    }

    private void netProxy(JSONObject request) throws JSONException {
        // url is required: getString throws when it is missing, and the failure is reported
        // through reportFailure.
        final String url = request.getString("url");
        final String method = request.optString("method", "GET");
        final String callBack = request.optString("callBack");
        // Clamped so that 0 or a negative value still gives a single attempt.
        final int visitMax = Math.max(1, request.optInt("visitMax", 1));
        // Copied when the request is made, so later setCommData calls do not affect requests
        // already in flight.
        final Map<String, String> params = new HashMap<>(commonData.httpParams);
        if (commonData.uid != null) {
            params.put("uid", commonData.uid);
        }
        if (commonData.token != null) {
            params.put("token", commonData.token);
        }
        putAll(params, request.optJSONObject("params"));
        final Map<String, String> headers = new HashMap<>();
        putAll(headers, request.optJSONObject("headers"));
        // elapsedRealtime is monotonic, so the durations passed to the listener are not affected
        // by wall-clock changes.
        final long startTime = SystemClock.elapsedRealtime();
        HttpProxy.getInstance().request(method, url, headers, params, new HttpProxy.HttpCallback() {
            // The counter lives on this callback object, and the same object is passed again on
            // each retry, so it counts across attempts.
            private int visits = 1;

            @Override
            public void onSuccess(final int code, final String body) {
                // The result JSON is built on the HTTP callback's thread, but delivered on the
                // handler thread.
                final String result = proxyResult(code, "data", body);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.send(callBack, result);
                        if (listener != null) {
                            listener.onNetProxySuccess(url, result, body, SystemClock.elapsedRealtime() - startTime);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final int code, final String msg) {
                // Trace with visitMax 3: the first failure sees 1<3 and retries; the second sees
                // 2<3 and retries; the third sees 3<3, so the failure is reported after three
                // attempts.
                if (visits++ < visitMax) {
                    HttpProxy.getInstance().request(method, url, headers, params, this);
                    return;
                }
                final String result = proxyResult(code, "msg", msg);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.send(callBack, result);
                        if (listener != null) {
                            listener.onNetProxyFailed(url, result, visitMax, msg, SystemClock.elapsedRealtime() - startTime);
                        }
                    }
                });
            }
        });
    }

    /**
     * Every value becomes text through optString, so numbers and booleans arrive as strings. A
     * null object adds nothing.
     */
    private static void putAll(Map<String, String> map, JSONObject object) {
        if (object == null) {
            return;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.optString(key));
        }
    }

    /**
     * Example: proxyResult(200, "data", "ok") gives {"code":200,"data":"ok"}. If building the JSON
     * fails, "{}" is returned.
     */
    private static String proxyResult(int code, String name, String text) {
        try {
            return new JSONObject().put("code", code).put(name, text).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * run 为 play 时播放（newPlayer 重新加载 src），stop 时停止并释放，其他值暂停
     */
    private void playAudio(final EkwPlaybackData.EkwPlayData playData) throws Exception {
        // A null request or a null src is ignored, and no state is reported.
        if (playData == null || playData.src == null) {
            return;
        }
        MediaPlayer player = players.get(playData.src);
        // Other sources are paused before the run branch is chosen, so even a stop or pause
        // request with pauseOthers set pauses every other playing source.
        if (playData.pauseOthers) {
            for (Map.Entry<String, MediaPlayer> entry : players.entrySet()) {
                if (!entry.getKey().equals(playData.src) && entry.getValue().isPlaying()) {
                    entry.getValue().pause();
                }
            }
        }
        if ("stop".equals(playData.run)) {
            if (player != null) {
                player.release();
                players.remove(playData.src);
            }
        } else if (!"play".equals(playData.run)) {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } else if (player != null && !playData.newPlayer) {
            // On the reuse path, seekTime 0 rewinds to the start, while a negative value resumes
            // from the current position.
            if (playData.seekTime >= 0) {
                player.seekTo((int) playData.seekTime);
            }
            player.start();
            reportPlay(playData, "play", player);
        } else {
            // A new player replaces any existing one for the same src, and the old one is released
            // first.
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            // The player is stored before preparation, so a stop or resetMedia during preparation
            // can release it.
            players.put(playData.src, player);
            String source = playData.src;
            // The local copy is used only when playLocalFile is set, a storage path exists and the
            // file is present; otherwise src is streamed.
            if (playData.playLocalFile && audioPath != null) {
                File localFile = new File(audioPath, CodeGenUtil.extractUrlTail(playData.src));
                if (localFile.isFile()) {
                    source = localFile.getAbsolutePath();
                }
            }
            try {
                player.setDataSource(source);
            } catch (Exception e) {
                // On failure the player is dropped and released, and "error" is reported without
                // details because no player is passed.
                players.remove(playData.src);
                player.release();
                reportPlay(playData, "error", null);
                return;
            }
            player.setLooping(playData.loop);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Only a positive seekTime seeks here, because a freshly prepared player
                    // already starts at 0.
                    if (playData.seekTime > 0) {
                        mp.seekTo((int) playData.seekTime);
                    }
                    mp.start();
                    reportPlay(playData, "play", mp);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    reportPlay(playData, "end", mp);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    reportPlay(playData, "error", null);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });
            // Preparation is asynchronous, so playback and the "play" report happen later, in
            // onPrepared.
            player.prepareAsync();
        }
    }

    private void reportPlay(EkwPlaybackData.EkwPlayData playData, String state, MediaPlayer player) {
        if (TextUtils.isEmpty(playData.callBack)) {
            return;
        }
        try {
            // Example reply: {"src":"a.mp3","state":"end"}, plus duration and currentTime in
            // milliseconds when needDetails is set and a player is available.
            JSONObject result = new JSONObject().put("src", playData.src).put("state", state);
            if (playData.needDetails && player != null) {
                result.put("duration", player.getDuration()).put("currentTime", player.getCurrentPosition());
            }
            webView.send(playData.callBack, result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止并释放页面启动的音频
     */
    public void resetMedia() {
        // After this, a later play of the same src creates a fresh player.
        for (MediaPlayer player : players.values()) {
            player.release();
        }
        players.clear();
    }

    public void release() {
        // Events already posted to the handler still run after release; with the listener gone,
        // they go straight to handleLocalEvent.
        resetMedia();
        webView.removeJavascriptInterface(jsName);
        listener = null;
    }
}
