/*
 * Tests OkHttpUtils against a JDK HttpServer started on a free loopback port before each test and
 * stopped after. The server's handler records the latest request's method, query, content type,
 * signing headers and decoded body into seen. Its reply depends on the path: /race/index gets a
 * status-1 envelope with error fields, /gateway gets HTTP 502, /slow answers after 3 s, and every
 * other path gets a status-0 list. Each test builds a call with the builder chain, executes it
 * with a Recorder, and waits in awaitDone while pumping the main looper. The checks cover callback
 * order and thread, the request's shape, EkwCommonJsonParser's reading of the envelope, HTTP
 * failure and cancellation.
 */
package com.lanvifen.race.http.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanvifen.plugins.utils.EkwCommonJsonParser;
import com.lanvifen.race.http.okhttp.callback.StringCallback;
import com.lanvifen.race.http.okhttp.request.RequestCall;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Request;

/**
 * Every server call goes out through OkHttpUtils with the signing headers and the common params,
 * and comes back on the main thread in the {status, data} envelope. EkwRaceApp does not load here
 * yet, hence the plain Application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkHttpUtilsTest {
    private HttpServer server;
    private String base;
    /**
     * Written on server threads and read on the test thread, so every write is synchronised on the
     * map itself; each request overwrites the previous entries.
     */
    private final Map<String, String> seen = new LinkedHashMap<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the 3 s /slow reply sleep without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
        // The base URL uses the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        synchronized (seen) {
            seen.put("method", exchange.getRequestMethod());
            seen.put("query", exchange.getRequestURI().getRawQuery());
            seen.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            seen.put("sign", exchange.getRequestHeaders().getFirst("Device-Sign"));
            seen.put("nonce", exchange.getRequestHeaders().getFirst("Device-Nonce"));
            seen.put("body", read(exchange.getRequestBody()));
        }
        String path = exchange.getRequestURI().getPath();
        // Only /gateway gets a non-200 status, which OkHttpUtils must report through onError.
        int code = path.equals("/gateway") ? 502 : 200;
        String body = path.equals("/race/index")
                ? "{\"status\":1,\"data\":{\"intent\":\"10000\",\"intend\":0,\"err_code\":702,\"error_msg\":\"登录失效\",\"err_msg\":\"x\"}}"
                : "{\"status\":0,\"data\":[{\"raceId\":\"7\"}]}";
        if (path.equals("/slow")) {
            try {
                // The delay keeps /slow in flight long enough for the test to cancel it.
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count, which differ for the
        // Chinese text.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Reads the whole body in 1 KiB chunks and then URL-decodes it. Both "+" and "%20" therefore
     * come back as a space, so the assertion can compare "t k" without knowing which encoding the
     * client used.
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return URLDecoder.decode(out.toString("UTF-8"), "UTF-8");
    }

    /**
     * Takes alternating keys and values and keeps them in insertion order, which is the order the
     * body and query assertions expect. An odd count runs past the array.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Records each callback with its id and whether it ran on the main thread. */
    private static class Recorder extends StringCallback {
        final List<String> events = new ArrayList<>();
        String body;
        Exception error;
        boolean done;

        @Override
        public void onBefore(Request request, int id) {
            events.add("before " + id);
        }

        @Override
        public void onResponse(String response, int id) {
            body = response;
            // Records true only when the callback ran on the main looper.
            events.add("response " + id + " " + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            error = e;
            events.add("error " + id);
        }

        @Override
        public void onCancel(Request request, int id) {
            events.add("cancel " + id);
        }

        @Override
        public void onAfter(int id) {
            events.add("after " + id);
            // onAfter runs last in every tested path, so it marks the call as finished.
            done = true;
        }

        /**
         * Robolectric queues callbacks posted to the main thread until the looper is idled, so
         * this loop idles it every 10 ms for up to 10 s and fails if onAfter never comes.
         */
        Recorder awaitDone() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; !done && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no callback within 10 s", done);
            return this;
        }
    }

    /**
     * Fixed values, so the server can check that the sign and nonce headers arrive unchanged.
     */
    private static final Map<String, String> SIGN_HEADERS = map("Device-Id", "a1b2", "Device-Nonce", "42",
            "Device-Request-Time", "1700000000000", "Device-Sign", "0123456789abcdef0123456789abcdef");

    @Test
    public void postSendsHeadersAndFormParamsAndTheEnvelopeGivesTheLargestErrorCode() throws Exception {
        Recorder recorder = new Recorder();
        OkHttpUtils.post().headers(SIGN_HEADERS).url(base + "/race/index").id(122)
                .params(map("page", "1", "isSelf", "1", "uid", "9", "token", "t k", "v", "1.2", "os", "android"))
                .build().execute(recorder);
        recorder.awaitDone();

        // One call yields before, then response, then after, all with id 122, and the response
        // arrives on the main thread.
        assertEquals("[before 122, response 122 true, after 122]", recorder.events.toString());
        assertEquals("POST", seen.get("method"));
        assertTrue(seen.get("type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("0123456789abcdef0123456789abcdef", seen.get("sign"));
        assertEquals("42", seen.get("nonce"));
        // The params arrive form-encoded in the body in the order given to map().
        assertEquals("page=1&isSelf=1&uid=9&token=t k&v=1.2&os=android", seen.get("body"));
        try {
            EkwCommonJsonParser.parseData(recorder.body);
            fail("status 1 with an object data is an error");
        } catch (EkwCommonJsonParser.StatusOneException e) {
            assertEquals(10000, e.intent);
            assertEquals("登录失效", e.reason);
        }
    }

    @Test
    public void getPutsParamsInTheQueryAndAServerFailureIsAnErrorNamingIt() throws Exception {
        Recorder ok = new Recorder();
        OkHttpUtils.get().headers(SIGN_HEADERS).url(base + "/course/carousel").id(7).params(map("uid", "9", "v", "1.2"))
                .build().execute(ok);
        // For status 0, parseData returns the data array as its JSON text.
        assertEquals("[{\"raceId\":\"7\"}]", EkwCommonJsonParser.parseData(ok.awaitDone().body));
        assertEquals("GET", seen.get("method"));
        // For GET the same params go into the query string, in order, and the body is empty.
        assertEquals("uid=9&v=1.2", seen.get("query"));

        Recorder failed = new Recorder();
        OkHttpUtils.post().headers(SIGN_HEADERS).url(base + "/gateway").id(8).params(map("v", "1.2")).build().execute(failed);
        // A 502 from /gateway produces onError rather than onResponse, and onAfter still follows.
        assertEquals("[before 8, error 8, after 8]", failed.awaitDone().events.toString());
        assertTrue(failed.error.toString(), failed.error.toString().contains("Bad Gateway"));
    }

    @Test
    public void aCancelledCallEndsInOnCancelNotOnError() throws Exception {
        Recorder recorder = new Recorder();
        RequestCall call = OkHttpUtils.get().headers(SIGN_HEADERS).url(base + "/slow").id(9).params(map("v", "1.2")).build();
        call.execute(recorder);
        // The cancel is sent right after execute, while /slow is still sleeping, so the call ends
        // through onCancel instead of onError, and onAfter still follows.
        call.cancel();
        assertEquals("[before 9, cancel 9, after 9]", recorder.awaitDone().events.toString());
    }
}
