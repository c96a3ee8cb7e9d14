// Stand-in for the publisher's platform server, which cannot be had: a small JDK HTTP server on
// loopback answering the kiosk app's requests from the catalog folder (see Catalog.java); it prints
// each record (receipts, reports, analytics...) as a JSON line. Run: java -cp <test-classes>:<zip4j>
// backend.Backend [port, 8765] [catalog, stubs/backend/catalog]; users: <catalog>/../users.txt.
// Properties: backend.tlsPort with backend.keystore (PKCS12) and backend.storepass to serve HTTPS
// too (the report-a-problem host).
package backend;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend implements HttpHandler {
    private static final List<String> TYPES = List.of("phone", "tablet");
    private static final String CLOSE = "<p><a href='tp-close://self'>Close</a></p>";
    private final Catalog catalog;
    /** "uuid id" for each receipt that "subscribe" recorded. */
    private final Set<String> receipts = ConcurrentHashMap.newKeySet();
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });

    public Backend(File dir) {
        catalog = new Catalog(dir, new File(dir.getAbsoluteFile().getParentFile(), "users.txt"));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8765");
        File dir = new File(args.length > 1 ? args[1] : "stubs/backend/catalog");
        new Backend(dir).start(port);
        System.out.println("[backend] http://127.0.0.1:" + port + "/ catalog " + dir.getAbsolutePath());
    }

    public Backend start(int port) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        servers.add(HttpServer.create(new InetSocketAddress(lo, port), 0));
        String tls = System.getProperty("backend.tlsPort");
        if (tls != null) {
            char[] pass = System.getProperty("backend.storepass", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, Integer.parseInt(tls)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            servers.add(https);
        }
        for (HttpServer s : servers) {
            s.createContext("/", this);
            s.setExecutor(pool);
            s.start();
        }
        return this;
    }

    public void stop() {
        for (HttpServer s : servers) s.stop(0);
        pool.shutdownNow();
    }

    /** Dispatches on the last path segment, so the endpoints also answer under a base path. */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.split("/");
            String name = seg.length == 0 ? "" : seg[seg.length - 1];
            Map<String, String> p = params(ex);
            Map<String, Object> store = catalog.store();
            boolean validKey = Catalog.str(store, "app_key").equals(p.get("app_key"));
            String uuid = p.getOrDefault("uuid", "").replace("-", "");
            if (seg.length > 1 && seg[seg.length - 2].equals("pages")) {
                File f = new File(new File(catalog.dir, "pages"), name);
                if (name.startsWith(".") || !f.isFile()) html(ex, 404, "Not found", "");
                else file(ex, "text/html; charset=utf-8", f);
                return;
            }
            switch (name) {
                case "content": content(ex, p, store, validKey, uuid); break;
                case "cover": cover(ex, p, validKey); break;
                case "purchase": purchase(ex, p, store, validKey, uuid); break;
                case "subscribe": subscribe(ex, p, store, validKey, uuid); break;
                case "registerDevice": registerDevice(ex, p, validKey, uuid); break;
                case "log-purchase":
                    if (blank(p.get("download_id"))) err(ex, 400, "Missing download_id");
                    else ok(ex, "log-purchase", p);
                    break;
                case "analytics":
                    if (!validKey) err(ex, 403, "Invalid app_key");
                    else if (blank(p.get("body"))) err(ex, 400, "Missing body");
                    else ok(ex, "analytics", map("body", p.get("body")));
                    break;
                case "report-a-problem":
                    if (!p.getOrDefault("email", "").matches("[^@\\s]+@[^@\\s]+")) err(ex, 400, "Please enter a valid e-mail address");
                    else if (blank(p.get("report_text"))) err(ex, 400, "Please describe the problem");
                    else ok(ex, "report-a-problem", p);
                    break;
                case "entitlements": entitlements(ex, p, p.getOrDefault("do", "")); break;
                default: err(ex, 404, "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            err(ex, 500, "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    /** The query's fields, then the form body's. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String q : new String[]{ex.getRequestURI().getRawQuery(), type == null || type.startsWith("application/x-www-form-urlencoded") ? body : null}) {
            if (q == null || q.isEmpty()) continue;
            for (String kv : q.split("&")) {
                int e = kv.indexOf('=');
                m.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
            }
        }
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static void json(HttpExchange ex, int code, Object v) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(v).getBytes(UTF_8));
    }

    private static void err(HttpExchange ex, int code, String message) throws IOException {
        json(ex, code, map("error", message));
    }

    /** Records what was posted and answers success. */
    private void ok(HttpExchange ex, String kind, Map<String, ?> data) throws IOException {
        record(kind, data);
        json(ex, 200, map("success", true));
    }

    private static void html(HttpExchange ex, int code, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
        send(ex, code, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    private static void file(HttpExchange ex, String type, File f) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, f.length());
        try (InputStream in = new FileInputStream(f)) {
            in.transferTo(ex.getResponseBody());
        }
    }

    private static void record(String kind, Map<String, ?> data) {
        System.out.println("[backend] " + Json.write(map("record", kind, "at", Instant.now().toString(), "data", data)));
    }

    private static boolean isSubscription(Map<String, Object> store, String id) {
        return Catalog.list(store, "subscriptions").stream().anyMatch(s -> s instanceof Map && Objects.equals(((Map<?, ?>) s).get("id"), id));
    }

    /**
     * Free, or this device's: "subscribe" recorded a receipt for the issue or one of the store's
     * subscriptions, or the entitlement token's user lists the issue in the users file.
     */
    private boolean free(Map<String, Object> is, Map<String, Object> store, Map<String, String> p, String uuid) throws IOException {
        String id = Catalog.str(is, "id");
        if (Catalog.str(is, "price").isEmpty() || receipts.contains(uuid + " " + id)) return true;
        if (receipts.stream().anyMatch(r -> r.startsWith(uuid + " ") && isSubscription(store, r.substring(uuid.length() + 1)))) return true;
        String token = p.get("entitlement_token");
        String[] user = blank(token) ? null : catalog.user(null, null, token);
        return user != null && user.length > 2 && Arrays.asList(user[2].split(",")).contains(id);
    }

    /** The store and its issues; errors come as 200 with "error", which InventoryTask maps by text. */
    private void content(HttpExchange ex, Map<String, String> p, Map<String, Object> store, boolean validKey, String uuid) throws IOException {
        String error = !validKey ? "Invalid app_key" : uuid.isEmpty() ? "Missing uuid" : !TYPES.contains(p.get("type")) ? "Unsupported device type" : null;
        if (error != null) {
            json(ex, 200, map("error", error));
            return;
        }
        String category = p.getOrDefault("category", "");
        boolean filter = Catalog.list(store, "categories").contains(category) && !category.equals(store.get("categories_all_title"));
        List<Object> issues = new ArrayList<>();
        for (Map<String, Object> is : catalog.issues()) {
            if (filter && !Catalog.list(is, "categories").contains(category)) continue;
            is.put("price", Catalog.str(is, "price"));
            is.put("free", free(is, store, p, uuid));
            issues.add(is);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : new String[]{"store_title", "support_email", "privacy_policy_button_title", "categories", "categories_downloaded_title"}) {
            if (store.containsKey(k)) r.put(k, store.get(k));
        }
        String privacy = Catalog.str(store, "privacy_policy_url");
        r.put("privacy_policy_url", privacy.isEmpty() || privacy.contains("://") ? privacy : "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + privacy);
        r.put("issues", issues);
        r.put("durations", Catalog.list(store, "subscriptions"));
        json(ex, 200, r);
    }

    private void cover(HttpExchange ex, Map<String, String> p, boolean validKey) throws IOException {
        String id = p.get("id");
        File f = catalog.issue(id) == null ? null : new File(new File(catalog.dir, id), "cover.png");
        if (!validKey) err(ex, 403, "Invalid app_key");
        else if (f == null || !f.isFile()) err(ex, 404, "No cover for issue " + id);
        else file(ex, "image/png", f);
    }

    /**
     * The issue's PDF, or its publication folder zipped with the app's password. A refusal is a 4xx
     * with an "error" body; the JDK server sends the code's standard reason phrase, which the app maps.
     */
    private void purchase(HttpExchange ex, Map<String, String> p, Map<String, Object> store, boolean validKey, String uuid) throws IOException {
        String id = p.get("id");
        Map<String, Object> is = catalog.issue(id);
        if (!validKey) err(ex, 403, "Invalid app_key");
        else if (uuid.isEmpty()) err(ex, 400, "Missing uuid");
        else if (is == null) err(ex, 404, "Unknown issue " + id);
        else if (!free(is, store, p, uuid)) err(ex, 402, "No receipt for issue " + id + " on this device");
        else {
            File content = Catalog.content(new File(catalog.dir, id));
            record("purchase", map("id", id, "uuid", uuid, "download_id", p.get("download_id")));
            if (content.isFile()) {
                file(ex, "application/pdf", content);
                return;
            }
            File zip = catalog.zip(content, catalog.password(store));
            try {
                file(ex, "application/zip", zip);
            } finally {
                zip.delete();
            }
        }
    }

    /** Records the receipt for this device and identifier (an issue or a subscription). */
    private void subscribe(HttpExchange ex, Map<String, String> p, Map<String, Object> store, boolean validKey, String uuid) throws IOException {
        String id = p.get("id");
        if (!validKey) err(ex, 403, "Invalid app_key");
        else if (uuid.isEmpty()) err(ex, 400, "Missing uuid");
        else if (catalog.issue(id) == null && !isSubscription(store, id)) err(ex, 404, "Unknown product " + id);
        else if (blank(p.get("receipt"))) err(ex, 400, "Missing receipt");
        else {
            receipts.add(uuid + " " + id);
            ok(ex, "subscribe", map("uuid", uuid, "id", id, "receipt", p.get("receipt")));
        }
    }

    /** Answers 200 with "Error: ..." naming the bad field (RegisterDeviceTask maps it) or success. */
    private void registerDevice(HttpExchange ex, Map<String, String> p, boolean validKey, String uuid) throws IOException {
        String error = !validKey ? "invalid application key" : !uuid.matches("[0-9a-fA-F]{32}") ? "invalid uuid"
                : !TYPES.contains(p.get("type")) ? "invalid device type"
                : !p.getOrDefault("os_version", "").matches("\\d+") ? "invalid os_version"
                : p.get("token") == null ? "missing push token" : null;
        if (error != null) send(ex, 200, "text/plain; charset=utf-8", ("Error: " + error).getBytes(UTF_8));
        else ok(ex, "registerDevice", p);
    }

    /** The sign-in pages (HTML) and the sign-in itself (JSON: a token or an error), by "do". */
    private void entitlements(HttpExchange ex, Map<String, String> p, String action) throws IOException {
        String token = p.get("token");
        String[] user = action.equals("signin") ? catalog.user(p.get("username"), p.get("password"), null)
                : blank(token) ? null : catalog.user(null, null, token);
        switch (action) {
            case "signin":
                record("signin", map("username", p.get("username"), "udid", p.get("udid"), "ok", user != null));
                if (user == null) err(ex, 401, "Invalid username or password");
                else json(ex, 200, map("token", Catalog.token(user[0], user[1])));
                break;
            case "signin_form":
                if (user != null) {
                    html(ex, 200, "Signed in", "<p>You are signed in as " + esc(user[0]) + ".</p>"
                            + "<p><a href='tp-entitlements-clear-token://self'>Sign out</a></p>" + CLOSE);
                    break;
                }
                html(ex, 200, "Sign in", "<form method='get' action='" + esc(ex.getRequestURI().getPath()) + "'>"
                        + "<input type='hidden' name='do' value='signin'>"
                        + "<input type='hidden' name='style' value='" + esc(p.getOrDefault("style", "")) + "'>"
                        + "<p><input type='text' name='username' placeholder='User name'></p>"
                        + "<p><input type='password' name='password' placeholder='Password'></p>"
                        + "<p><input type='submit' value='Sign in'></p></form>" + CLOSE);
                break;
            case "signin_succeeded":
                html(ex, 200, "Signed in", "<p>You are signed in" + (user != null ? " as " + esc(user[0]) : "") + ".</p>" + CLOSE);
                break;
            case "signin_error":
                html(ex, 200, "Sign-in failed", "<p>" + esc(p.getOrDefault("error", "")) + "</p>"
                        + "<p><a href='tp-entitlements-signin://self'>Try again</a></p>" + CLOSE);
                break;
            default:
                html(ex, 400, "Unknown action", "<p>" + esc(action) + "</p>" + CLOSE);
        }
    }
}
