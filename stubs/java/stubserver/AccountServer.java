// STAND-IN: the account server of the app (the sign-in service network.ApiClient asks). Plain
// HTTP on this machine, JDK only (com.sun.net.httpserver). Data: stubs/server/accounts.json
// (system property parsvpn.accounts overrides the path); profile files: stubs/server/profiles/.
//
// API:
//   POST /api/account   body JSON {"username","password","device_id","app_version"} (a form
//                       body with the same fields is accepted too). Answer 200 JSON:
//                       {"User":{"Status","OldStatus","ExpiryDate","ExpiryDatePersian","ExpireSec"},
//                        "Settings":{v2_* links, v2_reload_time, global_message, v2_renew_url,
//                                    v2_update_url, v2_update_hash},
//                        "ServiceNames":{id:label}, "Services":{id:[{ServerName,Flag,Address|ProfileUrl,
//                                    FingerPrint,cdn}]}}
//                       Status: the user's status from the data file (OK, FirstUse, Expired,
//                       Locked); "Wrong" for an unknown user or a wrong password; "app_locked"
//                       when appLocked (or the data flag "app_locked") is set; "update" when
//                       updateRequired (or the data flag "update") is set. ProfileUrl values are
//                       made absolute from the request's Host header.
//   GET  /profiles/<n>  the file stubs/server/profiles/<n>.
//   GET  /update.apk    a small stand-in update file; its SHA-256 is v2_update_hash.
//   POST /crash         a crash report (JSON); kept in crashReports.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AccountServer {
    public static final int DEFAULT_PORT = 8080;

    /** Test switches; when null the data file's "app_locked" / "update" flags decide. */
    public static volatile Boolean appLocked;
    public static volatile Boolean updateRequired;

    /** Crash reports received on /crash (the raw JSON bodies), and account requests received. */
    public static final List<String> crashReports = Collections.synchronizedList(new ArrayList<String>());
    public static final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static final byte[] UPDATE_FILE = "PARSVPN STAND-IN UPDATE PACKAGE\n".getBytes(StandardCharsets.UTF_8);

    private static HttpServer server;

    private AccountServer() {
    }

    public static synchronized int start(int port) {
        if (server != null) {
            return server.getAddress().getPort();
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("AccountServer cannot listen on " + port, e);
        }
        server.createContext("/", AccountServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("AccountServer on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    public static File dataFile() {
        return new File(System.getProperty("parsvpn.accounts", "stubs/server/accounts.json"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (path.equals("/api/account") && method.equals("POST")) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                send(exchange, 200, "application/json; charset=utf-8",
                        Json.write(answer(parseRequest(body), host)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/crash") && method.equals("POST")) {
                crashReports.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                send(exchange, 200, "application/json", "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/profiles/") && method.equals("GET")) {
                String name = path.substring("/profiles/".length());
                File file = new File(new File(dataFile().getParentFile(), "profiles"), name);
                if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            } else if (path.equals("/update.apk") && method.equals("GET")) {
                send(exchange, 200, "application/vnd.android.package-archive", UPDATE_FILE);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The fields of a JSON or form body. */
    static Map<String, String> parseRequest(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        String trimmed = body.trim();
        if (trimmed.startsWith("{")) {
            Object parsed = Json.parse(trimmed);
            if (parsed instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) parsed).entrySet()) {
                    fields.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
        } else {
            for (String pair : trimmed.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        requests.add(fields);
        return fields;
    }

    /** The answer for the credentials in request, from the data file. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> answer(Map<String, String> request, String host) throws IOException {
        Map<String, Object> data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
        String base = "http://" + (host == null ? "127.0.0.1" : host);
        String username = request.getOrDefault("username", "");
        String password = request.getOrDefault("password", "");

        Map<String, Object> account = null;
        for (Object o : (List<Object>) data.get("users")) {
            Map<String, Object> u = (Map<String, Object>) o;
            if (username.equals(u.get("username"))) {
                account = u;
            }
        }
        boolean known = account != null && password.equals(account.get("password"));

        Map<String, Object> settings = new LinkedHashMap<>((Map<String, Object>) data.get("Settings"));
        settings.put("v2_update_url", base + "/update.apk");
        settings.put("v2_update_hash", sha256(UPDATE_FILE));

        Map<String, Object> user = new LinkedHashMap<>();
        String status = known ? String.valueOf(account.get("Status")) : "Wrong";
        user.put("OldStatus", status);
        boolean locked = appLocked != null ? appLocked : Boolean.TRUE.equals(data.get("app_locked"));
        boolean update = updateRequired != null ? updateRequired : Boolean.TRUE.equals(data.get("update"));
        if (locked) {
            status = "app_locked";
        } else if (update) {
            status = "update";
        }
        user.put("Status", status);

        Map<String, Object> services = new LinkedHashMap<>();
        Map<String, Object> names = new LinkedHashMap<>();
        if (known) {
            String expiry = String.valueOf(account.getOrDefault("ExpiryDate", ""));
            user.put("ExpiryDate", expiry);
            user.put("ExpiryDatePersian", account.getOrDefault("ExpiryDatePersian", ""));
            long expireSec = 0;
            try {
                expireSec = LocalDate.parse(expiry).atStartOfDay().toEpochSecond(ZoneOffset.UTC) - System.currentTimeMillis() / 1000L;
            } catch (RuntimeException ignored) {
            }
            user.put("ExpireSec", (int) Math.max(-1, Math.min(Integer.MAX_VALUE, expireSec)));
            Map<String, Object> allServices = (Map<String, Object>) data.get("Services");
            Map<String, Object> allNames = (Map<String, Object>) data.get("ServiceNames");
            for (Object id : (List<Object>) account.get("services")) {
                List<Object> servers = new ArrayList<>();
                for (Object s : (List<Object>) allServices.getOrDefault(String.valueOf(id), new ArrayList<>())) {
                    Map<String, Object> server = new LinkedHashMap<>((Map<String, Object>) s);
                    Object profile = server.get("ProfileUrl");
                    if (profile != null && String.valueOf(profile).startsWith("/")) {
                        server.put("ProfileUrl", base + profile);
                    }
                    servers.add(server);
                }
                services.put(String.valueOf(id), servers);
                names.put(String.valueOf(id), allNames.getOrDefault(String.valueOf(id), id));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("User", user);
        result.put("Settings", settings);
        result.put("ServiceNames", names);
        result.put("Services", services);
        return result;
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Minimal JSON reader/writer (objects as LinkedHashMap, arrays as ArrayList). */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) {
                throw new IllegalArgumentException("trailing data at " + p.i);
            }
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw new IllegalArgumentException("bad JSON at " + start);
            }
            if (num.contains(".") || num.contains("e") || num.contains("E")) {
                return Double.parseDouble(num);
            }
            return Long.parseLong(num);
        }

        private void expect(char c) {
            if (s.charAt(i) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    quote(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(o, sb);
                }
                sb.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                quote(String.valueOf(v), sb);
            }
        }

        private static void quote(String str, StringBuilder sb) {
            sb.append('"');
            for (char c : str.toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }
}
