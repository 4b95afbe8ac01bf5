/*
 * Stand-in (test/launch host) for the Content Services (CS) server and the SmartId id server.
 * It runs on a free localhost port (127.0.0.1, port 0) and serves a widget catalogue read from a
 * folder, an in-memory per-user template store, and GET /api/account for issued tokens.
 */
package com.norletor.contentservices;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServicesServer {
    /** A valid 1x1 transparent PNG, served for any catalogue image a widget folder lacks. */
    private static final byte[] TINY_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private static final Set<String> IMAGES = Set.of("icon.png", "preview.png", "thumbnail.png", "placeholder.png");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final File catalogueFolder;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();          // token -> account id
    private final Map<String, List<Map<String, Object>>> templates = new HashMap<>(); // account -> templates
    private final Map<String, Long> added = new HashMap<>();                        // account -> ever added
    private final Map<String, String> configurations = new HashMap<>();             // template key -> text
    private final SecureRandom random = new SecureRandom();
    private volatile HttpServer server;
    private ExecutorService executor;

    /** One catalogue folder: a single version (package) of a widget. */
    private record Widget(String folder, File dir, String name, String id, String version,
                          List<String> capabilities, int[] v) {}

    public ContentServicesServer(File catalogueFolder) { this.catalogueFolder = catalogueFolder; }

    public synchronized void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the server", e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    /** Makes a new random token for the account; only issued tokens are accepted. */
    public String issueToken(String accountId) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(token, accountId);
        return token;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            try {
                json(ex, 500, Map.of("error", String.valueOf(e)));
            } catch (IOException | RuntimeException ignored) {
                // The response had already started.
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String base = baseUrl();
        // Plain download URLs, no token needed.
        if (method.equals("GET") && path.startsWith("/packages/") && path.endsWith(".zip")) {
            Widget w = byFolder(path.substring(10, path.length() - 4));
            if (w == null) { notFound(ex); return; }
            send(ex, 200, "application/zip", zip(w.dir()));
            return;
        }
        if (method.equals("GET") && path.startsWith("/files/")) {
            String[] p = path.substring(7).split("/");
            Widget w = p.length == 2 && IMAGES.contains(p[1]) ? byFolder(p[0]) : null;
            if (w == null) { notFound(ex); return; }
            File f = new File(w.dir(), p[1]);
            send(ex, 200, "image/png", f.isFile() ? Files.readAllBytes(f.toPath()) : TINY_PNG);
            return;
        }
        if (method.equals("GET") && path.startsWith("/configurations/")) {
            String text;
            synchronized (this) { text = configurations.get(path.substring(16)); }
            if (text == null) { notFound(ex); return; }
            send(ex, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) auth = auth.substring(7).trim();
        String user = auth == null ? null : tokens.get(auth);
        boolean known = path.equals("/api/account") || path.startsWith("/v2/widgets");
        if (!known) { notFound(ex); return; }
        if (user == null) { json(ex, 401, Map.of("error", "unauthorized")); return; }

        if (path.equals("/api/account") && method.equals("GET")) {
            json(ex, 200, Map.of("id", user));
        } else if (path.equals("/v2/widgets/templates") && method.equals("POST")) {
            addTemplate(ex, user, base);
        } else if (path.equals("/v2/widgets/templates") && method.equals("GET")) {
            // The page token is a cursor: the sequence number of the last template sent, so
            // templates deleted between pages don't shift the next page.
            int limit = Math.max(1, intOr(q.get("limit"), 100));
            int after = intOr(q.get("nextPageToken"), -1);
            String body;
            synchronized (this) {
                List<Map<String, Object>> all = templates.getOrDefault(user, List.of());
                int start = Math.max(0, intOr(q.get("offset"), 0));
                while (after >= 0 && start < all.size() && (long) all.get(start).get("sequence") <= after) start++;
                int end = Math.min(all.size(), start + limit);
                List<Map<String, Object>> page = start < end ? all.subList(start, end) : List.of();
                body = GSON.toJson(obj("data", page, "numWidgetsAdded", added.getOrDefault(user, 0L),
                        "nextPageToken", end < all.size() ? String.valueOf(all.get(end - 1).get("sequence")) : null));
            }
            send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/v2/widgets/templates/") && (method.equals("PUT") || method.equals("DELETE"))) {
            String id = path.substring(22);
            String title = method.equals("PUT")
                    ? GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class).get("title").getAsString()
                    : null;
            boolean found = false;
            synchronized (this) {
                List<Map<String, Object>> list = templates.getOrDefault(user, new ArrayList<>());
                for (int i = 0; i < list.size() && !found; i++) {
                    if (!id.equals(list.get(i).get("key"))) continue;
                    found = true;
                    if (title != null) list.get(i).put("title", title);
                    else configurations.remove(String.valueOf(list.remove(i).get("key")));
                }
            }
            if (found) send(ex, 200, null, null); else notFound(ex);
        } else if (path.equals("/v2/widgets") && method.equals("GET")) {
            Map<String, List<Widget>> byId = catalogue();
            List<Object> data = new ArrayList<>();
            for (List<Widget> versions : byId.values()) {
                Widget w = versions.get(0);
                if (q.get("packageName") != null && !q.get("packageName").equals(w.id())) continue;
                String files = base + "files/" + enc(w.folder()) + "/";
                data.add(obj("createdTime", w.dir().lastModified(), "deleted", false, "key", w.id(),
                        "title", w.name(), "description", "",
                        "language", q.getOrDefault("language", "ENGLISH_US"),
                        "country", q.getOrDefault("country", "UNITED_STATES"),
                        "widgetId", w.id(), "packageName", w.id(), "popularity", 0, "uploadedBy", "catalogue",
                        "capabilities", w.capabilities(), "grades", List.of(), "subjects", List.of(), "author", "",
                        "iconUrl", files + "icon.png", "placeholderUrl", files + "placeholder.png",
                        "thumbnailUrl", files + "thumbnail.png", "previewUrl", files + "preview.png", "score", 0));
            }
            json(ex, 200, obj("data", data, "nextPageToken", null));
        } else if (path.startsWith("/v2/widgets/") && method.equals("GET") && path.indexOf('/', 12) < 0) {
            List<Widget> versions = catalogue().get(path.substring(12));
            if (versions == null) { notFound(ex); return; }
            Widget first = versions.get(0);
            List<Object> packages = new ArrayList<>();
            for (Widget w : versions) {
                packages.add(obj("contentPlatform", "ANDROID", "createdDate", w.dir().lastModified(), "deleted", false,
                        "isPublic", true, "key", w.folder(),
                        "location", urlInfo(base + "packages/" + enc(w.folder()) + ".zip", "application/zip"),
                        "minSdkVersion", null, "packageName", w.id(), "packageVersion", version(w.v()),
                        "releaseNotes", null, "updatedDate", w.dir().lastModified(), "uploadedBy", "catalogue",
                        "version", w.version(), "widgetId", w.id(), "widgetSize", null));
            }
            json(ex, 200, obj("widget", obj("createdTime", first.dir().lastModified(), "key", first.id(),
                    "packageName", first.id(), "popularity", 0, "uploadedBy", "catalogue", "deleted", false),
                    "widgetPackages", packages));
        } else {
            notFound(ex);
        }
    }

    private void addTemplate(HttpExchange ex, String user, String base) throws IOException {
        Map<String, String> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"),
                ex.getRequestBody().readAllBytes());
        if (parts == null || !parts.containsKey("metadata")) { json(ex, 400, Map.of("error", "metadata part missing")); return; }
        JsonObject meta = GSON.fromJson(parts.get("metadata"), JsonObject.class);
        String widgetId = meta.get("id").getAsString();
        JsonObject v = meta.getAsJsonObject("version");
        int[] ver = {v.get("majorVersion").getAsInt(), v.get("minorVersion").getAsInt(), v.get("patchVersion").getAsInt()};
        List<Widget> versions = catalogue().get(widgetId);
        String key = UUID.randomUUID().toString();
        String config = parts.get("configuration");
        Map<String, Object> t = obj("configurationUrl", config == null ? null : urlInfo(base + "configurations/" + key, "application/json"),
                "contentPlatform", "ANDROID", "createdDate", System.currentTimeMillis(), "deleted", false,
                "iconUrl", versions == null ? null : urlInfo(base + "files/" + enc(versions.get(0).folder()) + "/icon.png", "image/png"),
                "isPublic", false, "key", key, "minSdkVersion", null,
                "packageName", versions == null ? widgetId : versions.get(0).id(),
                "title", meta.has("title") ? meta.get("title").getAsString() : null, "uploadedBy", user,
                "version", version(ver), "versionLong", ver[0] * 1_000_000L + ver[1] * 1_000L + ver[2], "widgetId", widgetId);
        String body = GSON.toJson(t);
        synchronized (this) {
            t.put("sequence", added.merge(user, 1L, Long::sum));
            templates.computeIfAbsent(user, k -> new ArrayList<>()).add(t);
            if (config != null) configurations.put(key, config);
        }
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the catalogue: widget id -> its version folders, newest version first. */
    private Map<String, List<Widget>> catalogue() {
        Map<String, List<Widget>> byId = new LinkedHashMap<>();
        File[] dirs = catalogueFolder == null ? null : catalogueFolder.listFiles(File::isDirectory);
        if (dirs == null) return byId;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File manifest = new File(dir, "widget.json");
            if (!manifest.isFile()) continue;
            try {
                JsonObject m = GSON.fromJson(Files.readString(manifest.toPath()), JsonObject.class);
                List<String> caps = new ArrayList<>();
                if (m.has("capabilities") && m.get("capabilities").isJsonArray())
                    m.getAsJsonArray("capabilities").forEach(c -> caps.add(c.getAsString()));
                String version = m.get("widgetVersion").getAsString();
                int[] v = new int[3];
                int n = 0;
                for (String s : version.split("\\.")) {
                    if (n < 3 && s.matches("-?\\d+")) v[n++] = Integer.parseInt(s);
                }
                Widget w = new Widget(dir.getName(), dir, m.get("name").getAsString(), m.get("id").getAsString(), version, caps, v);
                byId.computeIfAbsent(w.id(), k -> new ArrayList<>()).add(w);
            } catch (Exception e) {
                // A broken widget.json leaves that folder out of the catalogue.
            }
        }
        Comparator<Widget> newest = Comparator.<Widget>comparingInt(w -> w.v()[0]).thenComparingInt(w -> w.v()[1])
                .thenComparingInt(w -> w.v()[2]).reversed();
        byId.values().forEach(l -> l.sort(newest));
        return byId;
    }

    private Widget byFolder(String folder) {
        for (List<Widget> l : catalogue().values())
            for (Widget w : l) if (w.folder().equals(folder)) return w;
        return null;
    }

    /** Zips the widget folder without the catalogue images; directory entries precede their files. */
    private static byte[] zip(File root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, root, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File f : children) {
            if (f.isFile() && !(prefix.isEmpty() && IMAGES.contains(f.getName()))) {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        for (File f : children) {
            if (f.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
                zip.closeEntry();
                addToZip(zip, f, prefix + f.getName() + "/");
            }
        }
    }

    /** Parses multipart/form-data into part name -> UTF-8 text; byte-exact via ISO-8859-1 mapping. */
    private static Map<String, String> multipart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.toLowerCase().indexOf("boundary=") + 9).split(";")[0].trim();
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
        Map<String, String> parts = new HashMap<>();
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) break;                 // closing delimiter
            int next = all.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            String part = all.substring(all.indexOf("\r\n", start) + 2, next);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = part.substring(0, split);
                Matcher m = Pattern.compile("(?i)content-disposition:[^\r\n]*?[; ]name=\"([^\"]*)\"").matcher(headers);
                if (m.find()) parts.put(m.group(1), new String(part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            q.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> urlInfo(String url, String mimeType) {
        return obj("mimeType", mimeType, "regex", null, "s3Info", null, "type", "URL", "url", url);
    }

    private static Map<String, Object> version(int[] v) {
        return obj("majorVersion", v[0], "minorVersion", v[1], "patchVersion", v[2]);
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    private static int intOr(String s, int fallback) {
        try { return s == null ? fallback : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    private static void notFound(HttpExchange ex) throws IOException { json(ex, 404, Map.of("error", "not found")); }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** A null body sends the status with an empty body (Content-Length 0). */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type.equals("application/json") ? "application/json; charset=utf-8" : type);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
