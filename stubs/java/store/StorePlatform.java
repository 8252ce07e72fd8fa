// Stand-in for the store platform (https://store.example) used by tests and the start command:
// an HTTPS server on 127.0.0.1:443 whose answers are computed from in-memory state seeded from
// stubs/java/store/seed.json. This file holds the server, the routing and a tiny client.
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StorePlatform {
    public static final String ORIGIN = "https://store.example";
    public static final String EMAIL = "owner@store.example";
    public static final String PASSWORD = "matjri-demo";
    /** Store 1: the account is OWNER. Store 2: the account is STAFF (no calculator, no shipment scan). */
    public static final String OWNER_STORE = "1";
    public static final String STAFF_STORE = "2";
    /** 402 error text when a store's plan lacks the phone app. */
    public static final String PLAN_MESSAGE = "ترقية الاشتراك مطلوبة";
    /** 403 error text of a refused pairing code (unknown or used). */
    public static final String PAIR_REFUSED = "أعد ربط الهاتف من لوحة التحكم.";
    /** 403 error text of a refused login ticket (unknown, used, expired or a wrong verifier). */
    public static final String LOGIN_EXPIRED = "انتهت محاولة الدخول. حاول مجددًا.";
    /** 403 error text of an unknown or revoked session token. */
    public static final String SESSION_ENDED = "الهاتف لم يعد مخوّلًا لهذا المتجر.";
    /** 409 error text of a save whose revision is not the order's current one. */
    public static final String REVISION_CHANGED = "تم تعديل الطلب من مكان آخر. المسودة السابقة محفوظة، ولن تُطبّق على النسخة الجديدة.";

    static final Path SEED = Paths.get("stubs/java/store/seed.json");
    static final Path KEYS = Paths.get("target/stub/store.p12");
    static final Path APK = Paths.get("target/stub/matjri-phone-1.8.0.apk");

    private final HttpsServer server;
    private final ExecutorService threads;
    final State state;
    private final DeviceApi device;
    private final WorkApi work;
    private final ShipmentApi shipments;
    private final StubApi stub;

    private StorePlatform(State state) throws Exception {
        this.state = state;
        device = new DeviceApi(state);
        work = new WorkApi(state);
        shipments = new ShipmentApi(state);
        stub = new StubApi(state);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        threads = Executors.newFixedThreadPool(4, task -> { Thread thread = new Thread(task, "store-platform"); thread.setDaemon(true); return thread; });
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Loads the seed and serves https://store.example on 127.0.0.1:443; throws when the port is taken. */
    public static StorePlatform start() {
        try {
            return new StorePlatform(State.load(SEED));
        } catch (java.net.BindException taken) {
            throw new IllegalStateException("127.0.0.1:443 is already in use", taken);
        } catch (Exception error) {
            throw new IllegalStateException("store platform stand-in failed to start", error);
        }
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** Keeps the stand-in running until the process ends. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("store platform stand-in on " + ORIGIN + " (127.0.0.1:443)");
        Thread.currentThread().join();
    }

    private static SSLContext tls() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEYS.toFile())) { keys.load(input, password); }
        // The JVM's first TLS provider: SunJSSE in a plain JVM, Conscrypt once Robolectric has
        // installed it (SunJSSE's engine then fails on Conscrypt's EC parameters).
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    /** One answer: status, content type, body and an optional Location header. */
    static final class Reply {
        final int status; final String type; final byte[] body; final String location;
        Reply(int status, String type, byte[] body, String location) { this.status = status; this.type = type; this.body = body; this.location = location; }
        static Reply json(int status, JSONObject value) { return new Reply(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8), null); }
        static Reply html(int status, String page) { return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null); }
    }

    /** A refused request: the status and the {"error"} text. */
    static final class Failure extends RuntimeException {
        final int status;
        Failure(int status, String code) { super(code); this.status = status; }
    }

    private void handle(HttpExchange exchange) {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (state) { reply = route(exchange, body); }
        } catch (Failure refused) {
            reply = error(refused.status, refused.getMessage());
        } catch (Exception broken) {
            broken.printStackTrace();
            reply = error(500, "INTERNAL");
        }
        try (OutputStream output = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            output.write(reply.body);
        } catch (Exception ignored) {
        } finally { exchange.close(); }
    }

    private static Reply error(int status, String code) {
        try { return Reply.json(status, new JSONObject().put("error", code)); } catch (Exception never) { throw new IllegalStateException(never); }
    }

    private Reply route(HttpExchange exchange, byte[] body) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String token = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7).trim() : null;
        if ("GET".equals(method)) {
            if (path.equals("/api/phone/version")) return Reply.json(200, device.version());
            if (path.startsWith("/downloads/")) return device.download(path);
            if (path.startsWith("/media/")) return Media.image(state, path);
            if (path.equals("/phone/connect")) return LoginPage.form(exchange.getRequestURI().getRawQuery());
            if (path.equals("/stub/state")) return Reply.json(200, state.dump());
            throw new Failure(404, "NOT_FOUND");
        }
        if (!"POST".equals(method)) throw new Failure(405, "INVALID_REQUEST");
        if (path.equals("/phone/connect")) return LoginPage.submit(state, new String(body, StandardCharsets.UTF_8));
        JSONObject request = parse(body);
        if (path.startsWith("/stub/")) return Reply.json(200, stub.handle(path.substring(6), request));
        switch (path) {
            case "/api/phone/telemetry": return Reply.json(200, device.telemetry(token, request));
            case "/api/phone/device": return Reply.json(200, device.handle(token, request));
            case "/api/phone/work": return Reply.json(200, work.handle(state.session(token, true), request));
            case "/api/phone/workspaces": return Reply.json(200, device.workspaces(state.session(token, false), request));
            case "/api/phone/shipment-scan": return Reply.json(200, shipments.handle(state.session(token, true), request));
            default: throw new Failure(404, "NOT_FOUND");
        }
    }

    private static JSONObject parse(byte[] body) {
        try { return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)); }
        catch (Exception broken) { throw new Failure(400, "INVALID_REQUEST"); }
    }

    // ---- client for tests ----

    /** A non-200 answer seen by call(): the status and the parsed {"error"} body. */
    public static final class CallFailure extends RuntimeException {
        public final int status;
        public final String error;
        CallFailure(int status, String error) { super(status + " " + error); this.status = status; this.error = error; }
    }

    /** POSTs body (GETs when null) to https://store.example + path and returns the JSON answer. */
    public static JSONObject call(String path, JSONObject body) { return call(path, body, null); }

    /** Same as call(path, body), with Authorization: Bearer token when token is not null. */
    public static JSONObject call(String path, JSONObject body, String token) {
        HttpURLConnection raw = null;
        try {
            raw = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
            raw.setInstanceFollowRedirects(false);
            raw.setConnectTimeout(5000); raw.setReadTimeout(10000);
            if (token != null) raw.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                raw.setRequestMethod("POST");
                raw.setRequestProperty("Content-Type", "application/json");
                raw.setDoOutput(true);
                try (OutputStream output = raw.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = raw.getResponseCode();
            InputStream input = status >= 400 ? raw.getErrorStream() : raw.getInputStream();
            String text = input == null ? "{}" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer = new JSONObject(text);
            if (status != 200) throw new CallFailure(status, answer.optString("error"));
            return answer;
        } catch (CallFailure failure) {
            throw failure;
        } catch (Exception broken) {
            throw new IllegalStateException(path + ": " + broken, broken);
        } finally { if (raw != null) raw.disconnect(); }
    }

    /**
     * Signs in on the /phone/connect page as the browser would (seed account) and returns the
     * 64-hex ticket of the matjri-phone://login?token=... redirect.
     */
    public static String signIn(String challenge) { return signIn(EMAIL, PASSWORD, challenge); }

    public static String signIn(String email, String password, String challenge) {
        HttpURLConnection raw = null;
        try {
            raw = (HttpURLConnection) new URL(ORIGIN + "/phone/connect").openConnection();
            raw.setInstanceFollowRedirects(false);
            raw.setRequestMethod("POST");
            raw.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            raw.setDoOutput(true);
            String form = "email=" + encode(email) + "&password=" + encode(password) + "&challenge=" + encode(challenge);
            try (OutputStream output = raw.getOutputStream()) { output.write(form.getBytes(StandardCharsets.UTF_8)); }
            String location = raw.getHeaderField("Location");
            if (raw.getResponseCode() != 302 || location == null) throw new CallFailure(raw.getResponseCode(), "LOGIN_REFUSED");
            return location.substring(location.indexOf("token=") + 6);
        } catch (CallFailure failure) {
            throw failure;
        } catch (Exception broken) {
            throw new IllegalStateException("sign-in: " + broken, broken);
        } finally { if (raw != null) raw.disconnect(); }
    }

    private static String encode(String value) { return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8); }
}
