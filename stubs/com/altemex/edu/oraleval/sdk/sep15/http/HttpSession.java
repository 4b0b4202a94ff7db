/* Stand-in for the altemex oral-eval SDK (com.altemex.edu.oraleval.sdk.sep15.http): one
 * evaluation over HTTP. The audio sent is gathered; finish() posts it to http://<host>/oraleval
 * with the request as query, on a thread, and the response (HTTP code; JSON "result" and "url",
 * or "error") fills the map getResponse() returns; a failure puts an SDKError under "exception". */
package com.altemex.edu.oraleval.sdk.sep15.http;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.utils.request.RecognizeRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpSession {
    private final String host;
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private final Map<String, Object> response = new ConcurrentHashMap<>();
    private RecognizeRequest request;
    private volatile HttpURLConnection connection;

    public HttpSession(String host) {
        this.host = host;
    }

    public void start(RecognizeRequest request) {
        this.request = request;
    }

    public boolean isConnected() throws IOException {
        return request != null;
    }

    public synchronized void send(List chunks) throws IOException {
        for (Object chunk : chunks) audio.write((byte[]) chunk);
    }

    public void finish() {
        new Thread("HttpSession") {
            @Override
            public void run() {
                try {
                    connection = (HttpURLConnection) new URL("http://" + host + "/oraleval?" + request.getQuery()).openConnection();
                    connection.setConnectTimeout(request.connectTimeout);
                    connection.setReadTimeout(request.readTimeout);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    try (OutputStream out = connection.getOutputStream()) {
                        synchronized (HttpSession.this) {
                            audio.writeTo(out);
                        }
                    }
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                    JSONObject json = new JSONObject(body.size() == 0 ? "{}" : body.toString(StandardCharsets.UTF_8.name()));
                    for (String key : new String[]{"result", "url", "error"}) {
                        if (json.has(key)) response.put(key, json.getString(key));
                    }
                    response.put("code", code);
                } catch (Exception e) {
                    response.put("exception", new SDKError(SDKError.Category.Network, -8, e));
                } finally {
                    close();
                }
            }
        }.start();
    }

    public void close() {
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
        connection = null;
    }

    public Map<String, Object> getResponse() {
        return response;
    }
}
