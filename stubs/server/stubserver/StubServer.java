// Stand-in for the app's backend server (which cannot be had): a small HTTP server on the JDK's
// com.sun.net.httpserver that answers every command of the app's JSON API from the in-memory State.
// Transport: "for(;;);" + JSON, success/error envelopes, PHPSESSID cookie, csrf "token", form and
// multipart posts, download URLs /dl/<token> fetched without cookie, verification images /verify/<key>.png.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    interface Api {
        JSONObject call(Req r) throws Exception;
    }

    /** Ends a command with the error envelope. */
    static class Fail extends RuntimeException {
        final String redirect;

        Fail(String message) {
            this(message, "");
        }

        Fail(String message, String redirect) {
            super(message);
            this.redirect = redirect;
        }
    }

    public final State state;
    private final HttpServer http;
    private final Map<String, Api> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>();   // routes served without a login
    private final Set<String> ownToken = new HashSet<>(); // routes whose "token" is not the csrf token

    private StubServer(State state, HttpServer http) {
        this.state = state;
        this.http = http;
        new AuthApi(this);
        new FileApi(this);
        new MailApi(this);
        new AccountApi(this);
        http.createContext("/", this::handle);
    }

    /** Starts the stand-in on {@code port} (0 = a free local port) with the seed data. */
    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
            StubServer s = new StubServer(State.load(), http);
            s.state.baseUrl = "http://localhost:" + http.getAddress().getPort();
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getUrl() {
        return state.baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in at " + s.getUrl());
    }

    void route(String path, Api api) {
        routes.put(path, api);
    }

    void openRoute(String path, Api api) {
        routes.put(path, api);
        open.add(path);
    }

    void ownTokenRoute(String path, boolean open, Api api) {
        routes.put(path, api);
        ownToken.add(path);
        if (open) this.open.add(path);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/dl/")) {
                download(ex, path.substring(4));
                return;
            }
            if (path.startsWith("/verify/")) {
                image(ex, path.substring(8));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String key = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            String id = null;
            if (!routes.containsKey(key) && key.lastIndexOf('/') > 0) {
                id = key.substring(key.lastIndexOf('/') + 1);
                key = key.substring(0, key.lastIndexOf('/'));
            }
            Api api = routes.get(key);
            if (api == null) {
                send(ex, 404, "application/json", json(error("Unknown command " + path, "")));
                return;
            }
            JSONObject reply;
            synchronized (state) {
                State.Session session = session(ex);
                try {
                    Req r = new Req(state, session, id, ex.getRequestHeaders().getFirst("Content-Type"), body);
                    if (r.user == null && !open.contains(key)) throw new Fail("Please log in", "/auth/login");
                    String csrf = r.p("token") != null || r.p("json_params") == null ? r.p("token") : r.json().optString("token", null);
                    if (r.user != null && !ownToken.contains(key) && csrf != null && !csrf.equals(session.csrf))
                        throw new Fail("Invalid token");
                    reply = api.call(r);
                } catch (Fail f) {
                    reply = error(f.getMessage(), f.redirect);
                }
            }
            send(ex, 200, "application/json; charset=utf-8", json(reply));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8", json(error("Server error: " + e, "")));
        }
    }

    private static byte[] json(JSONObject o) {
        return ("for(;;);" + o).getBytes(StandardCharsets.UTF_8);
    }

    private State.Session session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : cookies == null ? new String[0] : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PHPSESSID") && state.sessions.containsKey(kv[1]))
                return state.sessions.get(kv[1]);
        }
        State.Session s = new State.Session();
        s.id = Long.toHexString(State.RANDOM.nextLong()) + Long.toHexString(State.RANDOM.nextLong());
        state.sessions.put(s.id, s);
        ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + s.id + "; Path=/");
        return s;
    }

    private void download(HttpExchange ex, String token) throws IOException {
        State.Node n;
        synchronized (state) {
            State.Download d = state.downloads.get(token);
            n = d == null || d.expires < State.now() ? null : state.nodes.get(d.fileId);
        }
        if (n == null) {
            send(ex, 404, "text/plain", "No such download".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + n.title.replace("\"", "") + "\"");
        send(ex, 200, n.mime, n.bytes);
    }

    private void image(HttpExchange ex, String name) throws IOException {
        State.Image im = null;
        if (name.matches("\\d{1,9}\\.png")) im = state.images.get(Integer.parseInt(name.substring(0, name.length() - 4)));
        if (im == null) send(ex, 404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/png", im.png);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- envelopes and JSON ----

    /** Data envelope: {"result":"ok","response":response}. */
    static JSONObject ok(Object response) {
        return obj("result", "ok", "response", response);
    }

    /** Success envelope, with optional extra keys (file, token, key, field errors) in the response. */
    static JSONObject success(boolean success, JSONObject extra, String... messages) {
        JSONObject r = extra == null ? new JSONObject() : extra;
        put(r, "success", success);
        put(r, "messages", arr(List.of(messages)));
        return ok(r);
    }

    static JSONObject done(String... messages) {
        return success(true, null, messages);
    }

    static JSONObject error(String message, String redirect) {
        return obj("result", "error", "errors", arr(List.of(message)), "redirect_url", redirect);
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONArray arr(Collection<?> values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }

    static String yn(boolean b) {
        return b ? "yes" : "no";
    }

    /** One request: form or multipart parameters (PHP-style "x[]" keys kept as sent), files, session and path id. */
    static class Req {
        final State state;
        final State.Session session;
        final State.User user;
        final String id;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, Part> files = new HashMap<>();

        Req(State state, State.Session session, String id, String contentType, byte[] body) {
            this.state = state;
            this.session = session;
            this.user = state.users.get(session.uid);
            this.id = id;
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) multipart(contentType, body);
            else form(new String(body, StandardCharsets.UTF_8));
        }

        private void form(String body) {
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                add(k, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        private void multipart(String contentType, byte[] body) {
            String boundary = null;
            for (String p : contentType.split(";"))
                if (p.trim().startsWith("boundary=")) boundary = p.trim().substring(9).replace("\"", "");
            if (boundary == null) throw new Fail("Multipart post without boundary");
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the boundary
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                String name = attribute(headers, "name"), filename = attribute(headers, "filename");
                if (filename != null) {
                    Part part = new Part();
                    part.filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
                    part.bytes = content;
                    files.put(name, part);
                } else if (name != null) {
                    add(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String attribute(String headers, String attr) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + attr + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }

        private void add(String key, String value) {
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        /** The first value, or null when the key is missing or bare. */
        String p(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String p(String name, String def) {
            String v = p(name);
            return v == null ? def : v;
        }

        /** A required non-empty value. */
        String need(String name) {
            String v = p(name);
            if (v == null || v.trim().isEmpty()) throw new Fail("Missing " + name);
            return v.trim();
        }

        List<String> list(String name) {
            List<String> v = params.get(name);
            return v == null ? Collections.emptyList() : v;
        }

        long l(String name) {
            try {
                return Long.parseLong(need(name));
            } catch (NumberFormatException e) {
                throw new Fail("Invalid " + name);
            }
        }

        long l(String name, long def) {
            try {
                return Long.parseLong(p(name, "").trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long pathId() {
            try {
                return Long.parseLong(id);
            } catch (NumberFormatException | NullPointerException e) {
                throw new Fail("Invalid id in the path");
            }
        }

        boolean on(String name) {
            String v = p(name, "").trim().toLowerCase();
            return v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("on");
        }

        JSONObject json() {
            try {
                return new JSONObject(need("json_params"));
            } catch (JSONException e) {
                throw new Fail("Invalid json_params");
            }
        }
    }

    static class Part {
        String filename;
        byte[] bytes;
    }
}
