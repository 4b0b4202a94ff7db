/* Stand-in for the app's backend, which can't be had here: the process that serves it on this machine
 * (HTTPS on 127.0.0.1:443, plain HTTP on 127.0.0.1:80) for the names in stubs/server/hosts, with a
 * self-signed certificate made at start-up. The calls and the state are in Backend. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.OkHostnameVerifier;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class Server implements HttpHandler {
    static final File DIR = new File("target/server"), LOG = new File(DIR, "server.log"), KEYS = new File(DIR, "server.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final Backend backend;

    private Server(Backend backend) {
        this.backend = backend;
    }

    /**
     * Starts the server as a child process of this JVM unless one already listens, then makes this
     * JVM trust the certificate it presents and check host names against it, as a device does for the
     * real backend.
     */
    public static synchronized void start() throws Exception {
        if (!listening()) {
            DIR.mkdirs();
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Server.class.getName(), "--with-parent")
                    .redirectErrorStream(true).redirectOutput(LOG).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; !listening(); i++) {
                if (i > 300 || !process.isAlive()) throw new IllegalStateException("the server did not start, see " + LOG);
                Thread.sleep(100);
            }
        }
        X509TrustManager any = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext probe = SSLContext.getInstance("TLS");
        probe.init(null, new TrustManager[]{any}, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        try (SSLSocket socket = (SSLSocket) probe.getSocketFactory().createSocket("127.0.0.1", 443)) {
            socket.startHandshake();
            trusted.setCertificateEntry("server", socket.getSession().getPeerCertificates()[0]);
        }
        File store = new File(DIR, "trust.p12");
        try (OutputStream out = new FileOutputStream(store)) {
            trusted.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    /** The last SMS code the server sent to this phone, read from its log (null when none). */
    public static String smsCode(String phone) throws IOException {
        String code = null;
        for (String line : Files.readAllLines(LOG.toPath(), UTF_8)) {
            if (line.startsWith("sms " + phone + " ")) code = line.substring(line.lastIndexOf(' ') + 1);
        }
        return code;
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Run from the project's root; with --with-parent it ends when its standard input closes. */
    public static void main(String[] args) throws Exception {
        DIR.mkdirs();
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(new File("stubs/server/hosts").toPath(), UTF_8)) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) names.add("dns:" + words[i]);
        }
        KEYS.delete();
        String password = new String(PASSWORD);
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=" + String.join(",", names) + ",ip:127.0.0.1", "-keystore", KEYS.getPath(),
                "-storetype", "PKCS12", "-storepass", password, "-keypass", password).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        Server handler = new Server(new Backend(new File("stubs/server/data")));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        for (HttpServer server : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
            server.createContext("/", handler);
            server.start();
        }
        System.out.println("server up: https://127.0.0.1:443 and http://127.0.0.1:80");
        if (Arrays.asList(args).contains("--with-parent")) {
            while (System.in.read() >= 0) {
            }
            System.exit(0);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.toString().replaceAll("[?#].*", "").replaceAll("/+", "/").replaceAll("(.)/$", "$1"), type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(uri.getRawQuery(), params);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) body.write(buffer, 0, n);
            if (type.startsWith("multipart/form-data")) {
                multipart(new String(body.toByteArray(), ISO_8859_1), type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), params, files);
            } else {
                form(new String(body.toByteArray(), UTF_8), params);
            }
            Backend.Reply reply = backend.serve(path, params, files);
            if (reply == null) {
                byte[] media = "GET".equals(exchange.getRequestMethod()) ? media(path) : null;
                reply = media != null ? new Backend.Reply(200, contentType(path), media) : new Backend.Reply(404, "text/plain", "not found".getBytes(UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) exchange.getResponseBody().write(reply.body);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void form(String text, Map<String, String> params) throws UnsupportedEncodingException {
        if (text == null) return;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
    }

    private static void multipart(String body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher matcher = name.matcher(part.substring(0, Math.max(head, 0)));
            if (head < 0 || !matcher.find()) continue;
            byte[] value = part.substring(head + 4, Math.max(head + 4, part.length() - 2)).getBytes(ISO_8859_1);
            if (part.substring(0, head).contains("filename=")) files.put(matcher.group(1), value);
            else params.put(matcher.group(1), new String(value, UTF_8));
        }
    }

    private static String contentType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return extension.equals("png") ? "image/png" : extension.startsWith("jp") ? "image/jpeg" : extension.equals("wav") ? "audio/wav"
                : extension.equals("mp3") ? "audio/mpeg" : "video/mp4";
    }

    /** A small generated file for a media path the data names: a coloured square, a tone, silence, an empty video. */
    private static byte[] media(String path) throws IOException {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg")) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64 * 64; i++) image.setRGB(i % 64, i / 64, path.hashCode() & 0xFFFFFF);
            ImageIO.write(image, extension.equals("png") ? "png" : "jpg", out);
        } else if (extension.equals("wav")) {
            int samples = 16000;
            ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(ISO_8859_1)).putInt(2 * samples);
            for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
            out.write(wav.array());
        } else if (extension.equals("mp3")) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            for (int i = 0; i < 38; i++) out.write(frame);
        } else if (extension.equals("mp4")) {
            out.write(new byte[]{0, 0, 0, 24});
            out.write("ftypisom\0\0\2\0isommp41".getBytes(ISO_8859_1));
        } else {
            return null;
        }
        return out.toByteArray();
    }
}
