// Stub server standing in for the app's own servers (server.example and its image, help and upload
// hosts) and for the third-party web services its jobs call (QQ and Google street view, Google
// directions, geocoding, map tiles and place suggestions, AMap place search, WeChat OAuth, Weibo
// friends, QQ and Weibo avatars). Not the real services: it keeps its state in memory and computes
// every answer from the request and that state.
// Listens on the loopback address, port 80 (HTTP) and 443 (HTTPS, key from stubs/keystore.p12), and
// dispatches on the Host header; the JVM maps the host names to it with -Djdk.net.hosts.file=stubs/hosts.
package com.bravenix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    private static StubServer running;

    /** The app's own API and its state. */
    public final OwnApi api = new OwnApi();
    final Services services = new Services(api);
    /** False when the ports were already taken (e.g. by a server started from another class loader). */
    public boolean bound;
    HttpServer http;
    HttpsServer https;

    /** Binds once per class loader and returns the running instance; later calls return it again. */
    public static synchronized StubServer start() {
        if (running == null) {
            if (System.getProperty("java.awt.headless") == null) {
                System.setProperty("java.awt.headless", "true");
            }
            running = new StubServer();
            running.bind();
        }
        return running;
    }

    public static void main(String[] args) {
        StubServer s = start();
        System.out.println(s.bound ? "stub server listening on ports 80 and 443" : "stub server: ports in use");
    }

    private void bind() {
        InetAddress lo;
        try {
            // The loopback address to listen on: 127.0.0.1, or another one that a hosts file names
            lo = InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        try {
            http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
        } catch (IOException e) {
            // Already bound in this JVM or by another process: that server answers.
            System.out.println("stub server: port 80 in use, reusing it");
            return;
        }
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        bound = true;
        try {
            char[] pw = "stubpass".toCharArray();
            File f = new File("stubs/keystore.p12");
            if (!f.exists()) {
                f = new File(System.getProperty("javax.net.ssl.trustStore", f.getPath()));
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(f)) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            https.createContext("/", this::handle);
            https.setExecutor(pool);
            https.start();
        } catch (Exception e) {
            System.out.println("stub server: no HTTPS: " + e);
        }
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            Req q = new Req(ex);
            Res r;
            switch (q.host) {
                case "server.example":
                    r = api.handle(q);
                    break;
                case "images.example":
                case "help.example":
                case "uploads.example":
                case "files.example":
                case "tour-server.example":
                    r = api.other(q);
                    break;
                default:
                    r = services.handle(q);
            }
            send(ex, q, r);
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                // Any failure while routing or answering becomes a 500 whose body is the exception
                // text; q is null here, so this reply is never gzipped.
                send(ex, null, Res.text(500, "text/plain", e.toString()));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Req q, Res r) throws IOException {
        byte[] b = r.body;
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", r.cookie);
        // Compresses whenever Accept-Encoding merely contains "gzip", even when it is listed with
        // q=0, which HTTP treats as a refusal; image types and empty bodies are always sent
        // uncompressed.
        if (q != null && q.gzip && b.length > 0 && !r.type.startsWith("image")) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(o)) {
                z.write(b);
            }
            b = o.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        // With HttpExchange a length of -1 means no response body, so an empty body is sent that
        // way rather than chunked, which a length of 0 would select.
        ex.sendResponseHeaders(r.code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** One request: host without port, raw path, and the query parameters merged with a JSON body. */
    static class Req {
        final String host, path, method, type;
        final JSONObject p = new JSONObject();
        final byte[] body;
        String sid;
        final boolean gzip;

        Req(HttpExchange ex) throws Exception {
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getRawPath();
            method = ex.getRequestMethod();
            String t = ex.getRequestHeaders().getFirst("Content-Type");
            type = t == null ? "" : t;
            String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
            gzip = ae != null && ae.contains("gzip");
            query(p, ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (!type.startsWith("multipart") && s.startsWith("{")) {
                try {
                    JSONObject b = new JSONObject(s);
                    for (java.util.Iterator<String> i = b.keys(); i.hasNext(); ) {
                        String k = i.next();
                        // Body keys overwrite query keys of the same name, unlike query(), where
                        // the first value wins.
                        p.put(k, b.get(k));
                    }
                } catch (org.json.JSONException e) {
                    // not a JSON body (e.g. a raw upload): only the query counts
                }
            }
            String c = ex.getRequestHeaders().getFirst("Cookie");
            if (c != null) {
                for (String kv : c.split(";")) {
                    if (kv.trim().startsWith("sid=")) sid = kv.trim().substring(4);
                }
            }
        }

        /** Adds k=v pairs (URL-decoded; the first value of a repeated key wins). */
        static void query(JSONObject into, String q) throws Exception {
            if (q == null) return;
            for (String kv : q.split("&")) {
                int e = kv.indexOf('=');
                if (e <= 0) continue;
                String k = URLDecoder.decode(kv.substring(0, e), "UTF-8");
                if (!into.has(k)) into.put(k, URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
            }
        }

        String s(String k) {
            return p.optString(k, "");
        }

        int i(String k, int def) {
            try {
                // Truncates toward zero, so "2.9" gives 2 and "-2.9" gives -2; empty or unparsable
                // text yields def.
                return (int) Double.parseDouble(s(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k).trim());
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }

        /** An object parameter, sent nested (POST) or as JSON text (GET replay). */
        JSONObject obj(String k) {
            Object o = p.opt(k);
            if (o instanceof JSONObject) return (JSONObject) o;
            try {
                return o instanceof String ? new JSONObject((String) o) : null;
            } catch (Exception e) {
                return null;
            }
        }

        JSONArray arr(String k) {
            Object o = p.opt(k);
            if (o instanceof JSONArray) return (JSONArray) o;
            try {
                return o instanceof String ? new JSONArray((String) o) : new JSONArray();
            } catch (Exception e) {
                return new JSONArray();
            }
        }
    }

    static class Res {
        int code = 200;
        String type;
        byte[] body;
        String cookie;

        static Res text(int code, String type, String s) {
            Res r = bytes(type, s.getBytes(StandardCharsets.UTF_8));
            r.code = code;
            return r;
        }

        static Res json(Object o) {
            return text(200, "application/json; charset=UTF-8", o.toString());
        }

        static Res bytes(String type, byte[] b) {
            Res r = new Res();
            r.type = type;
            r.body = b;
            return r;
        }

        static Res notFound() {
            return text(404, "text/plain", "not found");
        }

        /** JPEG for names ending in jpg, PNG otherwise. */
        static Res image(BufferedImage im, String name) {
            boolean jpg = name.endsWith("jpg");
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try {
                ImageIO.write(im, jpg ? "jpg" : "png", o);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return bytes(jpg ? "image/jpeg" : "image/png", o.toByteArray());
        }
    }
}
