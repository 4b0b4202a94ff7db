/* Stand-in for the app's backend: the API calls the app makes, the upload target, the files it downloads
 * and the web pages it opens, answered from state kept in memory and seeded from data/*.json. */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Backend {
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final String CDN = "https://cdn.app-host.example/", PAGES = "https://mapi.contest.example/page/app/competition/",
            APK = "/download/lanvifen_race.apk", XML = "application/xml";
    private static final Pattern SHK = Pattern.compile("(\\d{1,4})s[a-zA-Z]{6}(\\d)[a-zA-Z]{6}([a-zA-Z])[a-zA-Z0-9]{12}");
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    private final long started = now();
    private final Map<String, Object> config;
    private final List<Map<String, Object>> periods, classes, schools, students, races, courses;
    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>(), codes = new HashMap<>(), authCodes = new HashMap<>(), accessTokens = new HashMap<>();
    private final Map<String, Integer> play = new HashMap<>();
    private final Map<String, Long> entries = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String[]> uploads = new ArrayList<>();
    private final byte[] apk;
    private int nextUid = 20001, orderCount;

    Backend(File data) throws IOException {
        random.nextBytes(secret);
        config = read(data, "config.json");
        periods = read(data, "grades.json");
        classes = read(data, "classes.json");
        schools = read(data, "schools.json");
        students = read(data, "students.json");
        races = read(data, "races.json");
        courses = read(data, "courses.json");
        for (Map<String, Object> account : this.<List<Map<String, Object>>>read(data, "accounts.json")) {
            account.put("password", md5(s(account, "password").getBytes(UTF_8)));
            accounts.put(s(account, "uid"), account);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry manifest = new ZipEntry("AndroidManifest.xml");
            manifest.setTime(1600000000000L);
            zip.putNextEntry(manifest);
            zip.write(("<manifest package=\"com.lanvifen.race\" versionName=\"" + s(obj(config, "update"), "latestversion") + "\"/>").getBytes(UTF_8));
        }
        apk = bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private <T> T read(File dir, String name) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(new File(dir, name)), UTF_8)) {
            return (T) gson.fromJson(in, Object.class);
        }
    }

    synchronized Reply serve(String path, Map<String, String> p, Map<String, byte[]> upload) throws Exception {
        if (path.startsWith("/page/")) return new Reply(200, "text/html; charset=utf-8", page(path, p).getBytes(UTF_8));
        if (path.equals("/upload")) return store(p, upload.get("file"));
        if (path.equals(APK)) return new Reply(200, "application/vnd.android.package-archive", apk);
        byte[] file = files.get(path.substring(1));
        if (file != null) return new Reply(200, "application/octet-stream", file);
        Map<String, Object> envelope;
        try {
            Object data = call(path, p);
            if (data == null) return null;
            envelope = map("status", 0, "data", data);
        } catch (Fail fail) {
            log("fail " + path + " " + fail.code + " " + fail.getMessage());
            envelope = map("status", 1, "data", map("intent", fail.code, "error_msg", fail.getMessage()));
        }
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(UTF_8));
    }

    private Object call(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/comm/getcommonconf":
                Map<String, Object> conf = new LinkedHashMap<>(obj(config, "commonconf"));
                conf.put("os", p.containsKey("os") ? p.get("os") : "android");
                return conf;
            case "/comm/checkupdate": return update(p);
            case "/public/getgradelist": return periods;
            case "/public/yxclass": return classes;
            case "/public/searchschool": return searchSchool(p);
            case "/public/recentschool": return recentSchools();
            case "/public/getplacelist": return places();
            case "/public/getcode": return sendCode(p);
            case "/public/tracereport":
                log("trace uid=" + p.get("uid") + " rid=" + p.get("rid") + " sid=" + p.get("sid") + " " + p.get("msg"));
                return map();
            case "/public/getosskey": return uploadKey(user(p), p);
            case "/user/getinfo": return info(user(p));
            case "/user/updateinfo": return updateInfo(user(p), p);
            case "/user/login": return login(p);
            case "/user/register": return register(p);
            case "/user/setpsw": return setPassword(p);
            case "/user/resetpsw": return resetPassword(user(p), p);
            case "/user/checkauthorize": return authorize(p);
            case "/user/checkbindphone": return checkBindPhone(p);
            case "/user/checkjump": return session(studentAccount(student(p.get("access_token"))));
            case "/user/fastlogin": return fastLogin(p);
            case "/user/unbind": return unbind(user(p), p);
            case "/race/index": return raceList(user(p), p);
            case "/race/info": return raceInfo(user(p), p);
            case "/course/list": return courseList(p);
            case "/course/carousel":
                List<Object> images = new ArrayList<>();
                for (Map<String, Object> course : courses) if (Boolean.TRUE.equals(course.get("carousel"))) images.add(s(course, "publicizeImg"));
                return map("list", images);
            case "/course/info": return courseInfo(optionalUser(p), p);
            case "/course/updateplaystatus": return playStatus(user(p), p);
            case "/order/makeorder": return makeOrder(user(p), p);
            case "/face/compare": return faceCompare(user(p), p);
            case "/face/save": return faceSave(user(p), p);
            default: return null;
        }
    }

    // ---- accounts, sessions, codes

    private Map<String, Object> optionalUser(Map<String, String> p) {
        String uid = sessions.get(String.valueOf(p.get("token")));
        return uid == null ? null : accounts.get(uid);
    }

    private Map<String, Object> user(Map<String, String> p) {
        Map<String, Object> account = optionalUser(p);
        if (account == null || p.containsKey("uid") && !s(account, "uid").equals(p.get("uid"))) throw new Fail(10000, "登录已过期，请重新登录");
        return account;
    }

    private Map<String, Object> session(Map<String, Object> account) {
        String uid = s(account, "uid"), token = token();
        sessions.values().removeIf(uid::equals);
        sessions.put(token, uid);
        log("session " + uid);
        return map("uid", uid, "token", token, "account", s(account, "phone"));
    }

    private Map<String, Object> byPhone(String phone) {
        return find(accounts.values(), "phone", phone);
    }

    private Map<String, Object> newAccount(String phone, String password) {
        Map<String, Object> account = map("uid", String.valueOf(nextUid++), "phone", phone, "password", password, "ekUid", "", "purchased", new ArrayList<>());
        accounts.put(s(account, "uid"), account);
        return account;
    }

    private static String password(String md5) {
        if (md5 == null || !md5.matches("[0-9a-f]{32}")) throw new Fail(1008, "密码格式不正确");
        return md5;
    }

    private Object login(Map<String, String> p) {
        Map<String, Object> account = byPhone(need(p, "username"));
        if (account == null || !s(account, "password").equals(p.get("password"))) throw new Fail(1002, "账号或密码错误");
        if ("bindstudent".equals(p.get("type"))) bind(account, student(p.get("accessToken")));
        return session(account);
    }

    private Object register(Map<String, String> p) {
        String phone = need(p, "phone"), type = "bindstudent".equals(p.get("type")) ? "bindstudent" : "register";
        checkCode(phone, type, p.get("code"));
        if (byPhone(phone) != null) throw new Fail(1001, "该手机号已注册");
        Map<String, Object> student = type.equals("bindstudent") ? student(p.get("accessToken")) : null;
        Map<String, Object> account = newAccount(phone, password(p.get("password")));
        if (student != null) bind(account, student);
        return session(account);
    }

    private Object sendCode(Map<String, String> p) {
        String phone = need(p, "phone"), type = need(p, "type");
        if (!phone.matches("1\\d{10}")) throw new Fail(1009, "手机号格式不正确");
        Map<String, Object> account = byPhone(phone), data = map();
        switch (type) {
            case "updateaccount":
                user(p);
            case "register":
                if (account != null) throw new Fail(1001, "该手机号已注册");
                break;
            case "findpassword":
                if (account == null) throw new Fail(1004, "该手机号未注册");
                data.put("uid", s(account, "uid"));
                break;
            case "bindstudent":
                student(p.get("accessToken"));
                break;
            case "unbindstudent":
                if (!phone.equals(s(user(p), "phone"))) throw new Fail(1005, "手机号与当前账号不符");
                break;
            default:
                throw new Fail(400, "不支持的验证码类型");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(type + " " + phone, code);
        log("sms " + phone + " " + type + " " + code);
        return data;
    }

    private void checkCode(String phone, String type, String code) {
        if (code == null || !code.equals(codes.get(type + " " + phone))) throw new Fail(1006, "验证码错误");
    }

    private Object setPassword(Map<String, String> p) {
        String phone = need(p, "phone");
        checkCode(phone, "findpassword", p.get("code"));
        Map<String, Object> account = byPhone(phone);
        if (account == null) throw new Fail(1004, "该手机号未注册");
        account.put("password", password(p.get("newpsw")));
        sessions.values().removeIf(s(account, "uid")::equals);
        return map();
    }

    private Object resetPassword(Map<String, Object> account, Map<String, String> p) {
        if (!s(account, "password").equals(p.get("oldPsw"))) throw new Fail(1003, "原密码错误");
        account.put("password", password(p.get("newPsw")));
        return map();
    }

    private Object updateInfo(Map<String, Object> account, Map<String, String> p) {
        if (p.containsKey("phone")) {
            String phone = need(p, "phone");
            checkCode(phone, "updateaccount", p.get("code"));
            if (byPhone(phone) != null) throw new Fail(1001, "该手机号已注册");
            account.put("phone", phone);
        }
        if (p.containsKey("schoolId") && find(schools, "schoolId", p.get("schoolId")) == null) throw new Fail(404, "学校不存在");
        if (p.containsKey("gradeId") && grade(p.get("gradeId")) == null) throw new Fail(404, "年级不存在");
        if (p.containsKey("yxClassId")) {
            Map<String, Object> yxClass = find(classes, "id", p.get("yxClassId"));
            account.put("yxClassId", s(yxClass, "id"));
            account.put("yxClassName", yxClass == null ? "" : p.containsKey("yxClassName") ? p.get("yxClassName") : s(yxClass, "name"));
        }
        for (String key : new String[]{"realName", "schoolId", "gradeId", "portraitUrl", "email"}) {
            if (p.containsKey(key)) account.put(key, p.get(key));
        }
        return info(account);
    }

    private Map<String, Object> info(Map<String, Object> account) {
        Map<String, Object> grade = grade(s(account, "gradeId")), region = place(find(schools, "schoolId", s(account, "schoolId")), "country"), bind = null;
        region.putAll(map("classId", s(account, "classId"), "className", s(account, "className"),
                "yxClassId", s(account, "yxClassId"), "yxClassName", s(account, "yxClassName")));
        Map<String, Object> student = find(students, "ekUid", s(account, "ekUid"));
        if (student != null) {
            bind = place(find(schools, "schoolId", s(student, "schoolId")), "county");
            bind.putAll(grade(s(student, "gradeId")));
            for (String key : new String[]{"ekUid", "userName", "classId", "className", "niceName"}) bind.put(key, s(student, key));
            bind.put("userPhone", s(student, "phone"));
        }
        return map("userAccount", s(account, "phone"), "realName", s(account, "realName"), "phone", s(account, "phone"),
                "email", s(account, "email"), "portraitUrl", s(account, "portraitUrl"), "uid", s(account, "uid"), "systemTime", str(now()),
                "grade", grade, "region", region, "bind_info", bind, "faceStatus", s(account, "faceStatus"));
    }

    private Map<String, Object> grade(String gradeId) {
        for (Map<String, Object> period : periods) {
            for (Map<String, Object> grade : maps(period, "grade")) {
                if (s(grade, "gradeId").equals(gradeId)) {
                    return map("periodId", s(period, "periodId"), "periodName", s(period, "periodName"), "gradeId", gradeId, "gradeName", s(grade, "gradeName"));
                }
            }
        }
        return gradeId.isEmpty() ? map("periodId", "", "periodName", "", "gradeId", "", "gradeName", "") : null;
    }

    private static Map<String, Object> place(Map<String, Object> school, String county) {
        Map<String, Object> place = map();
        for (String key : new String[]{"provinceId", "provinceName", "cityId", "cityName", "schoolId", "schoolName"}) place.put(key, s(school, key));
        place.put(county + "Id", s(school, "countyId"));
        place.put(county + "Name", s(school, "countyName"));
        return place;
    }

    // ---- student-app identities: authorisation codes, binding

    private Map<String, Object> student(String accessToken) {
        Map<String, Object> student = find(students, "ekUid", accessTokens.get(String.valueOf(accessToken)));
        if (student == null) throw new Fail(701, "授权已失效，请重新授权");
        return student;
    }

    /** The account that holds the student; a student without one gets an account with no phone. */
    private Map<String, Object> studentAccount(Map<String, Object> student) {
        Map<String, Object> account = find(accounts.values(), "ekUid", s(student, "ekUid"));
        if (account == null) bind(account = newAccount("", ""), student);
        return account;
    }

    private void bind(Map<String, Object> account, Map<String, Object> student) {
        String ekUid = s(student, "ekUid");
        Map<String, Object> holder = find(accounts.values(), "ekUid", ekUid);
        if (!s(account, "ekUid").isEmpty() && !s(account, "ekUid").equals(ekUid)) throw new Fail(702, "该账号已绑定其他学生");
        if (holder != null && holder != account) {
            if (!s(holder, "phone").isEmpty()) throw new Fail(702, "该学生已绑定其他账号");
            accounts.remove(s(holder, "uid"));
            sessions.values().removeIf(s(holder, "uid")::equals);
        }
        account.put("ekUid", ekUid);
        for (String key : new String[]{"schoolId", "gradeId", "classId", "className"}) {
            if (s(account, key).isEmpty()) account.put(key, s(student, key));
        }
        if (s(account, "realName").isEmpty()) account.put("realName", s(student, "niceName"));
        log("bind " + s(account, "uid") + " " + ekUid);
    }

    /** A student by account name; with a school, also by name, and several students of that name and password get the list to pick from. */
    private Object fastLogin(Map<String, String> p) {
        String name = need(p, "username"), password = String.valueOf(p.get("password")), schoolId = s(p, "schoolId");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> student : students) {
            String stored = s(student, "password");
            boolean named = name.equals(s(student, "userName")) || !schoolId.isEmpty() && name.equals(s(student, "niceName"));
            if (named && (schoolId.isEmpty() || schoolId.equals(s(student, "schoolId")))
                    && (password.equals(stored) || password.equals(md5(stored.getBytes(UTF_8))))) found.add(student);
        }
        if (found.isEmpty()) throw new Fail(1002, "账号或密码错误");
        if (found.size() > 1) {
            List<Object> overname = new ArrayList<>();
            for (Map<String, Object> student : found) {
                overname.add(map("uid", s(student, "ekUid"), "username", s(student, "userName"), "type", "1", "classname", s(student, "className"), "headerurl", s(student, "logo")));
            }
            return map("overname", overname);
        }
        Map<String, Object> student = found.get(0);
        String code = token();
        authCodes.put(code, s(student, "ekUid"));
        return map("code", code, "ek_uid", s(student, "ekUid"));
    }

    private Object authorize(Map<String, String> p) {
        Map<String, Object> student = find(students, "ekUid", authCodes.remove(need(p, "authCode")));
        if (student == null || p.containsKey("ek_uid") && !s(student, "ekUid").equals(p.get("ek_uid"))) throw new Fail(701, "授权码无效");
        if ("2".equals(p.get("type"))) {
            Map<String, Object> account = user(p);
            bind(account, student);
            return info(account);
        }
        Map<String, Object> account = studentAccount(student), result = session(account);
        String accessToken = token(), phone = s(account, "phone");
        accessTokens.put(accessToken, s(student, "ekUid"));
        result.putAll(map("userPhone", phone.isEmpty() ? s(student, "phone") : phone, "accessToken", accessToken,
                "authType", phone.isEmpty() ? "0" : "1", "niceName", s(student, "niceName"), "logo", s(student, "logo")));
        return result;
    }

    private Object checkBindPhone(Map<String, String> p) {
        Map<String, Object> student = student(p.get("accessToken"));
        String phone = need(p, "phone");
        checkCode(phone, "bindstudent", p.get("code"));
        Map<String, Object> account = byPhone(phone);
        String held = s(account, "ekUid");
        return map("type", account == null ? "0" : held.isEmpty() || held.equals(s(student, "ekUid")) ? "201" : "203");
    }

    private Object unbind(Map<String, Object> account, Map<String, String> p) {
        if (s(account, "ekUid").isEmpty()) throw new Fail(1007, "当前账号未绑定学生");
        checkCode(s(account, "phone"), "unbindstudent", p.get("code"));
        log("unbind " + s(account, "uid") + " " + s(account, "ekUid"));
        account.put("ekUid", "");
        return map();
    }

    // ---- schools and places

    private Object searchSchool(Map<String, String> p) {
        String key = p.containsKey("key") ? p.get("key").trim().toLowerCase(Locale.ROOT) : "";
        int page = number(p.get("page"), 1), size = number(p.get("pageLimit"), 10);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> school : schools) {
            if (key.isEmpty() ? near(school, p) : (s(school, "schoolName") + s(school, "pickName")).toLowerCase(Locale.ROOT).contains(key)) found.add(school);
        }
        found.sort(Comparator.comparingInt(school -> near(school, p) ? 0 : 1));
        List<Map<String, Object>> result = page(found, page, size);
        if (result.isEmpty()) throw page > 1 ? new Fail(301, "没有更多学校了") : new Fail(300, "没有找到相关学校");
        return result;
    }

    private static boolean near(Map<String, Object> school, Map<String, String> p) {
        for (String part : new String[]{"province", "city", "county"}) {
            String wanted = s(p, part).replaceAll("[省市区]", "");
            if (!wanted.isEmpty() && !s(school, part + "Name").replaceAll("[省市区]", "").equals(wanted)) return false;
        }
        return true;
    }

    private Object recentSchools() {
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> race : races) {
            for (Map<String, Object> stage : maps(race, "stages")) if (at(stage, "end") >= now() - 30 * 86400) ids.addAll(strings(race, "schools"));
        }
        List<Object> recent = new ArrayList<>();
        for (String id : ids) recent.add(find(schools, "schoolId", id));
        return recent;
    }

    private Object places() {
        Map<String, Map<String, Object>> provinces = new LinkedHashMap<>();
        for (Map<String, Object> school : schools) {
            Map<String, Object> province = provinces.get(s(school, "provinceId"));
            if (province == null) {
                provinces.put(s(school, "provinceId"), province = map("provinceId", s(school, "provinceId"), "provinceName", s(school, "provinceName"), "city", new ArrayList<>()));
            }
            Map<String, Object> city = find(maps(province, "city"), "cityId", s(school, "cityId"));
            if (city == null) {
                maps(province, "city").add(city = map("provinceId", s(school, "provinceId"), "cityId", s(school, "cityId"), "cityName", s(school, "cityName"), "county", new ArrayList<>()));
            }
            if (find(maps(city, "county"), "countyId", s(school, "countyId")) == null) {
                maps(city, "county").add(map("cityId", s(school, "cityId"), "countyId", s(school, "countyId"), "countyName", s(school, "countyName")));
            }
        }
        return new ArrayList<>(provinces.values());
    }

    // ---- races

    private List<Map<String, Object>> racesOf(Map<String, Object> account) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> race : races) {
            if (strings(race, "schools").contains(s(account, "schoolId")) && s(race, "gradeId").equals(s(account, "gradeId"))) mine.add(race);
        }
        return mine;
    }

    private Long entry(Map<String, Object> account, Map<String, Object> race, Map<String, Object> stage) {
        return entries.get(s(account, "uid") + " " + s(race, "raceId") + " " + s(stage, "stageId"));
    }

    private long deadline(Long entry, Map<String, Object> stage) {
        return entry == null ? 0 : Math.min(entry + 60 * number(s(stage, "totalTime"), 0), at(stage, "end"));
    }

    private Object raceList(Map<String, Object> account, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        long now = now();
        for (Map<String, Object> race : page(racesOf(account), number(p.get("page"), 1), 10)) {
            List<Object> content = new ArrayList<>();
            for (Map<String, Object> stage : maps(race, "stages")) {
                Long entry = entry(account, race, stage);
                String status = now >= at(stage, "result") ? "5" : now >= at(stage, "end") || entry != null && now >= deadline(entry, stage) ? "4"
                        : now >= at(stage, "start") ? "3" : !stage.containsKey("practiceStartHour") ? "2"
                        : now < at(stage, "practiceStart") ? "0" : now < at(stage, "practiceEnd") ? "1" : "2";
                content.add(map("stageName", s(stage, "stageName"), "stageId", s(stage, "stageId"), "startTime", str(at(stage, "start")),
                        "endTime", str(at(stage, "end")), "isNew", now < at(stage, "end") && entry == null ? "1" : "0",
                        "isMachine", s(stage, "isMachine"), "status", status));
            }
            Map<String, Object> grade = grade(s(race, "gradeId"));
            list.add(map("title", s(race, "title"), "raceId", s(race, "raceId"), "periodId", s(race, "periodId"), "periodName", s(grade, "periodName"),
                    "gradeId", s(race, "gradeId"), "gradeName", s(grade, "gradeName"), "content", content));
        }
        return list;
    }

    private Object raceInfo(Map<String, Object> account, Map<String, String> p) {
        Map<String, Object> race = find(racesOf(account), "raceId", p.get("raceId"));
        if (race == null) throw new Fail(404, "竞赛不存在");
        long now = now();
        List<Map<String, Object>> stages = maps(race, "stages");
        Map<String, Object> current = stages.get(0);
        for (Map<String, Object> stage : stages) if (now >= at(stage, "start")) current = stage;
        Map<String, Object> stage = s(p, "stageId").isEmpty() ? current : find(stages, "stageId", p.get("stageId"));
        if (stage == null) throw new Fail(404, "竞赛阶段不存在");
        String uid = s(account, "uid"), query = "?stageId=" + s(stage, "stageId"), score = s(obj(stage, "scores"), uid);
        List<Object> items = new ArrayList<>();
        if (stage.containsKey("practiceStartHour")) {
            long start = at(stage, "practiceStart"), end = at(stage, "practiceEnd"), done = 0;
            for (String[] upload : uploads) {
                long time = Long.parseLong(upload[2]);
                if (upload[0].equals(uid) && upload[1].startsWith("raceapp/uans/v1/" + s(race, "raceId") + "/" + s(stage, "stageId") + "/") && time >= start && time < end) done++;
            }
            items.add(raceEntity("title", "赛前练习", "level", "0", "curStatus", now < start ? "0" : now < end ? "1" : "2", "startTime", str(start), "endTime", str(end),
                    "book", map("paperNum", s(stage, "paperNum"), "questionNum", s(stage, "questionNum"),
                            "process", str(Math.min(done, number(s(stage, "paperNum"), 0))), "url", PAGES + "race/practice")));
        }
        Long entry = entry(account, race, stage);
        long start = at(stage, "start"), end = at(stage, "end"), result = at(stage, "result"), deadline = deadline(entry, stage);
        boolean room = "1".equals(s(stage, "isMachine"));
        String status = now < start ? "0" : room && now < result ? (now < end ? "1" : "2")
                : now < end && (entry == null || now < deadline) ? "1" : now < result ? (entry != null ? "3" : "4")
                : score.isEmpty() ? "5" : Double.parseDouble(score) >= Double.parseDouble(s(stage, "promoteScore")) ? "9" : "7";
        items.add(raceEntity("url", PAGES + ("579".contains(status) ? "race/rank" : "race/exam") + query, "title", s(stage, "stageName"),
                "level", room ? "2" : "1", "curStatus", status, "startTime", str(start), "endTime", str(end), "totalTime", s(stage, "totalTime"),
                "score", score, "haveEntryRace", entry == null ? "0" : "1", "userAutoSubmitTime", entry == null ? "0" : str(deadline),
                "address", s(stage, "address"), "tip", s(stage, "tip"), "videoUrls", stage.get("videoUrls"), "soundRecordUrls", stage.get("soundRecordUrls")));
        return map("raceName", s(race, "title"), "stageName", s(stage, "stageName"), "raceId", s(race, "raceId"), "stageId", s(stage, "stageId"),
                "systemTime", str(now), "faceCollect", s(race, "faceCollect"), "raceCurrentStage", s(current, "stageId"),
                "info", map("intor", s(race, "intor"), "rule", s(race, "rule")), "race", items);
    }

    private static Map<String, Object> raceEntity(Object... pairs) {
        Map<String, Object> entity = map("url", "", "title", "", "level", "", "curStatus", "", "startTime", "", "endTime", "", "totalTime", "",
                "score", "", "haveEntryRace", "0", "userAutoSubmitTime", "0", "address", "", "tip", "", "videoUrls", new ArrayList<>(),
                "soundRecordUrls", new ArrayList<>(), "book", map("paperNum", "", "questionNum", "", "process", "", "url", ""));
        entity.putAll(map(pairs));
        return entity;
    }

    /** A race page; opening the exam page of an open stage signed in starts that student's answering time. */
    private String page(String path, Map<String, String> p) {
        String title = s(obj(config, "pages"), path);
        Map<String, Object> account = optionalUser(p), race = account == null ? null : find(racesOf(account), "raceId", p.get("raceId"));
        Map<String, Object> stage = find(maps(race, "stages"), "stageId", p.get("stageId")), course = find(courses, "id", p.get("courseId"));
        if (path.endsWith("/race/exam") && stage != null && now() >= at(stage, "start") && now() < at(stage, "end") && entry(account, race, stage) == null) {
            entries.put(s(account, "uid") + " " + s(race, "raceId") + " " + s(stage, "stageId"), now());
            log("enter " + s(account, "uid") + " " + s(race, "raceId") + " " + s(stage, "stageId"));
        }
        if (path.endsWith("/pay/course") && course != null) title += "：" + s(course, "title") + " ￥" + s(course, "currentCost");
        title = title.isEmpty() ? path : title;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + path + "</p></body></html>";
    }

    // ---- courses and orders

    private boolean purchased(Map<String, Object> account, Map<String, Object> course) {
        return account != null && strings(account, "purchased").contains(s(course, "id"));
    }

    private boolean joined(Map<String, Object> account, Map<String, Object> course) {
        boolean played = false;
        for (Map<String, Object> section : sections(course)) played |= play.containsKey(s(account, "uid") + " " + s(section, "id"));
        return purchased(account, course) || account != null && played;
    }

    private static List<Map<String, Object>> sections(Map<String, Object> course) {
        List<Map<String, Object>> sections = new ArrayList<>();
        for (Map<String, Object> part : maps(course, "parts")) sections.addAll(maps(part, "sections"));
        return sections;
    }

    private Map<String, Object> courseItem(Map<String, Object> course, Map<String, Object> account) {
        int joins = 0;
        for (Map<String, Object> other : accounts.values()) if (joined(other, course)) joins++;
        return map("currentCost", s(course, "currentCost"), "id", s(course, "id"), "isFree", course.get("isFree"), "isPurchased", purchased(account, course),
                "joinNum", str(number(s(course, "joinNum"), 0) + joins), "orderCost", purchased(account, course) ? s(course, "currentCost") : "",
                "originCost", s(course, "originCost"), "publicizeImg", s(course, "publicizeImg"), "sectionNum", str(sections(course).size()),
                "startTime", str(at(course, "start")), "title", s(course, "title"));
    }

    private Object courseList(Map<String, String> p) {
        boolean mine = "1".equals(p.get("courseType"));
        Map<String, Object> account = mine ? user(p) : optionalUser(p);
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> course : courses) if (!mine || joined(account, course)) found.add(courseItem(course, account));
        int page = number(p.get("page"), 1), size = Math.max(1, number(p.get("pageSize"), 7));
        List<Object> list = page(found, page, size);
        return map("currentPage", page, "list", list, "size", list.size(), "totalItem", found.size(), "totalPage", (found.size() + size - 1) / size);
    }

    private Object courseInfo(Map<String, Object> account, Map<String, String> p) {
        Map<String, Object> course = find(courses, "id", p.get("courseId"));
        if (course == null) throw new Fail(404, "课程不存在");
        Map<String, Object> info = courseItem(course, account);
        int buyers = 0;
        for (Map<String, Object> other : accounts.values()) if (purchased(other, course)) buyers++;
        info.remove("orderCost");
        info.putAll(map("detailImg", s(course, "detailImg"), "purchaseNum", str(buyers), "tags", course.get("tags"), "teacherList", course.get("teacherList")));
        List<Object> parts = new ArrayList<>();
        for (Map<String, Object> part : maps(course, "parts")) {
            List<Map<String, Object>> sections = maps(part, "sections");
            List<Object> catalog = new ArrayList<>();
            for (int i = 0; i < sections.size(); i++) {
                Map<String, Object> section = new LinkedHashMap<>(sections.get(i));
                long unlock = at(section, "unlock");
                Integer status = play.get(s(account, "uid") + " " + s(section, "id"));
                section.remove("unlockHour");
                section.putAll(map("unlockTime", str(unlock), "practiceStatus", status == null ? 1 : status, "isStart", now() >= unlock, "isLast", i == sections.size() - 1));
                catalog.add(section);
            }
            parts.add(map("id", s(part, "id"), "title", s(part, "title"), "sections", catalog));
        }
        info.put("parts", parts);
        List<Object> relate = new ArrayList<>();
        for (Map<String, Object> other : courses) {
            if (other != course && !Collections.disjoint(gradeTags(course), gradeTags(other))) relate.add(courseItem(other, account));
        }
        return map("courseInfo", info, "relate", relate);
    }

    private static Set<String> gradeTags(Map<String, Object> course) {
        Set<String> ids = new HashSet<>();
        for (Map<String, Object> tag : maps(obj(course, "tags"), "grade")) ids.add(s(tag, "id"));
        return ids;
    }

    private Object playStatus(Map<String, Object> account, Map<String, String> p) {
        for (Map<String, Object> course : courses) {
            Map<String, Object> section = find(sections(course), "id", p.get("sectionId"));
            if (section == null) continue;
            if (!Boolean.TRUE.equals(section.get("isFree")) && !purchased(account, course)) throw new Fail(1102, "请先购买课程");
            String key = s(account, "uid") + " " + s(section, "id");
            int status = "2".equals(p.get("actionType")) ? 3 : Math.max(2, play.containsKey(key) ? play.get(key) : 1);
            play.put(key, status);
            return map("practiceStatus", status);
        }
        throw new Fail(404, "课节不存在");
    }

    /** Makes an unpaid order; this server never confirms a payment. */
    private Object makeOrder(Map<String, Object> account, Map<String, String> p) {
        Map<String, Object> course = find(courses, "id", p.get("productId"));
        if (course == null) throw new Fail(404, "商品不存在");
        if (Boolean.TRUE.equals(course.get("isFree")) || purchased(account, course)) throw new Fail(1101, "该课程无需购买");
        String approach = "1".equals(p.get("approach")) ? "1" : "2", time = str(now()), cost = s(course, "currentCost");
        String orderId = "O" + time + String.format(Locale.ROOT, "%04d", ++orderCount), nonce = token();
        String objectData = approach.equals("1") ? "out_trade_no=" + orderId + "&total_amount=" + cost + "&subject=" + s(course, "title")
                : gson.toJson(map("appid", s(config, "wechatAppId"), "partnerid", "", "prepayid", orderId, "packageValue", "Sign=WXPay",
                "noncestr", nonce, "timestamp", time, "sign", md5((orderId + nonce + time).getBytes(UTF_8))));
        log("order " + orderId + " uid=" + s(account, "uid") + " product=" + s(course, "id") + " protype=" + p.get("protype") + " cost=" + cost + " unpaid");
        return map("approach", approach, "message", "", "objectData", objectData, "orderId", orderId, "payBody", s(course, "title"),
                "timestamp", time, "totalCost", cost, "validity", "1800", "weChatAppID", s(config, "wechatAppId"));
    }

    private Object update(Map<String, String> p) {
        Map<String, Object> update = obj(config, "update");
        if (!s(update, "app_type").equals(p.get("app_type"))) throw new Fail(404, "没有该应用的版本信息");
        String version = s(p, "driverCode");
        return map("content", s(update, "content"), "url", "https://mapi.contest-app.example" + APK, "latestversion", s(update, "latestversion"),
                "versionCode", update.get("versionCode"), "MD5", md5(apk), "update_param", map(version, strings(update, "forced").contains(version) ? "T" : "F"));
    }

    // ---- uploads and faces

    /** An upload order, AES/ECB/PKCS5Padding-encrypted with the first 16 characters of SHK and Base64-encoded. */
    private Object uploadKey(Map<String, Object> account, Map<String, String> p) throws Exception {
        String shk = need(p, "SHK"), type = need(p, "type"), key = need(p, "key");
        Matcher token = SHK.matcher(shk);
        if (!token.matches() || (token.group(3).charAt(0) - token.group(2).charAt(0)) % 10 != 0) throw new Fail(1201, "SHK 无效");
        if (!Arrays.asList("answer_audio", "ans_face", "user_face").contains(type)) throw new Fail(400, "不支持的上传类型");
        long expires = Long.parseLong(token.group(1));
        String policy = Base64.getEncoder().encodeToString(gson.toJson(map("uid", s(account, "uid"), "key", key, "type", type,
                "expiration", now() + expires)).getBytes(UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(shk.substring(0, 16).getBytes(UTF_8), "AES"));
        byte[] order = gson.toJson(map("ossAddr", CDN + "upload", "key", key, "policy", policy, "signature", sign(policy))).getBytes(UTF_8);
        return map("expires", str(expires), "osskey", Base64.getEncoder().encodeToString(cipher.doFinal(order)));
    }

    private Reply store(Map<String, String> p, byte[] file) throws Exception {
        String key = s(p, "key"), policyText = s(p, "policy");
        Map<String, Object> policy = sign(policyText).equals(p.get("signature")) ? gson.fromJson(new String(Base64.getDecoder().decode(policyText), UTF_8), Map.class) : null;
        String error = file == null ? "no file" : policy == null ? "signature mismatch" : now() > Long.parseLong(s(policy, "expiration")) ? "policy expired"
                : !key.startsWith(s(policy, "key")) ? "key not allowed" : null;
        if (error != null) {
            log("upload refused " + key + ": " + error);
            return new Reply(403, XML, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>AccessDenied</Code><Message>" + error + "</Message></Error>").getBytes(UTF_8));
        }
        files.put(key, file);
        uploads.add(new String[]{s(policy, "uid"), key, str(now())});
        log("upload " + key + " " + file.length + " bytes uid=" + s(policy, "uid"));
        return new Reply(200, XML, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PostResponse><Location>" + CDN + key + "</Location><Bucket>race</Bucket><Key>"
                + key + "</Key><ETag>\"" + md5(file) + "\"</ETag></PostResponse>").getBytes(UTF_8));
    }

    private String uploadedBy(Map<String, Object> account, Map<String, String> p) {
        String key = s(p, "url").replace(CDN, "");
        if (!files.containsKey(key) || !key.contains("/" + s(account, "uid") + "_")) throw new Fail(801, "人脸图片无效");
        return key;
    }

    private Object faceCompare(Map<String, Object> account, Map<String, String> p) {
        long begin = System.nanoTime();
        uploadedBy(account, p);
        if (!"2".equals(s(account, "faceStatus"))) throw new Fail(802, "未录入人脸，请先完成人脸采集");
        log("face compare uid=" + s(account, "uid") + " race=" + p.get("raceId") + " stage=" + p.get("stageId") + " compareId=" + p.get("compareId"));
        return map("compareId", s(p, "compareId"), "faceOssUrl", s(p, "url"), "coastTime", str((System.nanoTime() - begin) / 1000000));
    }

    private Object faceSave(Map<String, Object> account, Map<String, String> p) {
        String status = need(p, "status");
        if ("2".equals(status)) account.put("faceUrl", CDN + uploadedBy(account, p));
        else if (!"3".equals(status)) throw new Fail(400, "参数错误");
        account.put("faceStatus", status);
        return map("faceStatus", status);
    }

    // ---- helpers

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A time the data gives in hours from the server's start (key + "Hour"), in unix seconds. */
    private long at(Map<String, Object> m, String key) {
        return started + Math.round(((Number) m.get(key + "Hour")).doubleValue() * 3600);
    }

    private String token() {
        return new BigInteger(130, random).toString(32);
    }

    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return md5(mac.doFinal(text.getBytes(UTF_8)));
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format(Locale.ROOT, "%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String line) {
        System.out.println(line);
    }

    private static String need(Map<String, String> p, String key) {
        if (s(p, key).isEmpty()) throw new Fail(400, "缺少参数 " + key);
        return p.get(key);
    }

    private static int number(String text, int fallback) {
        try {
            return (int) Double.parseDouble(text);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String str(long value) {
        return String.valueOf(value);
    }

    private static String s(Map<String, ?> m, String key) {
        Object value = m == null ? null : m.get(key);
        return value == null ? "" : value instanceof Double && (Double) value % 1 == 0 ? str(((Double) value).longValue()) : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Map<String, Object> m, String key) {
        return m == null ? null : (Map<String, Object>) m.get(key);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Map<String, Object> m, String key) {
        return m == null || m.get(key) == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) m.get(key);
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Map<String, Object> m, String key) {
        return m == null || m.get(key) == null ? new ArrayList<String>() : (List<String>) m.get(key);
    }

    private static Map<String, Object> find(Collection<Map<String, Object>> list, String key, String value) {
        for (Map<String, Object> m : list) if (s(m, key).equals(value)) return m;
        return null;
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= list.size() ? new ArrayList<T>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }
}
