// Stand-in for the app's backend server (the real one can't be had here): a small HTTP/1.1 server on
// 127.0.0.1 that answers `{baseUrl}/{org}/v2/...` from an in-memory store seeded from stubs/server/seed.json.
// It listens on a plain ServerSocket because the JDK's com.sun.net.httpserver answers 400 to request
// lines holding raw `{ } [ ]`, which the API client's Retrofit calls send (JSON queries left unencoded).
package stubserver;

import com.google.gson.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts connections on a daemon thread and serves each one on its own daemon thread, reading
 * keep-alive requests in a loop until end of stream or a "Connection: close" header. Each request
 * is handed to the Api while holding the shared store's lock, so handlers never run concurrently.
 * A Fault becomes its own status, parse and argument errors become 400, and any other runtime
 * error becomes 500. Every response carries a Content-Length, and its reason phrase is only "OK"
 * below 300 or "Error" otherwise. stop closes the listening socket and then every open client
 * socket.
 */
public final class StubServer {
    private final ServerSocket socket;
    private final Api api;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private boolean log;

    private StubServer(ServerSocket socket, Store store) {
        this.socket = socket;
        this.api = new Api(store);
        store.baseUrl = baseUrl();
    }

    public static StubServer start(int port, Path seed) throws Exception {
        StubServer s = new StubServer(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), new Store(seed));
        Thread t = new Thread(s::acceptLoop, "stub-server");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int port() { return socket.getLocalPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        try { socket.close(); } catch (IOException ignored) { }
        for (Socket c : clients) try { c.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json"));
        s.log = true;
        Store st = s.api.store;
        System.out.println(s.baseUrl());
        System.out.println(Store.str(st.org(), "code"));
        System.out.println(Store.str(st.org(), "clientKey"));
        System.out.println(Store.str(st.seed, "studyId"));
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                clients.add(c);
                if (socket.isClosed()) c.close();
                Thread t = new Thread(() -> serve(c), "stub-server-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket c) {
        try (Socket s = c; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) continue;
                String[] parts = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h; !(h = readLine(in)).isEmpty(); ) {
                    int i = h.indexOf(':');
                    String k = h.substring(0, i).trim().toLowerCase(), v = h.substring(i + 1).trim();
                    headers.merge(k, v, (a, b) -> a + (k.equals("cookie") ? ";" : ",") + b);
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes()); out.flush(); }
                byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? readChunked(in)
                        : in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                Res res = handle(new Req(parts[0], parts[1], headers, body));
                if (log) System.out.println(parts[0] + " " + parts[1] + " -> " + res.status);
                StringBuilder head = new StringBuilder("HTTP/1.1 " + res.status + " " + (res.status < 300 ? "OK" : "Error") + "\r\n");
                head.append("Content-Type: ").append(res.type).append("\r\nContent-Length: ").append(res.body.length).append("\r\n");
                for (String[] h : res.headers) head.append(h[0]).append(": ").append(h[1]).append("\r\n");
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                out.write(res.body);
                out.flush();
                if ("close".equalsIgnoreCase(headers.get("connection"))) break;
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(c);
        }
    }

    private Res handle(Req r) {
        try {
            synchronized (api.store) { return api.handle(r); }
        } catch (Fault f) {
            return Res.json(f.status, f.toJson());
        } catch (JsonParseException | IllegalStateException | ClassCastException | UnsupportedOperationException | NumberFormatException e) {
            return Res.json(400, new Fault(400, "kInvalidArgument", "Malformed request: " + e.getMessage()).toJson());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Res.json(500, new Fault(500, "kError", String.valueOf(e)).toJson());
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
            if (ch != '\r') b.write(ch);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(in.readNBytes(n));
        while (!readLine(in).isEmpty()) { }
        return b.toByteArray();
    }

    /** A request: its path split into decoded segments, its query as decoded values per key. */
    static final class Req {
        final String method, rawPath;
        final List<String> seg = new ArrayList<>();
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final Map<String, String> headers;
        final byte[] body;
        String acct, sid;

        Req(String method, String target, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.headers = headers;
            this.body = body;
            int q = target.indexOf('?');
            rawPath = q < 0 ? target : target.substring(0, q);
            for (String s : rawPath.split("/")) if (!s.isEmpty()) seg.add(decode(s));
            if (q >= 0) for (String kv : target.substring(q + 1).split("&")) {
                if (kv.isEmpty()) continue;
                int e = kv.indexOf('=');
                query.computeIfAbsent(decode(e < 0 ? kv : kv.substring(0, e)), k -> new ArrayList<>()).add(e < 0 ? "" : decode(kv.substring(e + 1)));
            }
        }

        /** Percent-decoding that keeps '+' (the client encodes spaces as %20 and may send a raw '+'). */
        static String decode(String s) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) { b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
                else b.writeBytes(String.valueOf(ch).getBytes(StandardCharsets.UTF_8));
            }
            return b.toString(StandardCharsets.UTF_8);
        }

        String header(String k) { return headers.get(k); }

        String q(String k) { List<String> v = query.get(k); return v == null ? null : v.get(0); }

        JsonElement qJson(String k) {
            String v = q(k);
            return v == null ? null : v.startsWith("{") || v.startsWith("[") ? Store.parse(v) : new JsonPrimitive(v);
        }

        /** Every value given for k, with JSON arrays flattened (Retrofit sends ["a","b"], OkHttp repeats the key). */
        List<String> qs(String k) {
            List<String> out = new ArrayList<>();
            for (String v : query.getOrDefault(k, List.of()))
                if (v.startsWith("[")) for (JsonElement e : Store.parse(v).getAsJsonArray()) out.add(e.getAsString());
                else out.add(v);
            return out;
        }

        JsonElement json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JsonObject() : Store.parse(s);
        }

        JsonObject obj() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw new Fault(400, "kInvalidArgument", "Expected a JSON object body");
            return e.getAsJsonObject();
        }

        String acct() {
            if (acct == null) throw new Fault(403, "kNotLoggedIn", "You are not logged in.");
            return acct;
        }

        String locale() { String l = header("accept-language"); return l == null ? null : l.split(",")[0].split(";")[0].trim(); }
    }

    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Res json(int status, JsonElement body) { return new Res(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8)); }

        Res header(String k, String v) { headers.add(new String[]{k, v}); return this; }
    }
}
