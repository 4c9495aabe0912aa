/*
 * Stand-in for the Netalyzr measurement backend's web server (port 80) and the NAT test's
 * configuration server (port 20002): session parameters, version check, survey, result uploads,
 * JSON and HTML result pages, and the pages the HTTP and proxy tests fetch. It is a raw socket
 * server, since those tests send odd requests (mixed-case headers, absolute URLs, the ICSI method)
 * and check the exact reply headers. One request per connection; every reply closes it.
 */
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackendHttp {
    /** What the backend keeps of one client session (agent id). */
    static final class Session {
        Properties params;
        String ip;
        final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
        final Map<String, String> log = Collections.synchronizedMap(new LinkedHashMap<String, String>());
        final List<String> survey = Collections.synchronizedList(new ArrayList<String>());
        final List<String> lookups = Collections.synchronizedList(new ArrayList<String>());
        String debug = "";
        boolean saved;
    }

    static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private static final long START = System.currentTimeMillis() / 1000 * 1000;
    private static final String DOCTYPE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
            + "\"http://www.w3.org/TR/html4/loose.dtd\">";

    private BackendHttp() {
    }

    /** A parsed request: raw header lines kept in order, for the echoing pages. */
    static final class Request {
        String method, target, version, host, path;
        final List<String> lines = new ArrayList<String>();
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];
        String client;

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** Value of a "key=value" path segment, e.g. param("id") of /upload/id=a/key=k. */
        String param(String key) {
            for (String seg : path.split("/")) {
                if (seg.startsWith(key + "=")) {
                    return seg.substring(key.length() + 1);
                }
            }
            return null;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static void serve(Socket s) throws IOException {
        try {
            s.setSoTimeout(30000);
            Request r = read(s.getInputStream());
            if (r != null) {
                r.client = Backend.addr(s.getInetAddress());
                handle(r, s.getOutputStream(), s.getLocalPort());
            }
        } finally {
            s.close();
        }
    }

    private static Request read(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, state = 0;
        // Headers end at an empty line; bare "\n" line ends are taken as well.
        while (state < 2 && (c = in.read()) >= 0) {
            head.write(c);
            if (c == '\n') {
                state++;
            } else if (c != '\r') {
                state = 0;
            }
        }
        String[] lines = head.toString("ISO-8859-1").split("\r?\n");
        String[] first = lines[0].split(" ");
        if (first.length < 2) {
            return null;
        }
        Request r = new Request();
        r.method = first[0];
        r.target = first[1];
        r.version = first.length > 2 ? first[2] : "HTTP/1.0";
        for (int i = 1; i < lines.length && lines[i].length() > 0; i++) {
            r.lines.add(lines[i]);
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                r.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        lines[i].substring(colon + 1).trim());
            }
        }
        r.path = r.target;
        r.host = r.header("host");
        if (r.path.regionMatches(true, 0, "http://", 0, 7)) {
            int slash = r.path.indexOf('/', 7);
            r.host = r.path.substring(7, slash < 0 ? r.path.length() : slash);
            r.path = slash < 0 ? "/" : r.path.substring(slash);
        }
        if (r.host != null && r.host.indexOf(':') > 0 && !r.host.startsWith("[")) {
            r.host = r.host.substring(0, r.host.indexOf(':'));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String te = r.header("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            for (int n; (n = Integer.parseInt(line(in).trim().split(";")[0], 16)) > 0; line(in)) {
                copy(in, body, n);
            }
        } else if (r.header("content-length") != null) {
            copy(in, body, Integer.parseInt(r.header("content-length").trim()));
        }
        r.body = body.toByteArray();
        return r;
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n';) {
            b.append((char) c);
        }
        return b.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        for (int got; n > 0 && (got = in.read(buf, 0, Math.min(n, buf.length))) > 0; n -= got) {
            out.write(buf, 0, got);
        }
    }

    static Session session(String id) {
        if (id == null) {
            id = "null";
        }
        int tilde = id.indexOf('~');
        String key = tilde < 0 ? id : id.substring(0, tilde);
        Session s = sessions.get(key);
        if (s == null) {
            s = new Session();
            Session old = sessions.putIfAbsent(key, s);
            s = old != null ? old : s;
        }
        return s;
    }

    private static void handle(Request r, OutputStream out, int port) throws IOException {
        String p = r.path;
        String id = r.param("id");
        if (id != null && !p.startsWith("/json/") && !p.startsWith("/summary/")) {
            Session s = session(id);
            if (s.ip == null) {
                s.ip = r.client;
            }
        }
        if (port == Backend.NAT_CONFIG_PORT || p.startsWith("/nattest-config/")) {
            natConfig(r, out);
        } else if (p.startsWith("/config/")) {
            Properties props = BackendConfig.newSession();
            Session s = session(props.getProperty("AGENT_ID"));
            s.params = props;
            s.ip = r.client;
            StringWriter w = new StringWriter();
            props.store(w, "session parameters for " + r.client);
            send(out, 200, "text/plain", w.toString());
        } else if (p.startsWith("/version/")) {
            send(out, 200, "text/plain", Integer.toString(BackendConfig.latestBuild));
        } else if (p.startsWith("/survey/")) {
            survey(r, out, session(id));
        } else if (p.startsWith("/upload/")) {
            Session s = session(id);
            s.uploads.put(r.param("key"), r.body);
            send(out, 200, "text/plain", "stored " + r.body.length + " bytes as " + r.param("key") + "\n");
        } else if (p.startsWith("/log/")) {
            Session s = session(id);
            for (String l : r.text().split("\n")) {
                int eq = l.indexOf('=');
                if (eq > 0) {
                    s.log.put(l.substring(0, eq), l.substring(eq + 1));
                }
            }
            send(out, 200, "text/plain", "logged " + s.log.size() + " values\n");
        } else if (p.startsWith("/debug/")) {
            session(id).debug = r.text();
            send(out, 200, "text/plain", "debug transcript stored\n");
        } else if (p.startsWith("/save/")) {
            session(id).saved = true;
            send(out, 200, "text/plain", "session " + id + " saved\n");
        } else if (p.startsWith("/lookups/")) {
            send(out, 200, "text/plain", lookups(r, session(id)));
        } else if (p.startsWith("/json/") || p.startsWith("/summary/")) {
            Session s = id == null ? null : sessions.get(id);
            if (s == null) {
                send(out, 404, "text/plain", "no session " + id + "\n");
            } else if (p.startsWith("/json/")) {
                send(out, 200, "application/json", json(id, s).toString());
            } else {
                send(out, 200, "text/html", summary(id, s));
            }
        } else if (p.startsWith("/proxy/") || p.startsWith("/conn/") || r.method.equals("ICSI")) {
            proxyPage(r, out, id);
        } else if (p.startsWith("/file/")) {
            file(r, out, id);
        } else if (p.startsWith("/image/")) {
            image(r, out, id);
        } else if (p.startsWith("/notfound/")) {
            notFound(r, out);
        } else if (p.startsWith("/port=")) {
            send(out, 200, "text/html", "<HTML><BODY>Port " + p.substring(6) + " reached by " + r.client
                    + " as " + r.host + "</BODY></HTML>\n");
        } else if (p.equals("/")) {
            send(out, 200, "text/html", DOCTYPE + "\n<html><head><title>" + r.host
                    + "</title></head><body>Stand-in page for " + r.host + "</body></html>\n");
        } else if (p.matches(".*/[0-9]+[kKmM]?\\.blob") || p.matches(".*\\.(png|ico|jpg|gif)")) {
            object(r, out);
        } else {
            send(out, 404, "text/plain", "not found: " + p + "\n");
        }
    }

    static void respond(OutputStream out, int code, List<String> headers, byte[] body, boolean withBody)
            throws IOException {
        StringBuilder b = new StringBuilder("HTTP/1.1 " + code + " " + reason(code) + "\r\n");
        for (String h : headers) {
            b.append(h).append("\r\n");
        }
        out.write(b.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) {
            out.write(body);
        }
        out.flush();
    }

    private static void send(OutputStream out, int code, String type, String body) throws IOException {
        send(out, code, type, body.getBytes(StandardCharsets.UTF_8), new ArrayList<String>());
    }

    private static void send(OutputStream out, int code, String type, byte[] body, List<String> extra)
            throws IOException {
        List<String> h = new ArrayList<String>();
        h.add("Server: Netalyzr-stand-in");
        h.add("Date: " + date(System.currentTimeMillis()));
        h.addAll(extra);
        h.add("Content-Type: " + type);
        h.add("Content-Length: " + body.length);
        h.add("Connection: close");
        respond(out, code, h, body, true);
    }

    private static String reason(int code) {
        return code == 200 ? "OK" : code == 304 ? "Not Modified" : code == 404 ? "Not Found" : "Status";
    }

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(ms));
    }

    /** The reply every proxy test expects: fixed header names and order, request headers echoed. */
    private static void proxyPage(Request r, OutputStream out, String id) throws IOException {
        StringBuilder b = new StringBuilder("<HTML><HEAD><TITLE>ProxyResults</TITLE></HEAD><BODY>\n");
        for (String l : r.lines) {
            b.append("<P>\nHeader: ").append(l).append('\n');
        }
        b.append("<P>\nAgent: ").append(id).append("\n</BODY></HTML>\n");
        byte[] body = b.toString().getBytes(StandardCharsets.ISO_8859_1);
        List<String> h = new ArrayList<String>();
        h.add("Server: Netalyzr-stand-in");
        h.add("Date: " + date(System.currentTimeMillis()));
        h.add("ICSI-Client-Addr: " + r.client);
        h.add("ConTent-Type: text/html");
        h.add("Content-LenGth: " + body.length);
        h.add("Last-ModIfied: " + date(START));
        h.add("Set-CooKIE: netAlyzer=" + id + "; path=/");
        h.add("ConnEction: close");
        respond(out, 200, h, body, true);
    }

    private static Properties params(String id) {
        Session s = id == null ? null : sessions.get(id.split("~")[0]);
        return s != null && s.params != null ? s.params : DEFAULTS;
    }

    private static final Properties DEFAULTS = BackendConfig.newSession();

    /** /file/id=a/name=X: the file named by a *_FILE parameter, as long as its *_LENGTH says. */
    private static void file(Request r, OutputStream out, String id) throws IOException {
        Properties props = params(id);
        String name = r.param("name");
        for (String k : props.stringPropertyNames()) {
            if (k.endsWith("_FILE") && props.getProperty(k).equals(name)) {
                int len = Integer.parseInt(props.getProperty(k.replace("_FILE", "_LENGTH")));
                byte[] eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
                        .getBytes(StandardCharsets.US_ASCII);
                byte[] body = k.startsWith("FAKE_VIRUS") ? pad(eicar, len) : bytes(name, len);
                send(out, 200, "application/octet-stream", body, new ArrayList<String>());
                return;
            }
        }
        send(out, 404, "text/plain", "no file " + name + "\n");
    }

    /** /image/id=a~N/mode=(un)cached-(strong|weak).jpg, with validators and 304 replies. */
    private static void image(Request r, OutputStream out, String id) throws IOException {
        int len = Integer.parseInt(params(id).getProperty("IMAGE_LENGTH"));
        byte[] body = bytes(r.path, len);
        System.arraycopy(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0}, 0, body, 0,
                Math.min(4, len));
        String mode = r.param("mode");
        String tag = "\"" + md5(body) + "\"";
        String etag = mode.contains("weak") ? "W/" + tag : tag;
        String lastMod = date(START);
        List<String> h = new ArrayList<String>();
        h.add("Server: Netalyzr-stand-in");
        h.add("Date: " + date(System.currentTimeMillis()));
        h.add("Last-Modified: " + lastMod);
        h.add("ETag: " + etag);
        if (mode.startsWith("uncached")) {
            h.add("Cache-Control: no-cache, no-store, must-revalidate");
            h.add("Pragma: no-cache");
        } else {
            h.add("Cache-Control: public, max-age=86400");
        }
        String inm = r.header("if-none-match");
        boolean fresh = inm != null ? inm.replace("W/", "").equals(tag) : lastMod.equals(r.header("if-modified-since"));
        // A 304 keeps the representation's Content-Length; the client then reads no body.
        h.add("Content-Type: image/jpeg");
        h.add("Content-Length: " + len);
        h.add("Connection: close");
        respond(out, fresh ? 304 : 200, h, body, !fresh);
    }

    private static void notFound(Request r, OutputStream out) throws IOException {
        String mode = r.path.split("/")[2];
        String body;
        if (mode.equals("mode-apache")) {
            body = "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\n<html><head>\n<title>404 Not Found</title>\n"
                    + "</head><body>\n<h1>Not Found</h1>\n<p>The requested URL " + r.path
                    + " was not found on this server.</p>\n</body></html>\n";
        } else if (mode.equals("mode-custom")) {
            body = "<HTML><HEAD><TITLE>Netalyzr: page not found</TITLE></HEAD><BODY>The page " + r.path
                    + " requested by " + r.client + " does not exist.</BODY></HTML>\n";
        } else {
            body = "404 " + r.path + "\n";
        }
        send(out, 404, mode.equals("mode-plain") ? "text/plain" : "text/html", body);
    }

    /** CDN objects: the size is in the name (1m.blob, 100k.blob); other objects get 4 KB. */
    private static void object(Request r, OutputStream out) throws IOException {
        int len = 4096;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/([0-9]+)([kKmM]?)\\.blob$").matcher(r.path);
        if (m.find()) {
            String unit = m.group(2).toLowerCase(Locale.ROOT);
            len = Integer.parseInt(m.group(1)) * (unit.equals("m") ? 1 << 20 : unit.equals("k") ? 1024 : 1);
        }
        String type = r.path.endsWith(".png") ? "image/png" : r.path.endsWith(".ico") ? "image/x-icon"
                : "application/octet-stream";
        send(out, 200, type, bytes(r.host + r.path, len), new ArrayList<String>());
    }

    private static void survey(Request r, OutputStream out, Session s) throws IOException {
        if (r.method.equals("POST")) {
            String type = r.header("content-type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (b < 0) {
                s.survey.add(r.text());
            } else {
                String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "");
                for (String part : r.text().split(java.util.regex.Pattern.quote(boundary))) {
                    int name = part.indexOf("name=\"");
                    int sep = part.indexOf("\r\n\r\n");
                    if (name >= 0 && sep > name) {
                        String value = part.substring(sep + 4).replaceAll("\r\n$", "");
                        s.survey.add(part.substring(name + 6, part.indexOf('"', name + 6)) + "=" + value);
                    }
                }
            }
            send(out, 200, "text/plain", "recorded " + s.survey.size() + " answers\n");
            return;
        }
        JSONObject j = new JSONObject();
        try {
            j.put("id", "survey-" + r.param("id"));
            j.put("name", "Netalyzr user survey");
            j.put("intro", "Please tell us a little about the network you just measured.");
            JSONArray q = new JSONArray();
            q.put(question("radio", "location", "Where are you right now?",
                    "home", "At home", "work", "At work", "travel", "Travelling", "other", "Somewhere else"));
            q.put(question("checkbox", "uses", "What do you use this network for?",
                    "web", "Web browsing", "video", "Video", "games", "Games"));
            JSONObject c = question("comment", "comments", "Anything else you want to tell us?");
            c.put("hint", "Your comments");
            c.put("multiline", true);
            q.put(c);
            j.put("questions", q);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        send(out, 200, "application/json", j.toString());
    }

    private static JSONObject question(String type, String name, String text, String... choices)
            throws org.json.JSONException {
        JSONObject q = new JSONObject().put("type", type).put("name", name).put("text", text);
        if (choices.length > 0) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < choices.length; i += 2) {
                a.put(new JSONObject().put("value", choices[i]).put("label", choices[i + 1]));
            }
            q.put("choices", a);
        }
        return q;
    }

    /** Body lines name=<host> and addr=<ip>: resolve each and keep the answers (dnsLookups). */
    private static String lookups(Request r, Session s) {
        StringBuilder b = new StringBuilder();
        for (String l : r.text().split("\n")) {
            String v = l.substring(l.indexOf('=') + 1).trim();
            String answer;
            try {
                if (l.startsWith("name=")) {
                    StringBuilder a = new StringBuilder();
                    for (InetAddress ia : InetAddress.getAllByName(v)) {
                        a.append(a.length() > 0 ? "," : "").append(Backend.addr(ia));
                    }
                    answer = a.toString();
                } else if (l.startsWith("addr=")) {
                    answer = InetAddress.getByName(v).getCanonicalHostName();
                } else {
                    continue;
                }
            } catch (IOException e) {
                answer = "unresolved";
            }
            String entry = l.trim() + "=" + answer;
            s.lookups.add(entry);
            b.append(entry).append('\n');
        }
        return b.toString();
    }

    private static JSONObject json(String id, Session s) throws IOException {
        try {
            JSONObject params = new JSONObject();
            if (s.params != null) {
                for (String k : s.params.stringPropertyNames()) {
                    params.put(k, s.params.getProperty(k));
                }
            }
            params.put("ip", s.ip);
            params.put("fqdn", s.ip == null ? null : InetAddress.getByName(s.ip).getCanonicalHostName());
            JSONObject results = new JSONObject();
            JSONObject other = new JSONObject();
            synchronized (s.log) {
                List<String> tests = tests(s);
                for (Map.Entry<String, String> e : s.log.entrySet()) {
                    if (!tests.contains(e.getKey())) {
                        other.put(e.getKey(), e.getValue());
                    }
                }
                for (String t : tests) {
                    results.put(t, new JSONObject().put("code", s.log.get(t)).put("time", s.log.get("Time" + t))
                            .put("ignored", "True".equals(s.log.get("ignoredTest" + t))));
                }
            }
            JSONObject uploads = new JSONObject();
            synchronized (s.uploads) {
                for (Map.Entry<String, byte[]> e : s.uploads.entrySet()) {
                    uploads.put(e.getKey(), e.getValue().length);
                }
            }
            return new JSONObject().put("id", id).put("params", params).put("results", results).put("values", other)
                    .put("uploads", uploads).put("survey", new JSONArray(s.survey))
                    .put("dnsLookups", new JSONArray(s.lookups)).put("saved", s.saved);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** Test names in a /log body: each test posts ignoredTest<name>=True|False. */
    private static List<String> tests(Session s) {
        List<String> t = new ArrayList<String>();
        for (String k : s.log.keySet()) {
            if (k.startsWith("ignoredTest")) {
                t.add(k.substring(11));
            }
        }
        return t;
    }

    private static String summary(String id, Session s) {
        StringBuilder b = new StringBuilder(DOCTYPE + "\n<html><head><title>Netalyzr results " + esc(id)
                + "</title></head><body>\n<h1>Results for session " + esc(id) + "</h1>\n<p>Client " + esc(s.ip)
                + "</p>\n<table border=1>\n<tr><th>Test</th><th>Result code</th><th>Time (ms)</th><th>Ignored</th></tr>\n");
        List<String> names = new ArrayList<String>();
        synchronized (s.log) {
            List<String> tests = tests(s);
            for (String t : tests) {
                names.add(t);
                names.add("Time" + t);
                names.add("ignoredTest" + t);
                b.append("<tr><td>").append(esc(t)).append("</td><td>").append(esc(s.log.get(t)))
                        .append("</td><td>").append(esc(s.log.get("Time" + t))).append("</td><td>")
                        .append(esc(s.log.get("ignoredTest" + t))).append("</td></tr>\n");
            }
            b.append("</table>\n<h2>Reported values</h2>\n<pre>\n");
            for (Map.Entry<String, String> e : s.log.entrySet()) {
                if (!names.contains(e.getKey())) {
                    b.append(esc(e.getKey() + "=" + e.getValue())).append('\n');
                }
            }
        }
        b.append("</pre>\n<h2>Uploads</h2>\n<ul>\n");
        synchronized (s.uploads) {
            for (Map.Entry<String, byte[]> e : s.uploads.entrySet()) {
                b.append("<li>").append(esc(e.getKey())).append(": ").append(e.getValue().length).append(" bytes</li>\n");
            }
        }
        b.append("</ul>\n<h2>DNS lookups</h2>\n<pre>\n").append(esc(String.join("\n", s.lookups)))
                .append("\n</pre>\n<h2>Survey</h2>\n<pre>\n").append(esc(String.join("\n", s.survey)))
                .append("\n</pre>\n</body></html>\n");
        return b.toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** NAT test configuration (JSON as NATTopologyTest parses it); short delays. */
    private static void natConfig(Request r, OutputStream out) throws IOException {
        try {
            String tech = r.param("accesstech");
            JSONObject j = new JSONObject().put("id", r.param("id")).put("accesstech", tech).put("node", r.param("node"))
                    .put("test_offset", 0.25).put("min_client_ttl", 1).put("max_client_ttl", 2)
                    .put("min_server_ttl", 1).put("max_server_ttl", 64);
            JSONArray c = new JSONArray();
            // One candidate per client TTL in the range, each held open one second longer.
            for (int ttl = 1; ttl <= 2; ttl++) {
                c.put(new JSONObject().put("delay", ttl - 1).put("client_ttl", ttl).put("server_ttl", 64));
            }
            send(out, 200, "application/json", j.put("test_candidates", c).toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** Deterministic filler bytes for a name, so repeated fetches are identical. */
    private static byte[] bytes(String seed, int len) {
        byte[] b = new byte[len];
        new Random(seed.hashCode()).nextBytes(b);
        return b;
    }

    private static byte[] pad(byte[] start, int len) {
        byte[] b = new byte[len];
        java.util.Arrays.fill(b, (byte) ' ');
        System.arraycopy(start, 0, b, 0, Math.min(len, start.length));
        return b;
    }

    private static String md5(byte[] b) {
        try {
            return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
