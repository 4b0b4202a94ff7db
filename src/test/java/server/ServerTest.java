package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvifen.race.utils.Md5Utils;
import com.lanvifen.utils.CodeGenUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in backend, reached as the app reaches it: hosts file, TLS trusting all, the platform host-name check. */
public class ServerTest {
    private static OkHttpClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        Server.start();
        X509TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{trustAll}, null);
        client = new OkHttpClient.Builder().sslSocketFactory(ssl.getSocketFactory(), trustAll)
                .hostnameVerifier((host, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)).build();
    }

    private static String fetch(Request.Builder request) throws IOException {
        try (Response response = client.newCall(request.build()).execute()) {
            return response.code() + " " + response.header("Content-Type") + "\n" + response.body().string();
        }
    }

    private static JsonObject post(String url, String... pairs) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < pairs.length; i += 2) form.add(pairs[i], pairs[i + 1]);
        String reply = fetch(new Request.Builder().url(url).post(form.build()));
        return JsonParser.parseString(reply.substring(reply.indexOf('\n') + 1)).getAsJsonObject();
    }

    private static JsonObject signIn(String phone, String password) throws IOException {
        return post("https://mapi.app.example/user/login", "username", phone, "password", Md5Utils.md5String(password));
    }

    private static JsonObject call(JsonObject session, String url, String... pairs) throws IOException {
        String[] all = new String[pairs.length + 4];
        System.arraycopy(pairs, 0, all, 4, pairs.length);
        all[0] = "uid";
        all[1] = session.getAsJsonObject("data").get("uid").getAsString();
        all[2] = "token";
        all[3] = session.getAsJsonObject("data").get("token").getAsString();
        return post(url, all);
    }

    @Test
    public void seededStudentSignsInAndReadsProfile() throws IOException {
        JsonObject info = call(signIn("13800000001", "abc123"), "https://api.contest.example/user/getinfo");
        assertEquals(0, info.get("status").getAsInt());
        assertEquals("张三", info.getAsJsonObject("data").get("realName").getAsString());
        assertEquals("50001", info.getAsJsonObject("data").getAsJsonObject("bind_info").get("ekUid").getAsString());
        assertEquals("海淀实验小学", info.getAsJsonObject("data").getAsJsonObject("region").get("schoolName").getAsString());
    }

    @Test
    public void wrongPasswordIsRefused() throws IOException {
        JsonObject reply = signIn("13800000001", "wrong1");
        assertEquals(1, reply.get("status").getAsInt());
        assertEquals(1002, reply.getAsJsonObject("data").get("intent").getAsInt());
        assertTrue(reply.getAsJsonObject("data").get("error_msg").getAsString().length() > 0);
    }

    @Test
    public void updateChangesTheNextRead() throws IOException {
        JsonObject session = signIn("13800000003", "abc123");
        call(session, "https://mapi.example/user/updateinfo", "realName", "赵小六", "schoolId", "1001", "periodId", "1", "gradeId", "5", "yxClassId", "2");
        JsonObject data = call(session, "https://api.contest.example/user/getinfo").getAsJsonObject("data");
        assertEquals("赵小六", data.get("realName").getAsString());
        assertEquals("海淀实验小学", data.getAsJsonObject("region").get("schoolName").getAsString());
        assertEquals("2班", data.getAsJsonObject("region").get("yxClassName").getAsString());
        assertEquals("五年级", data.getAsJsonObject("grade").get("gradeName").getAsString());
    }

    @Test
    public void staleTokenGetsSessionExpired() throws IOException {
        JsonObject first = signIn("13800000004", "abc123"), second = signIn("13800000004", "abc123");
        assertEquals(10000, call(first, "https://api.contest.example/user/getinfo").getAsJsonObject("data").get("intent").getAsInt());
        assertEquals(0, call(second, "https://api.contest.example/user/getinfo").get("status").getAsInt());
    }

    @Test
    public void smsCodeRegistersAnAccount() throws IOException {
        String phone = "139" + (10000000 + new Random().nextInt(89999999));
        post("https://mapi.app.example/public/getcode", "phone", phone, "type", "register");
        String password = Md5Utils.md5String("new123");
        assertEquals(1006, post("https://mapi.app.example/user/register", "phone", phone, "code", "000000x", "password", password)
                .getAsJsonObject("data").get("intent").getAsInt());
        post("https://mapi.app.example/user/register", "phone", phone, "code", Server.smsCode(phone), "password", password);
        assertEquals(0, signIn(phone, "new123").get("status").getAsInt());
    }

    @Test
    public void uploadOrderDecryptsAndTheUploadIsServed() throws Exception {
        JsonObject session = signIn("13800000001", "abc123");
        String shk = CodeGenUtil.buildToken("1800");
        JsonObject key = call(session, "https://api.example/public/getosskey", "SHK", shk, "type", "user_face", "key", "raceapp/uface/v1/10001_1.jpg");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(shk.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"));
        JsonObject order = JsonParser.parseString(new String(cipher.doFinal(Base64.getDecoder()
                .decode(key.getAsJsonObject("data").get("osskey").getAsString())), StandardCharsets.UTF_8)).getAsJsonObject();
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, com.google.gson.JsonElement> field : order.entrySet()) {
            if (!field.getKey().equals("ossAddr")) form.addFormDataPart(field.getKey(), field.getValue().getAsString());
        }
        byte[] face = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 13, 10};
        form.addFormDataPart("file", "1.jpg", RequestBody.create(MediaType.get("image/jpeg"), face));
        String reply = fetch(new Request.Builder().url(order.get("ossAddr").getAsString() + "/").post(form.build()));
        String location = reply.replaceAll("(?s).*<Location>(.*)</Location>.*", "$1");
        try (Response stored = client.newCall(new Request.Builder().url(location).build()).execute()) {
            assertArrayEquals(face, stored.body().bytes());
        }
    }

    @Test
    public void racesOfTheSignedInStudent() throws IOException {
        JsonObject session = signIn("13800000001", "abc123");
        JsonObject race = call(session, "https://mapi.contest.example/race/index", "page", "1", "isSelf", "1").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("R1", race.get("raceId").getAsString());
        assertEquals("3", race.getAsJsonArray("content").get(0).getAsJsonObject().get("status").getAsString());
        JsonObject info = call(session, "https://mapi.contest.example/race/info", "raceId", "R1", "stageId", "S11").getAsJsonObject("data");
        assertEquals("0", info.getAsJsonArray("race").get(0).getAsJsonObject().get("level").getAsString());
        assertEquals("1", info.getAsJsonArray("race").get(1).getAsJsonObject().get("curStatus").getAsString());
    }

    @Test
    public void schoolSearchPagesEndWith300And301() throws IOException {
        assertEquals(2, post("https://api.example/public/searchschool", "key", "海淀", "page", "1").getAsJsonArray("data").size());
        assertEquals(301, post("https://api.example/public/searchschool", "key", "海淀", "page", "2").getAsJsonObject("data").get("intent").getAsInt());
        assertEquals(300, post("https://api.example/public/searchschool", "key", "none", "page", "1").getAsJsonObject("data").get("intent").getAsInt());
    }

    @Test
    public void webPagesAndMediaAreServed() throws IOException {
        assertTrue(fetch(new Request.Builder().url("https://mapi.testhost.example/page/app/competition/protocol/privacy")).contains("隐私政策"));
        assertTrue(fetch(new Request.Builder().url("http://cdn.app-host.example/acpf/data/upload/base/2016/12/01/583fe066afe1c.jpg")).startsWith("200 image/jpeg"));
    }
}
