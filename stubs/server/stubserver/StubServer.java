/*
 * StubServer: a stand-in for the app's server, which can't be had.
 *
 * A small HTTPS server on the JDK's com.sun.net.httpserver that answers the yyrhpt actions the app
 * calls (https://HOST:PORT/yyrhpt/<action>), with in-memory state loaded afresh from
 * stubs/server/seed.json (relative to the current directory, the project root). This file is the
 * HTTP plumbing: it normalises the path, merges query and body parameters, reads a multipart
 * upload, serves the files under /yyrhpt/files/ and hands every other request to Store.
 * Its key and self-signed certificate (for 127.0.0.1) are in stubs/server/stub.p12; a client
 * trusts it through sslContext().
 *
 * Run alone: java -cp <classes>:<org.json> stubserver.StubServer [port]   (7001 by default)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    static final String PREFIX = "/yyrhpt/";
    static final Path SEED = Path.of("stubs", "server", "seed.json");
    static final Path FILES = Path.of("stubs", "server", "files");
    static final Path KEYS = Path.of("stubs", "server", "stub.p12");
    private static final char[] KEYS_PASSWORD = "stubpass".toCharArray();

    /** One request as the actions see it. */
    static final class Request {
        String action;
        final Map<String, String> params = new LinkedHashMap<>();
        String token;
        String userId;
        Upload upload;

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }
    }

    /** The file part of a multipart/form-data body. */
    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Store store;

    private StubServer(HttpsServer server, ExecutorService executor, Store store) {
        this.server = server;
        this.executor = executor;
        this.store = store;
    }

    /** Starts a new server on 127.0.0.1:port (0 = any free port) with fresh state from the seed. */
    public static StubServer start(int port) throws IOException {
        if (!Files.isRegularFile(SEED)) {
            throw new IOException("seed file " + SEED + " not found; run from the project root");
        }
        Store store;
        try {
            // State lives only in memory and is rebuilt from the seed on each start, so nothing a
            // client changes outlives the process.
            store = new Store(Files.readString(SEED, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("seed file " + SEED + " is not the JSON the stub expects", e);
        }
        // Listens on the loopback address only, so no other machine can reach it.
        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer stub = new StubServer(http, executor, store);
        http.createContext("/", stub::handle);
        http.setExecutor(executor);
        http.start();
        return stub;
    }

    /** TLS with the stub's key, trusting only the stub's certificate: the server's side and a client's. */
    public static SSLContext sslContext() throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYS)) {
                keys.load(in, KEYS_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYS_PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("key store " + KEYS + " unreadable", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7001;
        StubServer stub = start(port);
        System.out.println("Stub server listening on https://127.0.0.1:" + stub.port() + PREFIX);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String action = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
            if (action.startsWith("files/")) {
                serveFile(ex, action.substring("files/".length()));
                return;
            }
            Request req = readRequest(ex, action);
            JSONObject reply;
            synchronized (store) {
                reply = store.handle(req);
            }
            send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String msg = "{\"status\":\"0\",\"message\":\"服务器内部错误\",\"response\":\"\"}";
                send(ex, 500, "application/json;charset=UTF-8", msg.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    private Request readRequest(HttpExchange ex, String action) throws IOException {
        Request req = new Request();
        req.action = action;
        req.token = ex.getRequestHeaders().getFirst("token");
        req.userId = ex.getRequestHeaders().getFirst("userId");
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, boundaryOf(type), req);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    /** Parses name=value&amp;... (UTF-8, URL-encoded) into params; later values win. */
    static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String boundaryOf(String contentType) {
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType);
        return m.find() ? m.group(1) : "";
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n;]+)");

    /** Splits a multipart/form-data body: text parts become params, the file part the upload. */
    static void parseMultipart(byte[] body, String boundary, Request req) {
        if (boundary.isEmpty()) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break; // the closing delimiter "--boundary--" has no part after it
            }
            int headerEnd = indexOf(body, headEnd, start);
            if (headerEnd > 0 && headerEnd < next) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next;
                if (dataEnd - 2 >= headerEnd + 4 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
                    dataEnd -= 2;
                }
                byte[] data = Arrays.copyOfRange(body, headerEnd + 4, dataEnd);
                Matcher file = FILE_NAME.matcher(headers);
                Matcher name = NAME.matcher(headers);
                Matcher type = PART_TYPE.matcher(headers);
                String partType = type.find() ? type.group(1).trim() : "";
                boolean hasFileName = file.find();
                if (hasFileName || (!partType.isEmpty() && !partType.toLowerCase(Locale.ROOT).startsWith("text/"))) {
                    req.upload = new Upload(hasFileName ? file.group(1) : "", partType, data);
                } else if (name.find()) {
                    req.params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Serves stubs/server/files/NAME, or an uploaded image kept in memory under upload/NAME. */
    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes = null;
        if (name.startsWith("upload/")) {
            synchronized (store) {
                bytes = store.uploaded(name.substring("upload/".length()));
            }
        } else {
            Path base = FILES.toAbsolutePath().normalize();
            Path file = base.resolve(name).normalize();
            if (file.startsWith(base) && Files.isRegularFile(file)) {
                bytes = Files.readAllBytes(file);
            }
        }
        if (bytes == null) {
            send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, contentTypeOf(name), bytes);
        }
    }

    static String contentTypeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
