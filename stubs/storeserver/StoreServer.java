// Stand-in for the store server: answers NetService's and AppService's endpoints from a JSON data file, serves icons, screenshots and APKs.
package storeserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.appstore.appstore.utils.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The store server the app talks to. NetService's endpoints ("/logonIn", "/appSearch", ...) are POSTs of JSON
 * signed by SignUtil (headers "sign" and "timestamp") and answer {"respCode":"00",...}; AppService's legacy
 * "api/v1/..." endpoints answer {"status":"ok","data":...}. Paths are matched by their ending, so a double slash,
 * a context path or an absolute URI sent through a proxy all work. Images and APKs are made from the data.
 */
public class StoreServer {
    private static final String[] NET_ENDPOINTS = {"/logonIn", "/system/getParameter", "/getAdvertisement",
            "/getClass", "/topSearch", "/appSearch", "/batchCheckAppVersion", "/checkAppVersion",
            "/recDeviceInfo", "/recLogInfo", "/recDirectory", "/changeDeviceStatus"};

    private final HttpServer http;
    private final JSONObject data;
    private final File uploadDir;
    /** What each device reported, by serial number: login, status, deviceInfo, overrunFlag, directory, logs, checked versions. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final Map<String, Integer> searches = new ConcurrentHashMap<>();
    private final Map<String, byte[]> apks = new ConcurrentHashMap<>();
    /** A test that locks it holds every reply (they are served one at a time) until it unlocks it. */
    public final ReentrantLock hold = new ReentrantLock();

    public StoreServer(int port, File dataFile) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        uploadDir = Files.createTempDirectory("storeserver-uploads").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = new File(args.length > 1 ? args[1] : "stubs/storeserver/store.json");
        StoreServer server = new StoreServer(port, file);
        server.start();
        System.out.println("store server on http://127.0.0.1:" + server.port() + "/ with " + file);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        hold.lock();
        hold.unlock();
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            int files = path.indexOf("/files/");
            if (files >= 0) {
                serveFile(ex, path.substring(files + 7));
            } else if (path.contains("api/v1/")) {
                rest(ex, path.substring(path.indexOf("api/v1/") + 7));
            } else {
                for (String endpoint : NET_ENDPOINTS) {
                    if (path.endsWith(endpoint)) {
                        net(ex, endpoint);
                        return;
                    }
                }
                send(ex, 404, "application/json", reply("99", "Unknown endpoint " + path).toJSONString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", reply("99", String.valueOf(e)).toJSONString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- NetService: signed JSON, respCode "00" ----

    private void net(HttpExchange ex, String endpoint) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String json = new String(raw, StandardCharsets.UTF_8);
        byte[] upload = null;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            Map<String, byte[]> parts = multipart(raw, type.substring(type.indexOf("boundary=") + 9));
            json = parts.containsKey("data") ? new String(parts.get("data"), StandardCharsets.UTF_8) : "";
            upload = parts.get("file");
        }
        JSONObject req;
        try {
            req = JSON.parseObject(json);
        } catch (RuntimeException e) {
            req = null;
        }
        JSONObject rsp;
        if (req == null) {
            rsp = reply("C002", "Request is not JSON");
        } else if (!signed(req.getString("sn"), json, ex.getRequestHeaders().getFirst("sign"), ex.getRequestHeaders().getFirst("timestamp"))) {
            rsp = reply("C001", "Invalid signature");
        } else if (!data.getJSONArray("serialNumbers").contains(req.getString("sn"))) {
            rsp = reply("U001", "Unknown device " + req.getString("sn"));
        } else {
            rsp = answer(endpoint, req, upload, base(ex));
        }
        send(ex, 200, "application/json", rsp.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The app signs with SignUtil.sign(sn, timestamp, json); the same call here must give the same hex. */
    private static boolean signed(String sn, String json, String sign, String timestamp) {
        if (sn == null || sign == null || timestamp == null) {
            return false;
        }
        try {
            return SignUtil.sign(sn, Long.parseLong(timestamp), json).equalsIgnoreCase(sign);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private JSONObject answer(String endpoint, JSONObject req, byte[] upload, String base) throws IOException {
        String sn = req.getString("sn");
        JSONObject device = devices.computeIfAbsent(sn, k -> new JSONObject());
        JSONObject rsp = reply("00", "Success");
        switch (endpoint) {
            case "/logonIn":
                device.put("loginTime", System.currentTimeMillis());
                rsp.put("respMsg", "Login successful");
                break;
            case "/system/getParameter":
                JSONObject push = data.getJSONObject("push");
                for (String key : push.keySet()) {
                    rsp.put(key, push.get(key));
                }
                break;
            case "/getAdvertisement": {
                List<JSONObject> ads = new ArrayList<>();
                for (JSONObject ad : objects("ads")) {
                    JSONObject a = (JSONObject) ad.clone();
                    a.remove("color");
                    a.put("adImg", base + "/files/ad/" + ad.getString("adId") + ".png");
                    ads.add(a);
                }
                rsp.put("advertisementList", page(ads, req.getIntValue("page"), req.getIntValue("pageSize")));
                rsp.put("total", ads.size());
                break;
            }
            case "/getClass":
                rsp.put("classList", categories(base));
                break;
            case "/topSearch": {
                Map<String, Integer> counts = new ConcurrentHashMap<>(searches);
                for (Object word : data.getJSONArray("hotWords")) {
                    counts.putIfAbsent((String) word, 0);
                }
                List<String> words = new ArrayList<>(counts.keySet());
                words.sort(Comparator.comparing((String w) -> -counts.get(w)).thenComparing(w -> w));
                List<JSONObject> list = new ArrayList<>();
                for (String w : words) {
                    list.add(new JSONObject().fluentPut("keyWord", w).fluentPut("searchCount", counts.get(w)));
                }
                rsp.put("searchList", page(list, req.getIntValue("page"), req.getIntValue("pageSize")));
                break;
            }
            case "/appSearch": {
                List<JSONObject> apps = search(req.getString("searchType"), req.getString("appName"), req.getString("classId"));
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject app : page(apps, req.getIntValue("page"), req.getIntValue("pageSize"))) {
                    list.add(view(app, base));
                }
                rsp.put("appList", list);
                rsp.put("total", apps.size());
                break;
            }
            case "/batchCheckAppVersion": {
                List<JSONObject> list = new ArrayList<>();
                JSONArray installed = req.getJSONArray("appList");
                for (int i = 0; installed != null && i < installed.size(); i++) {
                    JSONObject pkg = installed.getJSONObject(i);
                    JSONObject app = app(pkg.getString("appPackage"));
                    if (app != null) {
                        list.add(view(app, base).fluentPut("isUpgrade", newer(app, pkg.getString("appVersion")) ? "1" : "0"));
                    }
                }
                rsp.put("appUpgradeList", list);
                break;
            }
            case "/checkAppVersion": {
                JSONObject app = app(req.getString("appPackage"));
                if (app == null) {
                    return reply("A009", "No such app " + req.getString("appPackage"));
                }
                device.put("appVersion:" + app.getString("appPackage"), req.getString("appVersion"));
                rsp.put("appInfo", List.of(view(app, base).fluentPut("isUpgrade", newer(app, req.getString("appVersion")) ? "1" : "0")));
                break;
            }
            case "/recDeviceInfo": {
                device.put("hardware", req.getString("hardware"));
                device.put("deviceInfo", req.getJSONObject("deviceInfo"));
                device.put("appList", req.getJSONArray("appList"));
                device.put("location", req.getJSONObject("location"));
                String flag = outside(req.getJSONObject("location")) ? "1" : "0";
                device.put("overrunFlag", flag);
                rsp.put("overrunFlag", flag);
                break;
            }
            case "/recLogInfo": {
                if (upload == null) {
                    return reply("F001", "No log file");
                }
                String md5 = req.getString("logMd5");
                if (md5 != null && !md5.equalsIgnoreCase(md5(upload))) {
                    return reply("F001", "Log file MD5 mismatch");
                }
                File dir = new File(uploadDir, sn);
                dir.mkdirs();
                File log = new File(dir, new File(String.valueOf(req.getString("logName"))).getName());
                Files.write(log.toPath(), upload);
                device.put("log:" + req.getString("transId"), log.getPath());
                break;
            }
            case "/recDirectory":
                device.put("directory:" + req.getString("transId"), req.getJSONArray("directoryList"));
                break;
            case "/changeDeviceStatus":
                device.put("status", req.getString("operation"));
                break;
            default:
                return reply("99", "Unknown endpoint " + endpoint);
        }
        return rsp;
    }

    // ---- AppService: legacy REST, {"status":"ok","data":...}, pages counted from 1 ----

    private void rest(HttpExchange ex, String path) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) - 1 : 0;
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 0;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String base = base(ex);
        Object result;
        if (path.equals("app/apps")) {
            result = views(page(search("list", null, null), page, pageSize), base);
        } else if (path.equals("app/class/classs")) {
            result = categories(base);
        } else if (path.equals("app/apps/condition")) {
            JSONObject cond = JSON.parseObject(body);
            String appClass = cond.getString("appClass");
            List<JSONObject> apps = appClass != null ? search("class", null, appClass) : search("condition", cond.getString("appName"), null);
            result = views(page(apps, page, pageSize), base);
        } else if (path.equals("ad/ads")) {
            List<JSONObject> ads = new ArrayList<>();
            for (JSONObject ad : objects("ads")) {
                JSONObject a = (JSONObject) ad.clone();
                a.remove("color");
                ads.add(a.fluentPut("adImg", base + "/files/ad/" + ad.getString("adId") + ".png"));
            }
            result = page(ads, page, pageSize);
        } else if (path.equals("app/installed/apps")) {
            List<JSONObject> apps = new ArrayList<>();
            JSONArray installed = JSON.parseArray(body);
            for (int i = 0; i < installed.size(); i++) {
                JSONObject app = app(installed.getJSONObject(i).getString("appPackage"));
                if (app != null) {
                    apps.add(app);
                }
            }
            result = views(apps, base);
        } else {
            send(ex, 404, "application/json", "{\"status\":\"error\",\"message\":\"Unknown endpoint\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/json", new JSONObject().fluentPut("status", "ok").fluentPut("data", result).toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- the store's data ----

    private List<JSONObject> objects(String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = data.getJSONArray(key);
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private JSONObject app(String appPackage) {
        for (JSONObject app : objects("apps")) {
            if (app.getString("appPackage").equals(appPackage)) {
                return app;
            }
        }
        return null;
    }

    private List<JSONObject> categories(String base) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : objects("categories")) {
            JSONObject category = (JSONObject) c.clone();
            category.remove("color");
            list.add(category.fluentPut("classLogo", base + "/files/class/" + c.getString("classCode") + ".png"));
        }
        return list;
    }

    /** searchType "new" newest first, "rank" most downloaded first, "class" by classCode (or classId), "condition" by name. */
    private List<JSONObject> search(String searchType, String appName, String classId) {
        List<JSONObject> apps = objects("apps");
        if ("new".equals(searchType)) {
            apps.sort(Comparator.comparing((JSONObject a) -> -a.getLongValue("createTime")));
        } else if ("rank".equals(searchType)) {
            apps.sort(Comparator.comparing((JSONObject a) -> -a.getLongValue("downloadTimes")));
        } else if ("class".equals(searchType)) {
            String code = classId;
            for (JSONObject c : objects("categories")) {
                if (c.getString("classId").equals(classId)) {
                    code = c.getString("classCode");
                }
            }
            String classCode = code;
            apps.removeIf(a -> !a.getString("classCode").equals(classCode));
        } else if ("condition".equals(searchType)) {
            String key = appName == null ? "" : appName.trim().toLowerCase();
            if (!key.isEmpty()) {
                searches.merge(key, 1, Integer::sum);
            }
            apps.removeIf(a -> !a.getString("appName").toLowerCase().contains(key));
        }
        return apps;
    }

    private static <T> List<T> page(List<T> list, int page, int pageSize) {
        if (pageSize <= 0) {
            return list;
        }
        int from = Math.max(0, page) * pageSize;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + pageSize));
    }

    private static boolean newer(JSONObject app, String installedVersion) {
        long installed;
        try {
            installed = Long.parseLong(installedVersion);
        } catch (NumberFormatException e) {
            installed = 0;
        }
        return app.getLongValue("versionCode") > installed;
    }

    /** The app as the client's AppInfo/InstalledAppInfo reads it, with URLs on this server. */
    private JSONObject view(JSONObject app, String base) {
        String pkg = app.getString("appPackage");
        String apk = apkName(app);
        String category = "";
        for (JSONObject c : objects("categories")) {
            if (c.getString("classCode").equals(app.getString("classCode"))) {
                category = c.getString("className");
            }
        }
        List<String> shots = new ArrayList<>();
        for (int i = 0; i < app.getIntValue("screenshots"); i++) {
            shots.add(base + "/files/shot/" + pkg + "-" + i + ".png");
        }
        JSONObject strategy = new JSONObject().fluentPut("upgradeType", app.getString("upgradeType"))
                .fluentPut("downDate", app.getString("downDate"));
        return new JSONObject(true)
                .fluentPut("appPackage", pkg).fluentPut("appName", app.getString("appName"))
                .fluentPut("appDesc", app.getString("appDesc")).fluentPut("appManufacturers", app.getString("appManufacturers"))
                .fluentPut("appClass", category).fluentPut("appType", category).fluentPut("classCode", app.getString("classCode"))
                .fluentPut("versionCode", app.getLongValue("versionCode")).fluentPut("versionNumber", app.getString("versionNumber"))
                .fluentPut("newVersion", app.getString("versionNumber"))
                .fluentPut("downloadTimes", app.getLongValue("downloadTimes")).fluentPut("counts", app.getIntValue("downloadTimes"))
                .fluentPut("createTime", app.getLongValue("createTime"))
                .fluentPut("appLogo", base + "/files/icon/" + pkg + ".png").fluentPut("appImg", String.join(",", shots))
                .fluentPut("appPackageName", apk).fluentPut("appFilePath", base + "/files/apk/" + apk)
                .fluentPut("downloadUrl", base + "/files/apk/" + apk).fluentPut("appSize", (long) apk(app).length)
                .fluentPut("strategy", app.containsKey("upgradeType") ? strategy : null);
    }

    private List<JSONObject> views(List<JSONObject> apps, String base) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject app : apps) {
            list.add(view(app, base));
        }
        return list;
    }

    /** Whether the reported location lies outside the data's fence (none: never). */
    private boolean outside(JSONObject location) {
        JSONObject fence = data.getJSONObject("fence");
        if (fence == null || location == null || location.getString("latitude") == null || location.getString("longitude") == null) {
            return false;
        }
        double lat1 = Math.toRadians(fence.getDoubleValue("latitude"));
        double lat2 = Math.toRadians(location.getDoubleValue("latitude"));
        double dLon = Math.toRadians(location.getDoubleValue("longitude") - fence.getDoubleValue("longitude"));
        double km = 6371 * Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon)));
        return km > fence.getDoubleValue("radiusKm");
    }

    // ---- files: icons, screenshots, ad and category images (solid PNGs), APKs; Range for resumed downloads ----

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] body = null;
        String type = "image/png";
        String[] parts = name.split("/", 2);
        String id = parts.length < 2 ? "" : parts[1].replaceFirst("\\.[a-z]+$", "");
        if (parts[0].equals("icon") && app(id) != null) {
            body = png(48, 48, app(id).getString("color"));
        } else if (parts[0].equals("shot") && id.contains("-")) {
            JSONObject app = app(id.substring(0, id.lastIndexOf('-')));
            int i = Integer.parseInt(id.substring(id.lastIndexOf('-') + 1));
            if (app != null && i >= 0 && i < app.getIntValue("screenshots")) {
                body = png(90, 160, i % 2 == 0 ? app.getString("color") : "#DDDDDD");
            }
        } else if (parts[0].equals("ad") || parts[0].equals("class")) {
            for (JSONObject o : objects(parts[0].equals("ad") ? "ads" : "categories")) {
                if (id.equals(o.getString(parts[0].equals("ad") ? "adId" : "classCode"))) {
                    body = parts[0].equals("ad") ? png(320, 120, o.getString("color")) : png(48, 48, o.getString("color"));
                }
            }
        } else if (parts[0].equals("apk")) {
            type = "application/vnd.android.package-archive";
            for (JSONObject app : objects("apps")) {
                if (apkName(app).equals(parts[1])) {
                    body = apk(app);
                    if (range(ex.getRequestHeaders().getFirst("Range"), body.length)[0] == 0) {
                        app.put("downloadTimes", app.getLongValue("downloadTimes") + 1);
                    }
                }
            }
        }
        if (body == null) {
            send(ex, 404, "text/plain", ("No file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || data.getBooleanValue("ignoreRange")) {
            send(ex, 200, type, body);
            return;
        }
        long[] r = range(range, body.length);
        if (r[0] >= body.length || r[1] < r[0]) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + r[0] + "-" + r[1] + "/" + body.length);
        byte[] slice = new byte[(int) (r[1] - r[0] + 1)];
        System.arraycopy(body, (int) r[0], slice, 0, slice.length);
        send(ex, 206, type, slice);
    }

    /** "bytes=a-b", "bytes=a-" or "bytes=-n" as {first, last}; none or unreadable: the whole file. */
    private static long[] range(String header, long length) {
        if (header == null || !header.startsWith("bytes=") || header.contains(",")) {
            return new long[]{0, length - 1};
        }
        String[] ab = header.substring(6).trim().split("-", -1);
        try {
            if (ab[0].isEmpty()) {
                return new long[]{Math.max(0, length - Long.parseLong(ab[1])), length - 1};
            }
            long last = ab[1].isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(ab[1]));
            return new long[]{Long.parseLong(ab[0]), last};
        } catch (NumberFormatException e) {
            return new long[]{0, length - 1};
        }
    }

    private static String apkName(JSONObject app) {
        return app.getString("appPackage") + "-" + app.getLongValue("versionCode") + ".apk";
    }

    /** A small zip standing for the APK: a manifest naming the package and version, and a filler asset. */
    private byte[] apk(JSONObject app) {
        return apks.computeIfAbsent(apkName(app), n -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                // Unlike a real APK, whose AndroidManifest.xml is compiled to Android's binary XML
                // and which carries a signature, this zip holds a plain-text manifest and no
                // signature, so Android's package installer would not accept it as an app.
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(("<manifest package=\"" + app.getString("appPackage") + "\" android:versionCode=\""
                        + app.getLongValue("versionCode") + "\" android:versionName=\"" + app.getString("versionNumber")
                        + "\"/>\n").getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("assets/filler.bin"));
                byte[] filler = new byte[app.getIntValue("fillerKb") * 1024];
                new java.util.Random(n.hashCode()).nextBytes(filler);
                zip.write(filler);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        });
    }

    /** A solid-colour RGB PNG of the given size; colour "#RRGGBB". */
    static byte[] png(int width, int height, String color) {
        int rgb = Integer.parseInt(color == null ? "888888" : color.replace("#", ""), 16);
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, p = 0; y < height; y++) {
            raw[p++] = 0;
            for (int x = 0; x < width; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        int32(out, body.length);
        out.write(t, 0, 4);
        out.write(body, 0, body.length);
        int32(out, crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, long v) {
        out.write((int) (v >> 24));
        out.write((int) (v >> 16));
        out.write((int) (v >> 8));
        out.write((int) v);
    }

    // ---- HTTP helpers ----

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + port());
    }

    private static JSONObject reply(String code, String msg) {
        return new JSONObject(true).fluentPut("respCode", code).fluentPut("respMsg", msg);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new ConcurrentHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    map.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8), java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /** The parts of a multipart/form-data body by their names. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new ConcurrentHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) {
                continue;
            }
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
