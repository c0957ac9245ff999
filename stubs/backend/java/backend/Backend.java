// Stand-in backend: a replacement for the app's real servers ("mapi" content, "bapi" parking/account),
// for runs and tests here. This file: start/stop, the route table and the dispatch of every request.
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1 for both backends: mapi under "/" (mapiUrl()), bapi under "/v1/"
 * (bapiUrl()), images under "/img/<file>". Every answer is HTTP 200 with
 * {"Status", "Message", "Data"} ("MetaInfo" too for lists); 401 for a missing login, 404 for an
 * unknown path. Requests are handled one at a time against the in-memory Store.
 * To add an endpoint: add a line to the routes(...) of its API class (or a new class listed below).
 */
public final class Backend {
    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;
    private final Http.Router router = new Http.Router();
    private final String base;
    private final Tunnel tunnel;

    private Backend(int port, Path seed) throws IOException {
        store = new Store(seed);
        new ContentApi(store).routes(router);
        new AccountApi(store).routes(router);
        new ParkingApi(store).routes(router);
        new BalanceApi(store).routes(router);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        tunnel = new Tunnel(server.getAddress().getPort());
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the seed of Store.defaultSeed(). */
    public static Backend start(int port) {
        try { return new Backend(port, Store.defaultSeed()); }
        catch (IOException e) { throw new IllegalStateException("Cannot start the stand-in backend on port " + port, e); }
    }

    public String mapiUrl() { return base; }
    public String bapiUrl() { return base + "v1/"; }
    public int port() { return server.getAddress().getPort(); }
    /** The live state, for tests (e.g. store().setClock(...)). */
    public Store store() { return store; }

    public void stop() {
        server.stop(0);
        tunnel.stop();
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("mapi: " + b.mapiUrl());
        System.out.println("bapi: " + b.bapiUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = path(ex);
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            if (path.startsWith("/img/")) { image(ex, method, path.substring(5)); return; }
            Http.Api api = Http.Api.MAPI;
            if (path.regionMatches(true, 0, "/v1/", 0, 4) || path.equalsIgnoreCase("/v1")) {
                api = Http.Api.BAPI;
                path = path.substring(3);
            }
            Http.Req req = new Http.Req(ex, store, base);
            Http.Handler h = router.find(api, method, path, req.params);
            JsonObject answer;
            synchronized (store) { answer = h.handle(req); }
            Http.sendJson(ex, 200, answer);
        } catch (Http.Page p) {
            Http.send(ex, 200, "text/html; charset=utf-8", p.html);
        } catch (Http.Fail f) {
            Http.sendJson(ex, f.code, Http.fail(f.getMessage()));
        } catch (Http.BadRequest b) {
            Http.sendJson(ex, 200, Http.fail(b.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.sendJson(ex, 500, Http.fail("Internal error: " + e));
        } finally {
            ex.close();
        }
    }

    /** The decoded request path with "//" collapsed (the app joins some paths as base + "/api/..."). */
    private static String path(HttpExchange ex) {
        String raw = ex.getRequestURI().toString();
        int q = raw.indexOf('?');
        if (q >= 0) raw = raw.substring(0, q);
        try { return URI.create(raw.replaceAll("/{2,}", "/")).getPath(); }
        catch (IllegalArgumentException e) { throw new Http.Fail(404, "Not found"); }
    }

    /** GET /img/<file>: a photo the app uploaded, or a PNG from the img/ folder beside the seed. */
    private void image(HttpExchange ex, String method, String name) throws IOException {
        byte[] uploaded = store.upload(name);
        if (method.equals("GET") && uploaded != null) { Http.send(ex, 200, "image/jpeg", uploaded); return; }
        Path file = store.imageDir().resolve(name);
        if (!method.equals("GET") || !name.matches("[A-Za-z0-9._-]+") || name.startsWith(".") || !Files.isRegularFile(file))
            throw new Http.Fail(404, "Not found");
        Http.send(ex, 200, name.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file));
    }
}
