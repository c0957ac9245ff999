// Stand-in backend: a replacement for the app's real servers ("mapi" content, "bapi" parking/account),
// for runs and tests here. This file: the HTTP frame (route table, request, answers), JSON and auth helpers.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class Http {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** Which of the two backends a route belongs to: mapi under "/", bapi under "/v1/". */
    enum Api { MAPI, BAPI }

    /** An answer other than 200 (401 without login, 404 unknown path, 405 wrong method). */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    interface Handler { JsonObject handle(Req req); }

    // ---- route table --------------------------------------------------------------------------

    /** Routes are matched case-insensitively; "{name}" segments capture a path parameter. */
    static final class Router {
        private record Route(Api api, String method, String[] parts, Handler handler) {}
        private final List<Route> routes = new ArrayList<>();

        Router get(Api api, String path, Handler h) { return add(api, "GET", path, h); }
        Router post(Api api, String path, Handler h) { return add(api, "POST", path, h); }

        private Router add(Api api, String method, String path, Handler h) {
            routes.add(new Route(api, method, split(path), h));
            return this;
        }

        /** Finds the handler and fills req.params; throws Fail 404/405. */
        Handler find(Api api, String method, String path, Map<String, String> params) {
            String[] parts = split(path);
            boolean pathKnown = false;
            for (Route r : routes) {
                if (r.api != api || r.parts.length != parts.length) continue;
                Map<String, String> found = new LinkedHashMap<>();
                boolean ok = true;
                for (int i = 0; i < parts.length && ok; i++) {
                    String p = r.parts[i];
                    if (p.startsWith("{") && p.endsWith("}")) found.put(p.substring(1, p.length() - 1), parts[i]);
                    else ok = p.equalsIgnoreCase(parts[i]);
                }
                if (!ok) continue;
                pathKnown = true;
                if (r.method.equals(method)) { params.putAll(found); return r.handler; }
            }
            throw pathKnown ? new Fail(405, "Method not allowed") : new Fail(404, "Not found");
        }

        private static String[] split(String path) {
            return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        }
    }

    // ---- request ------------------------------------------------------------------------------

    static final class Req {
        final HttpExchange ex;
        final Store store;
        final String base;                       // http://127.0.0.1:<port>/
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> query;
        private JsonObject body;

        Req(HttpExchange ex, Store store, String base) {
            this.ex = ex;
            this.store = store;
            this.base = base;
            this.query = parseQuery(ex.getRequestURI().getRawQuery());
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        String query(String name) { return query.get(name); }
        String param(String name) { return params.get(name); }

        /** The JSON body as an object; an empty body is {}. A malformed one is an application error. */
        JsonObject body() {
            if (body == null) {
                String text;
                try { text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim(); }
                catch (IOException e) { throw new IllegalStateException(e); }
                if (text.isEmpty()) body = new JsonObject();
                else {
                    try {
                        JsonElement e = JsonParser.parseString(text);
                        if (!e.isJsonObject()) throw new BadRequest("The request body must be a JSON object");
                        body = e.getAsJsonObject();
                    } catch (com.google.gson.JsonParseException e) {
                        throw new BadRequest("The request body is not valid JSON");
                    }
                }
            }
            return body;
        }

        /** The bytes of the multipart/form-data part of this name, or null. */
        byte[] part(String name) {
            String type = header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) return null;
            String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim(), text;
            // ISO-8859-1 maps every byte to one char and back, so the file's bytes survive.
            try { text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1); }
            catch (IOException e) { throw new IllegalStateException(e); }
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0 || !part.substring(0, head).contains("name=\"" + name + "\"")) continue;
                String content = part.substring(head + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
            return null;
        }

        /** The City header when it names a city ("", "Global" and "MyLoc" mean no city filter), else null. */
        String city() {
            String c = header("City");
            if (c == null) return null;
            c = c.trim();
            return c.isEmpty() || c.equalsIgnoreCase("Global") || c.equalsIgnoreCase("MyLoc") ? null : c;
        }

        /** The account of a valid "Authorization: Bearer <token>", else null. */
        JsonObject account() {
            String auth = header("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
            return store.accountByToken(auth.substring(7).trim());
        }

        /** Like account(), but a request without a valid login is answered with HTTP 401. */
        JsonObject requireAccount() {
            JsonObject a = account();
            if (a == null) throw new Fail(401, "Unauthorized");
            return a;
        }

        /** Absolute URL of an image file served under /img/, or "" for no file. */
        String img(String file) {
            return file == null || file.isEmpty() ? "" : base + "img/" + file;
        }

        private static Map<String, String> parseQuery(String raw) {
            Map<String, String> m = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return m;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return m;
        }
    }

    /** An HTML page as the answer instead of JSON (the payment gateway's page). */
    static final class Page extends RuntimeException {
        final byte[] html;
        Page(String html) { super("page"); this.html = html.getBytes(StandardCharsets.UTF_8); }
    }

    /** A request the server cannot read: answered 200 with Status false, like every application error. */
    static final class BadRequest extends RuntimeException {
        BadRequest(String message) { super(message); }
    }

    // ---- answers ------------------------------------------------------------------------------

    static JsonObject ok(JsonElement data) { return frame(true, "", data); }
    static JsonObject ok(String message, JsonElement data) { return frame(true, message, data); }
    static JsonObject fail(String message) { return frame(false, message, JsonNull.INSTANCE); }

    static JsonObject frame(boolean status, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", status);
        o.addProperty("Message", message);
        o.add("Data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    /** A page of a list: Data = the page's items, or null past the last page (page 1 of nothing is []). */
    static <T> JsonObject page(List<T> rows, int page, int size, Function<T, JsonObject> render) {
        int p = Math.max(page, 1);
        int totalPages = (rows.size() + size - 1) / size;
        JsonElement data;
        if (p > Math.max(totalPages, 1)) data = JsonNull.INSTANCE;
        else {
            JsonArray a = new JsonArray();
            rows.subList((p - 1) * size, Math.min(rows.size(), p * size)).forEach(r -> a.add(render.apply(r)));
            data = a;
        }
        JsonObject o = ok(data);
        JsonObject meta = new JsonObject();
        meta.addProperty("TotalPages", totalPages);
        meta.addProperty("TotalRows", rows.size());
        meta.addProperty("Page", p);
        o.add("MetaInfo", meta);
        return o;
    }

    static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    static void sendJson(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    // ---- JSON field helpers (missing or null keys give the default) ----------------------------

    static String str(JsonObject o, String k) { return str(o, k, ""); }
    static String str(JsonObject o, String k, String def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
    static int num(JsonObject o, String k) { return num(o, k, 0); }
    static int num(JsonObject o, String k, int def) {
        JsonElement e = o == null ? null : o.get(k);
        try { return e == null || e.isJsonNull() ? def : e.getAsInt(); } catch (RuntimeException x) { return def; }
    }
    static double dbl(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        try { return e == null || e.isJsonNull() ? 0 : e.getAsDouble(); } catch (RuntimeException x) { return 0; }
    }
    static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        try { return e != null && !e.isJsonNull() && e.getAsBoolean(); } catch (RuntimeException x) { return false; }
    }
    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
    /** True when the key is present with a non-null number (or numeric text). */
    static boolean hasNumber(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) return true;
        try { Double.parseDouble(p.getAsString()); return p.isString(); } catch (NumberFormatException x) { return false; }
    }
}
