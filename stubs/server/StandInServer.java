/*
 * STAND-IN for the company's QC server (the real server is not available). A plain JVM program on
 * 127.0.0.1 that answers every URL of com.example.ytqcwork.https.HttpSettings from the small data
 * set in stubs/server-data/ (see ServerData) and keeps what it receives in memory and a temp dir.
 * Its protocol is the app's: token (QC_LOGIN) → session AES key wrapped for stubs/util/NativeHandler;
 * {"data": AES(json)} bodies with the token in the Authorization header; replies
 * {code, message, data: AES(json)}.
 *
 * Run: java -cp <classes + fastjson> server.StandInServer [port=8089] [dataDir=stubs/server-data]
 * Tests: StandInServer s = StandInServer.start(0); HttpSettings.setBase(s.getBase()); ... s.stop();
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    private static final String JSON_TYPE = "application/json;charset=UTF-8";
    private static final String HEX = "0123456789abcdef";
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final HttpServer http;
    private final ExecutorService executor;
    private final ServerData data;

    private StandInServer(HttpServer http, ExecutorService executor, ServerData data) {
        this.http = http;
        this.executor = executor;
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dir = args.length > 1 ? Paths.get(args[1]) : defaultDataDir();
        final StandInServer server = start(port, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("StandInServer " + server.getBase() + " data " + dir.toAbsolutePath()
                + " received " + server.getReceivedDir());
    }

    /** The data directory: system property standin.data, else stubs/server-data under the working dir. */
    public static Path defaultDataDir() {
        return Paths.get(System.getProperty("standin.data", "stubs/server-data"));
    }

    /** Starts a server with fresh data on 127.0.0.1:port (0 = a free port). */
    public static StandInServer start(int port) throws IOException {
        return start(port, defaultDataDir());
    }

    public static StandInServer start(int port, Path dataDir) throws IOException {
        ServerData data = new ServerData(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        StandInServer server = new StandInServer(http, executor, data);
        server.route("/qc/token", "POST", server::token);
        server.route("/qc/download", "POST", server::download);
        server.route("/qc/item", "POST", server::item);
        server.route("/qc/upload", "POST", server::upload);
        server.route("/qc/photo", "POST", server::photo);
        server.route("/app/register", "POST", server::register);
        server.route("/app/download", "GET", server::apk);
        server.route("/ky/check", "GET", server::ky);
        server.route("/web/pwd_lost", null, server::pwdLost);
        server.route("/web/detect", "GET", server::detect);
        http.createContext("/files/excel/", server::excel);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/", the value for HttpSettings.setBase. */
    public String getBase() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- data for tests

    /** The release versionName sent as mob.version. */
    public synchronized void setVersionName(String versionName) {
        data.versionName = versionName;
    }

    /** The bytes apk_download serves. */
    public synchronized void setApk(byte[] apk) {
        data.apk = apk.clone();
    }

    /** The employee's daily-check (KY) answer. */
    public synchronized void setKy(String empl, int code, String error) {
        JSONObject e = data.employees.get(empl);
        e.put("ky_code", code);
        e.put("ky_error", error);
    }

    /** The employee's validity date, "yyyy-MM-dd HH:mm:ss". */
    public synchronized void setSdate(String empl, String sdate) {
        data.employees.get(empl).put("sdate", sdate);
    }

    /** The device id on record (null = none). */
    public synchronized void setDevice(String empl, String deviceId) {
        data.employees.get(empl).put("device_id", deviceId);
    }

    /** Registers as the app would: device id on record and auth = DES(password). */
    public synchronized void register(String empl, String deviceId, String password) throws Exception {
        JSONObject e = data.employees.get(empl);
        e.put("device_id", deviceId);
        e.put("auth", ServerCrypto.des(password, data.desKey()));
    }

    /** A copy of the employee's record (empl, name, sdate, ky_code, ky_error, device_id, auth...). */
    public synchronized JSONObject getEmployee(String empl) {
        JSONObject e = data.employees.get(empl);
        return e == null ? null : (JSONObject) e.clone();
    }

    /** Every received plan element of QC_UPLOAD, with "empl" added, in arrival order. */
    public synchronized List<JSONObject> getUploads() {
        return new ArrayList<>(data.uploads);
    }

    public Path getReceivedDir() {
        return data.receivedDir;
    }

    /** Where QC_PHOTO keeps a received file of this name. */
    public Path getReceivedFile(String name) {
        return data.receivedDir.resolve(name);
    }

    // ---------------------------------------------------------------- endpoints

    private interface Endpoint {
        void handle(HttpExchange ex) throws Exception;
    }

    private void route(final String path, final String method, final Endpoint endpoint) {
        http.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    if (!path.equals(ex.getRequestURI().getPath())) {
                        send(ex, 404, "text/plain;charset=UTF-8", utf8("not found"));
                    } else if (method != null && !method.equals(ex.getRequestMethod())) {
                        send(ex, 405, "text/plain;charset=UTF-8", utf8("method not allowed"));
                    } else {
                        synchronized (StandInServer.this) {
                            endpoint.handle(ex);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    send(ex, 500, "text/plain;charset=UTF-8", utf8(String.valueOf(e)));
                } finally {
                    ex.close();
                }
            }
        });
    }

    /** QC_LOGIN: a token and a wrapped session key for a registered employee on his device. */
    private void token(HttpExchange ex) throws Exception {
        JSONObject req = parseObject(readBody(ex));
        if (req == null) {
            sendJson(ex, 400, result(400, "请求格式错误"));
            return;
        }
        String empl = req.getString("empl");
        String imei = req.getString("imei");
        JSONObject e = empl == null ? null : data.employees.get(empl);
        if (e == null) {
            sendJson(ex, 200, result(1, "员工号不存在"));
        } else if (e.getString("auth") == null || e.getString("device_id") == null) {
            sendJson(ex, 200, result(2, "用户未注册"));
        } else if (!e.getString("device_id").equals(imei)) {
            sendJson(ex, 200, result(3, "设备与登记ID不符"));
        } else if (now().compareTo(e.getString("sdate")) >= 0) {
            sendJson(ex, 200, result(4, "员工资料已过期"));
        } else {
            String token = data.randomText(32, HEX);
            String key = data.randomText(16, KEY_CHARS);
            long expires = System.currentTimeMillis() + data.tokenMillis();
            data.tokens.put(token, new ServerData.Token(empl, imei, key, expires));
            JSONObject reply = result(0, "success");
            reply.put("token", token);
            reply.put("expireTime", format(new Date(expires)));
            reply.put("key", ServerCrypto.wrapKey(key, data.wrapSecret()));
            sendJson(ex, 200, reply);
        }
    }

    /** QC_DOWNLOAD: the rows of one table for the token's employee. */
    private void download(HttpExchange ex) throws Exception {
        ServerData.Token token = auth(ex);
        if (token == null) return;
        JSONObject req = envelope(ex, token);
        if (req == null) return;
        String field = req.getString("field");
        JSONArray rows = data.rowsFor(token.empl, field, base(ex));
        if (rows == null) {
            sendJson(ex, 200, result(5, "未知资料类型:" + field));
            return;
        }
        JSONObject payload = new JSONObject();
        payload.put(field, rows);
        sendData(ex, token, JSON.toJSONString(payload));
    }

    /** QC_ITEM: mfg_item rows for each requested elevator of the employee's plans. */
    private void item(HttpExchange ex) throws Exception {
        ServerData.Token token = auth(ex);
        if (token == null) return;
        JSONObject req = envelope(ex, token);
        if (req == null) return;
        JSONArray items = req.getJSONArray("items");
        if (items == null) {
            sendJson(ex, 400, result(400, "缺少items"));
            return;
        }
        JSONArray rows = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject it = items.getJSONObject(i);
            JSONObject plan = data.planOf(token.empl, it.getString("mfg"), it.getString("pre_date"), it.getString("kind"));
            if (plan == null) {
                sendJson(ex, 200, result(6, "作番" + it.getString("mfg") + "不在检查计划中"));
                return;
            }
            String qcPlan = given(it.getString("qc_plan")) ? it.getString("qc_plan") : plan.getString("kinds");
            String elType = given(it.getString("el_type")) ? it.getString("el_type") : plan.getString("el_type");
            String machineType = given(it.getString("machine_type")) ? it.getString("machine_type") : plan.getString("machine_type");
            rows.addAll(data.itemsFor(plan, qcPlan, elType, machineType));
        }
        JSONObject payload = new JSONObject();
        payload.put("mfg_item", rows);
        sendData(ex, token, JSON.toJSONString(payload));
    }

    /** QC_UPLOAD: keeps every plan element; confirms each section row with its local table name. */
    private void upload(HttpExchange ex) throws Exception {
        ServerData.Token token = auth(ex);
        if (token == null) return;
        JSONObject req = envelope(ex, token);
        if (req == null) return;
        JSONArray fields = req.getJSONArray("field");
        if (fields == null) {
            sendJson(ex, 400, result(400, "缺少field"));
            return;
        }
        JSONArray confirm = new JSONArray();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            JSONObject kept = (JSONObject) field.clone();
            kept.put("empl", token.empl);
            data.uploads.add(kept);
            for (Map.Entry<String, String> section : ServerData.SECTIONS.entrySet()) {
                JSONArray rows = field.getJSONArray(section.getKey());
                if (rows == null) continue;
                for (int r = 0; r < rows.size(); r++) {
                    String id = rows.getJSONObject(r).getString("_id");
                    if (id == null || !id.matches("-?\\d+")) continue;
                    JSONObject c = new JSONObject(new LinkedHashMap<>());
                    c.put("key", section.getValue());
                    c.put("id", Integer.parseInt(id));
                    c.put("r", 1);
                    confirm.add(c);
                }
            }
        }
        sendData(ex, token, JSON.toJSONString(confirm));
    }

    /** QC_PHOTO: multipart "empl" + "file"; the file is kept under its own name. */
    private void photo(HttpExchange ex) throws Exception {
        ServerData.Token token = auth(ex);
        if (token == null) return;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = type == null ? null : Part.parse(readBody(ex), type);
        if (parts == null || parts.get("file") == null || parts.get("file").fileName == null) {
            sendJson(ex, 400, result(400, "缺少文件"));
            return;
        }
        Part empl = parts.get("empl");
        if (empl != null && !token.empl.equals(new String(empl.body, StandardCharsets.UTF_8))) {
            sendJson(ex, 403, result(403, "员工号与令牌不符"));
            return;
        }
        String name = parts.get("file").fileName;
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (name.isEmpty() || name.equals("..") || name.equals(".")) {
            sendJson(ex, 400, result(400, "文件名无效"));
            return;
        }
        Files.write(data.receivedDir.resolve(name), parts.get("file").body);
        sendJson(ex, 200, result(0, "success"));
    }

    /** url_register, type=3 registration: PASS / FAIL1 / EXIST / FAIL. */
    private void register(HttpExchange ex) throws Exception {
        Map<String, String> form = query(new String(readBody(ex), StandardCharsets.UTF_8));
        String empl = form.get("empl");
        String imei = form.get("imei");
        JSONObject e = empl == null ? null : data.employees.get(empl);
        String reply;
        if (!"3".equals(form.get("type")) || e == null) {
            reply = "FAIL";
        } else if (imei == null || imei.isEmpty()
                || (e.getString("device_id") != null && !e.getString("device_id").equals(imei))) {
            reply = "FAIL1";
        } else if (e.getString("auth") != null) {
            reply = "EXIST";
        } else {
            e.put("auth", form.get("pwd"));
            e.put("device_id", imei);
            e.put("sim", form.get("sim"));
            e.put("imsi", form.get("imsi"));
            e.put("ver", form.get("ver"));
            reply = "PASS";
        }
        send(ex, 200, "text/plain;charset=UTF-8", utf8(reply));
    }

    /** apk_download: the release package. */
    private void apk(HttpExchange ex) throws Exception {
        send(ex, 200, "application/vnd.android.package-archive", data.apk);
    }

    /** KY: {code, error} from the employee's daily-check record. */
    private void ky(HttpExchange ex) throws Exception {
        String empl = query(ex.getRequestURI().getRawQuery()).get("empl");
        JSONObject e = empl == null ? null : data.employees.get(empl);
        JSONObject reply = new JSONObject(new LinkedHashMap<>());
        if (e == null) {
            reply.put("code", -1);
            reply.put("error", "员工号不存在");
        } else {
            reply.put("code", e.getIntValue("ky_code"));
            reply.put("error", e.getString("ky_error"));
        }
        sendJson(ex, 200, reply);
    }

    /**
     * pwd_lost: GET ?user=&imei=DES(device id) shows a reset form when the device matches the one
     * on record; POST user, imei, pwd, pwd2 sets auth = DES(pwd).
     */
    private void pwdLost(HttpExchange ex) throws Exception {
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> q = post ? query(new String(readBody(ex), StandardCharsets.UTF_8))
                : query(ex.getRequestURI().getRawQuery());
        String user = q.get("user");
        String imei = q.get("imei");
        JSONObject e = user == null ? null : data.employees.get(user);
        String body;
        if (e == null) {
            body = "<p>员工号不存在</p>";
        } else if (e.getString("auth") == null || e.getString("device_id") == null) {
            body = "<p>员工" + html(user) + "尚未注册</p>";
        } else if (imei == null || !ServerCrypto.des(e.getString("device_id"), data.desKey()).equalsIgnoreCase(imei)) {
            body = "<p>设备与登记ID不符，无法重置密码</p>";
        } else if (!post) {
            body = "<p>员工：" + html(user) + " " + html(e.getString("name")) + "</p>"
                    + "<form method=\"post\" action=\"/web/pwd_lost\">"
                    + "<input type=\"hidden\" name=\"user\" value=\"" + html(user) + "\">"
                    + "<input type=\"hidden\" name=\"imei\" value=\"" + html(imei) + "\">"
                    + "<p>新密码 <input type=\"password\" name=\"pwd\"></p>"
                    + "<p>确认密码 <input type=\"password\" name=\"pwd2\"></p>"
                    + "<p><input type=\"submit\" value=\"重置密码\"></p></form>";
        } else {
            String pwd = q.get("pwd");
            if (pwd == null || pwd.isEmpty() || !pwd.equals(q.get("pwd2"))) {
                body = "<p>两次输入的密码不一致或为空</p>";
            } else {
                e.put("auth", ServerCrypto.des(pwd, data.desKey()));
                body = "<p>员工" + html(user) + "密码已重置，请重新下载资料后登录</p>";
            }
        }
        sendHtml(ex, "密码重置", body);
    }

    /** DETECT: the employee's plans. */
    private void detect(HttpExchange ex) throws Exception {
        String empl = query(ex.getRequestURI().getRawQuery()).get("empl");
        JSONObject e = empl == null ? null : data.employees.get(empl);
        StringBuilder body = new StringBuilder();
        if (e == null) {
            body.append("<p>员工号不存在</p>");
        } else {
            body.append("<p>").append(html(empl)).append(" ").append(html(e.getString("name"))).append("</p>");
            body.append("<table border=\"1\"><tr><th>作番</th><th>预定日</th><th>类别</th><th>客户</th></tr>");
            for (JSONObject p : data.plansOf(empl)) {
                body.append("<tr><td>").append(html(p.getString("mfg_no")))
                        .append("</td><td>").append(html(p.getString("pre_check_date")))
                        .append("</td><td>").append(html(p.getString("kind")))
                        .append("</td><td>").append(html(p.getString("customer"))).append("</td></tr>");
            }
            body.append("</table>");
        }
        sendHtml(ex, "检测", body.toString());
    }

    /** The sheet files named in excel.json. */
    private void excel(HttpExchange ex) throws IOException {
        try {
            String file = ex.getRequestURI().getPath().substring("/files/excel/".length());
            byte[] bytes = "GET".equals(ex.getRequestMethod()) ? data.sheet(file) : null;
            if (bytes == null) {
                send(ex, 404, "text/plain;charset=UTF-8", utf8("not found"));
            } else {
                send(ex, 200, "application/vnd.ms-excel", bytes);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain;charset=UTF-8", utf8(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- envelope

    /** The token of the Authorization header, or null after replying 401. */
    private ServerData.Token auth(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        ServerData.Token token = header == null ? null : data.tokens.get(header);
        if (token == null || token.expires < System.currentTimeMillis()) {
            sendJson(ex, 401, result(401, "令牌无效或已过期"));
            return null;
        }
        return token;
    }

    /** The decrypted {"data": ...} body, checked for empl and timestamp, or null after replying. */
    private JSONObject envelope(HttpExchange ex, ServerData.Token token) throws IOException {
        JSONObject body = parseObject(readBody(ex));
        JSONObject req = null;
        if (body != null && body.getString("data") != null) {
            try {
                req = parseObject(utf8(ServerCrypto.aesDecrypt(body.getString("data"), token.key, data.iv())));
            } catch (Exception e) {
                req = null;
            }
        }
        if (req == null) {
            sendJson(ex, 400, result(400, "数据解密失败"));
            return null;
        }
        if (!token.empl.equals(req.getString("empl"))) {
            sendJson(ex, 403, result(403, "员工号与令牌不符"));
            return null;
        }
        if (!freshDay(req.getString("timestamp"))) {
            sendJson(ex, 200, result(7, "时间戳无效"));
            return null;
        }
        return req;
    }

    private void sendData(HttpExchange ex, ServerData.Token token, String json) throws Exception {
        JSONObject reply = result(0, "success");
        reply.put("data", ServerCrypto.aesEncrypt(json, token.key, data.iv()));
        sendJson(ex, 200, reply);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject result(int code, String message) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("code", code);
        o.put("message", message);
        return o;
    }

    private static boolean given(String s) {
        return s != null && !s.isEmpty() && !"null".equals(s);
    }

    /** A "yyyy-MM-dd" date no more than one day from today. */
    private static boolean freshDay(String timestamp) {
        try {
            return Math.abs(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(timestamp))) <= 1;
        } catch (Exception e) {
            return false;
        }
    }

    private static String now() {
        return format(new Date());
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
    }

    private static JSONObject parseObject(byte[] bytes) {
        try {
            Object o = JSON.parse(new String(bytes, StandardCharsets.UTF_8));
            return o instanceof JSONObject ? (JSONObject) o : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream is = ex.getRequestBody();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return bos.toByteArray();
    }

    private static String html(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void sendHtml(HttpExchange ex, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>"
                + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
        send(ex, 200, "text/html;charset=UTF-8", utf8(page));
    }

    private static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, JSON_TYPE, utf8(JSON.toJSONString(json)));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String fileName;
        byte[] body;

        static Map<String, Part> parse(byte[] all, String contentType) {
            int b = contentType.indexOf("boundary=");
            if (b < 0) return null;
            String boundary = contentType.substring(b + "boundary=".length()).replace("\"", "");
            int semi = boundary.indexOf(';');
            if (semi >= 0) boundary = boundary.substring(0, semi);
            byte[] delim = utf8("--" + boundary);
            Map<String, Part> parts = new HashMap<>();
            int pos = indexOf(all, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') break;
                start += 2; // CRLF after the delimiter
                int headerEnd = indexOf(all, utf8("\r\n\r\n"), start);
                int next = indexOf(all, delim, start);
                if (headerEnd < 0 || next < 0) break;
                String headers = new String(all, start, headerEnd - start, StandardCharsets.UTF_8);
                int bodyStart = headerEnd + 4;
                int bodyEnd = next - 2; // CRLF before the next delimiter
                Part part = new Part();
                part.body = java.util.Arrays.copyOfRange(all, bodyStart, Math.max(bodyStart, bodyEnd));
                String name = null;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-disposition:")) {
                        name = param(line, "name");
                        part.fileName = param(line, "filename");
                    }
                }
                if (name != null) parts.put(name, part);
                pos = next;
            }
            return parts;
        }

        private static String param(String line, String key) {
            for (String item : line.split(";")) {
                String t = item.trim();
                if (t.startsWith(key + "=")) {
                    return t.substring(key.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static int indexOf(byte[] all, byte[] what, int from) {
            outer:
            for (int i = from; i <= all.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) {
                    if (all[i + j] != what[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
