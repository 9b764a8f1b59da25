/*
 * Stand-in for the CRM back end, which can't be had here: a small HTTP(S) server that keeps its own
 * state (loaded from seed.json beside this file) and computes every answer from the request and
 * that state. The app's URLs stay as written; stubs/hosts maps their hosts to 127.0.0.1
 * (-Djdk.net.hosts.file=stubs/hosts) and the build's self-signed key store is the trust store
 * (-Djavax.net.ssl.trustStore=target/stub-keystore.p12).
 *
 * Endpoints live in a route table (METHOD + path pattern with {vars}); each API class adds its
 * routes in register(). Paths under /crm-web/ need the session cookie unless marked open.
 * Hosts are not told apart: the app's hosts share one path space.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CrmServer {

    /** Password of the key store made by keytool in pom.xml. */
    static final String KEYSTORE_PASSWORD = "stubpass";
    static final String SESSION_COOKIE = "SESSION";

    private static final List<Route> ROUTES = new ArrayList<>();
    private static final List<HttpServer> SERVERS = new ArrayList<>();
    private static ExecutorService executor;
    private static volatile State state;
    static boolean log = Boolean.getBoolean("stub.log");

    static {
        LoginApi.register();
        StaticFiles.register();
        WorkApi.register();
        WebApi.register();
        AccountApi.register();
        ScheduleApi.register();
        MapApi.register();
        FileApi.register();
        MsgApi.register();
    }

    private CrmServer() {
    }

    // ------------------------------------------------------------------ start / stop

    /** Starts on 127.0.0.1, port 443 (TLS) and the http ports 80 and 9712, with the seed state. */
    public static synchronized void start() throws Exception {
        if (!SERVERS.isEmpty()) {
            return;
        }
        state = new State(seedFile());
        executor = Executors.newFixedThreadPool(4);
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            SERVERS.add(https);
            SERVERS.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
            SERVERS.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 9712), 0));
        } catch (IOException e) {
            stop();
            throw new IOException("stub server: can't bind its ports (in use, or ports below 1024 need root): " + e, e);
        }
        for (HttpServer s : SERVERS) {
            s.createContext("/", CrmServer::handle);
            s.setExecutor(executor);
            s.start();
        }
    }

    public static synchronized void stop() {
        for (HttpServer s : SERVERS) {
            s.stop(0);
        }
        SERVERS.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Throws away all changes: the state is read again from the seed file. */
    public static synchronized void reset() throws IOException {
        state = new State(seedFile());
    }

    /** The live state, for tests that look at what the app changed. */
    public static State state() {
        return state;
    }

    public static void main(String[] args) throws Exception {
        log = true;
        start();
        System.out.println("stub CRM server on 127.0.0.1: https 443, http 80 and 9712; seed " + seedFile());
    }

    static File dir() {
        return new File(System.getProperty("stub.dir", "stubs/stubserver"));
    }

    private static File seedFile() {
        return new File(dir(), "seed.json");
    }

    /** The key store: -Dstub.keystore, else the trust store the JVM was given, else target/'s. */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore",
                System.getProperty("javax.net.ssl.trustStore", "target/stub-keystore.p12"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ------------------------------------------------------------------ routes

    interface Handler {
        Reply handle(Req req) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> vars = new ArrayList<>();
        final boolean open;
        final Handler handler;

        Route(String method, String path, boolean open, Handler handler) {
            this.method = method;
            this.open = open;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            StringBuilder re = new StringBuilder();
            int last = 0;
            while (m.find()) {
                re.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
                vars.add(m.group(1));
                last = m.end();
            }
            re.append(Pattern.quote(path.substring(last)));
            pattern = Pattern.compile(re.toString());
        }
    }

    /** Adds a route; under /crm-web/ it needs a session. */
    static void route(String method, String path, Handler handler) {
        ROUTES.add(new Route(method, path, false, handler));
    }

    /** Adds a route that needs no session (log-in, downloads, pages). */
    static void open(String method, String path, Handler handler) {
        ROUTES.add(new Route(method, path, true, handler));
    }

    // ------------------------------------------------------------------ request / reply

    /** One request: method, path, query and form params, body, cookies, path vars, session user. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final String body;
        /** The body's bytes as sent (uploads). */
        final byte[] raw;
        final Map<String, String> vars = new HashMap<>();
        final HttpExchange exchange;
        final State state;
        /** The session's user record (crm-web routes needing a session), else null. */
        JSONObject user;

        Req(HttpExchange ex, State state) throws IOException {
            exchange = ex;
            this.state = state;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getRawPath();
            query = parseForm(ex.getRequestURI().getRawQuery());
            raw = ex.getRequestBody().readAllBytes();
            body = new String(raw, StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            form = type.startsWith("application/x-www-form-urlencoded") ? parseForm(body) : new HashMap<>();
        }

        /** A form param, else a query param, else "". */
        String param(String name) {
            String v = form.get(name);
            if (v == null) {
                v = query.get(name);
            }
            return v == null ? "" : v;
        }

        String var(String name) {
            return vars.get(name);
        }

        /** The multipart part "file": [its name, its bytes as sent], or null when there is none. */
        Object[] filePart() {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(header("Content-Type"));
            // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged
            String all = new String(raw, StandardCharsets.ISO_8859_1);
            for (String part : b.find() ? all.split("--" + Pattern.quote(b.group(1))) : new String[0]) {
                int split = part.indexOf("\r\n\r\n");
                String head = split < 0 ? "" : new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (name.find() && head.contains("name=\"file\"")) {
                    return new Object[]{name.group(1),
                            part.substring(split + 4).replaceFirst("\r\n$", "").getBytes(StandardCharsets.ISO_8859_1)};
                }
            }
            return null;
        }

        /** The body as a JSON object ({} when empty or not an object). */
        JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        String header(String name) {
            String v = exchange.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        String cookie(String name) {
            List<String> headers = exchange.getRequestHeaders().get("Cookie");
            if (headers != null) {
                for (String h : headers) {
                    for (String part : h.split(";")) {
                        String[] kv = part.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals(name)) {
                            return kv[1];
                        }
                    }
                }
            }
            return null;
        }
    }

    static final class Reply {
        int status = 200;
        String type = "application/json;charset=utf-8";
        byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static Reply json(JSONObject o) {
        Reply r = new Reply();
        r.bytes = o.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** The crm-web success form: {"code":"200","msg":"success","data":data}. */
    static Reply data(Object data) throws Exception {
        return json(new JSONObject().put("code", "200").put("msg", "success").put("data", data));
    }

    /** The crm-web success form with data in the app's isEncoded form (3DES + Base64). */
    static Reply encodedData(Object data) throws Exception {
        return json(new JSONObject().put("code", "200").put("msg", "success").put("isEncoded", "1")
                .put("data", encode(ascii(data.toString()))));
    }

    /** A crm-web failure: code and msg (which the app shows). */
    static Reply fail(String code, String msg) throws Exception {
        return json(new JSONObject().put("code", code).put("msg", msg));
    }

    static Reply bytes(String type, byte[] bytes) {
        Reply r = new Reply();
        r.type = type;
        r.bytes = bytes;
        return r;
    }

    static Reply notFound(String what) throws Exception {
        Reply r = fail("404", "not found: " + what);
        r.status = 404;
        return r;
    }

    /** Session cookie header for a token; a remembered one lasts 30 days. */
    static String sessionCookie(String token, boolean remember) {
        return SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly" + (remember ? "; Max-Age=2592000" : "");
    }

    // ------------------------------------------------------------------ dispatch

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String line = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            State st = state;
            Req req = new Req(ex, st);
            synchronized (st) {
                reply = dispatch(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply();
            reply.status = 500;
            reply.bytes = ("{\"code\":\"500\",\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (log) {
            System.out.println("stub: " + line + " -> " + reply.status);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private static Reply dispatch(Req req) throws Exception {
        boolean pathKnown = false;
        for (Route route : ROUTES) {
            Matcher m = route.pattern.matcher(req.path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(req.method)) {
                continue;
            }
            for (int i = 0; i < route.vars.size(); i++) {
                req.vars.put(route.vars.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
            }
            if (!route.open && req.path.startsWith("/crm-web/")) {
                req.user = req.state.sessionUser(req.cookie(SESSION_COOKIE));
                if (req.user == null) {
                    return fail("401", "未登录或登录已过期，请重新登录");
                }
            }
            return route.handler.handle(req);
        }
        if (!pathKnown) {
            return notFound(req.method + " " + req.path);
        }
        Reply r = fail("405", "method not allowed: " + req.method + " " + req.path);
        r.status = 405;
        return r;
    }

    // ------------------------------------------------------------------ helpers

    static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    /** JSON text with non-ASCII written as \\uXXXX, so it reads the same in any default charset. */
    static String ascii(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 128) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /** The server side of com.selvono.utils.Base64Of3Des: 3DES with the app's key, then Base64. */
    static String encode(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance(com.selvono.utils.Base64Of3Des.ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(
                new DESedeKeySpec(com.selvono.utils.Base64Of3Des.KEY.getBytes(StandardCharsets.UTF_8))));
        return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** Each object of a JSON array (null-safe). */
    static List<JSONObject> each(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) {
                    list.add(o);
                }
            }
        }
        return list;
    }

    /** Each element of a JSON array as text (null-safe). */
    static List<String> texts(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optString(i));
        }
        return list;
    }
}
