// Stand-in for the app's backend server (a small working replacement, not the real service):
// plain HTTP on the JDK's HttpServer. Every API call is a JSON POST to <base> + <path> (Api); web
// pages and images come from Pages; GET <base>files/<name> serves files from <data>/files, and
// files/tunnel the file that -Dyunfan.tunnel.file names (by default the tunnel stand-in). Data
// files beside this class (groups.json, backend.json; folder settable with
// -Dyunfan.backend.conf); state in <data>/state.json.
package cc.garmenix.yunfan.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves one HTTP context on the JDK's HttpServer. start reads backend.json and checks that
 * groups.json parses, then builds Store, Api and Pages over the same conf object before it binds
 * the socket, so start must run before getPort, baseUrl or any request. Each request is tried
 * first as a file under /files/, then as an Api call named by the last path segment with a JSON
 * body, then as a Pages page, and otherwise gets a 404. Any exception becomes a 500 carrying the
 * quoted error text.
 */
public class BackendServer {
    private final String host = System.getProperty("yunfan.backend.host", "127.0.0.1");
    private final int requestedPort;
    private final File dataDir;
    private final File confDir = new File(System.getProperty("yunfan.backend.conf", "stubs/cc/garmenix/yunfan/backend"));
    private final File tunnelFile;
    private HttpServer server;
    private ExecutorService pool;
    private Store store;
    private Api api;
    private Pages pages;
    private JSONObject conf;

    /** port 0 picks a free port; dataDir holds the state and the served files. */
    public BackendServer(int port, File dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
        this.tunnelFile = new File(System.getProperty("yunfan.tunnel.file", "stubs/tunnel/tunnel"));
    }

    public synchronized BackendServer start() throws IOException {
        try {
            conf = new JSONObject(read(new File(confDir, "backend.json")));
            groups();
            new File(dataDir, "files").mkdirs();
            store = new Store(dataDir);
            api = new Api(this, store, conf);
            pages = new Pages(this, api, store, conf);
            pages.writeDefaultFiles(new File(dataDir, "files"), tunnelFile);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(host, requestedPort), 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL every path is appended to, with an explicit port and a trailing "/". */
    public String baseUrl() {
        return "http://" + host + ":" + getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** Sets an order paid (by trade number or Google order id): for a test's own use only. */
    public boolean markPaid(String orderId) throws org.json.JSONException {
        return store.markPaid(orderId);
    }

    /** The orders made so far, oldest first: for a test's own use only. */
    public org.json.JSONArray orders() throws org.json.JSONException {
        return store.orders();
    }

    /**
     * Replaces one entry of backend.json's settings (e.g. "update", "notices") and returns the old
     * one: for a test's own use only.
     */
    public synchronized Object setSetting(String key, Object value) throws org.json.JSONException {
        Object old = conf.opt(key);
        conf.put(key, value);
        return old;
    }

    JSONObject groups() throws org.json.JSONException {
        return new JSONObject(read(new File(confDir, "groups.json")));
    }

    String groupsMd5() {
        return md5(new File(confDir, "groups.json"));
    }

    String tunnelMd5() {
        return md5(tunnelFile);
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f.getAbsolutePath(), e);
        }
    }

    static String md5(File f) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bodies come as UTF-8 or, without a charset, ISO-8859-1. */
    private static String decode(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                String name = path.substring(7);
                File f = name.equals("tunnel") ? tunnelFile : new File(dataDir, "files/" + name);
                if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !f.isFile()) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = URLConnection.guessContentTypeFromName(name);
                    send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
                }
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            String text = decode(ex.getRequestBody().readAllBytes()).trim();
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            Object reply = api.call(name, body);
            if (reply != null) {
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object page = pages.page(name, body, ex.getRequestURI().getRawQuery());
            if (page instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) page);
            } else if (page != null) {
                send(ex, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "application/json", "{\"error\":\"unknown path\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "application/json", JSONObject.quote(String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: [port [dataDir]]; defaults -Dyunfan.backend.port or 8090, and target/backend-data. */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("yunfan.backend.port", 8090);
        File dir = new File(args.length > 1 ? args[1] : System.getProperty("yunfan.backend.data", "target/backend-data"));
        BackendServer s = new BackendServer(port, dir).start();
        System.out.println("Backend stand-in listening on " + s.baseUrl() + " (data in " + dir.getAbsolutePath() + ")");
    }
}
