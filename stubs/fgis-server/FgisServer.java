/*
 * FgisServer — a local stand-in for the meter-verification registry (the
 * select endpoint FgisMeterVerification queries), for development and tests on machines that
 * cannot reach it. Not part of the program.
 *
 * HTTPS on 127.0.0.1 only. Run with JDK 17, no dependencies:
 *
 *     java stubs/fgis-server/FgisServer.java --keystore server.p12 --storepass PASS [options]
 *
 * The program's URL is fixed (002 verification/MeterVerificationPrefs.kt:
 * https://fgis.gost.ru/fundmetrology/cm/xcdb/vri/select, default port 443) and stays so. It reaches
 * this server through JVM settings only (stubs/start-servers.sh prepares them):
 *   -Djdk.net.hosts.file=<file with "127.0.0.1 fgis.gost.ru">   the host resolves to this machine
 *   -Djavax.net.ssl.trustStore=<store with this server's certificate> (+ trustStorePassword)
 * The key and certificate are generated at start by stubs/start-servers.sh with keytool
 * (CN and SAN dns = fgis.gost.ru); none is committed.
 *
 * It answers GET /fundmetrology/cm/xcdb/vri/select?fq=mi.number:<SN>&fq=mi.mitnumber:<reg no>&q=*
 * (as 001 verification/FgisMeterVerification.kt builds it) in the registry's search-answer form:
 *     {"responseHeader":{...},"response":{"numFound":N,"start":0,"docs":[ ...records... ]}}
 * where the docs are the records of records.json (a JSON array of objects, in the field names the
 * parser reads: mi.number, mi.mitnumber, vri_id, verification_date, valid_date, ...) that match
 * every fq (and q, unless it is * or *:*). A filter `field:value` matches when the record's field,
 * as text, equals value (trimmed, case-insensitive; surrounding quotes dropped; value * = field
 * present). `rows` (default 10) and `start` page the result. Any other path gives 404.
 *
 * Options (each also as an env variable):
 *   --port N          FGIS_SERVER_PORT      default 443 (binding it needs root)
 *   --keystore F      FGIS_KEYSTORE         PKCS12 key store with the server key (required)
 *   --storepass P     FGIS_KEYSTORE_PASSWORD its password (required)
 *   --records F       FGIS_RECORDS          default records.json next to this file (looked up from
 *                                           the working directory: ./records.json, then
 *                                           stubs/fgis-server/records.json)
 *   --delay-ms N      FGIS_DELAY_MS         wait before answering (to see the program's timeouts)
 *   --status N        FGIS_STATUS           answer every request with this HTTP status (e.g. 500)
 * records.json is read again on every request, so it can be edited while the server runs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class FgisServer {

    static final String SELECT_PATH = "/fundmetrology/cm/xcdb/vri/select";

    static String opt(Map<String, String> args, String key, String env, String def) {
        String v = args.get(key);
        if (v == null) v = System.getenv(env);
        return (v == null || v.isBlank()) ? def : v.trim();
    }

    public static void main(String[] argv) throws Exception {
        Map<String, String> args = new LinkedHashMap<>();
        for (int i = 0; i < argv.length; i++) {
            String a = argv[i];
            if (a.equals("-h") || a.equals("--help")) { usage(); return; }
            if (!a.startsWith("--") || i + 1 >= argv.length) { usage(); System.exit(2); }
            args.put(a, argv[++i]);
        }
        int port = Integer.parseInt(opt(args, "--port", "FGIS_SERVER_PORT", "443"));
        String keystore = opt(args, "--keystore", "FGIS_KEYSTORE", "");
        String storepass = opt(args, "--storepass", "FGIS_KEYSTORE_PASSWORD", "");
        if (keystore.isEmpty() || storepass.isEmpty()) {
            System.err.println("--keystore and --storepass are required (stubs/start-servers.sh generates them)");
            usage();
            System.exit(2);
        }
        Path records = resolveRecords(opt(args, "--records", "FGIS_RECORDS", ""));
        if (!Files.isRegularFile(records)) {
            System.err.println("records file not found: " + records.toAbsolutePath() + " (give --records)");
            System.exit(2);
        }
        long delayMs = Long.parseLong(opt(args, "--delay-ms", "FGIS_DELAY_MS", "0"));
        int forcedStatus = Integer.parseInt(opt(args, "--status", "FGIS_STATUS", "0"));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            try {
                handle(ex, records, delayMs, forcedStatus);
            } catch (Exception e) {
                log("error: " + e);
                try { sendJson(ex, 500, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}"); } catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        log("FGIS stand-in on https://127.0.0.1:" + port + SELECT_PATH + "  records: " + records.toAbsolutePath()
                + (delayMs > 0 ? "  delay " + delayMs + " ms" : "")
                + (forcedStatus > 0 ? "  forced HTTP " + forcedStatus : ""));
    }

    static void usage() {
        System.err.println("usage: java FgisServer.java --keystore server.p12 --storepass PASS [--port 443]"
                + " [--records records.json] [--delay-ms N] [--status N]");
    }

    static Path resolveRecords(String given) {
        if (!given.isEmpty()) return Path.of(given);
        for (String c : new String[]{"records.json", "stubs/fgis-server/records.json", "fgis-server/records.json"}) {
            if (Files.isRegularFile(Path.of(c))) return Path.of(c);
        }
        return Path.of("records.json");
    }

    // ------------------------------------------------------------------ HTTP

    static void handle(HttpExchange ex, Path recordsFile, long delayMs, int forcedStatus) throws Exception {
        String rawQuery = ex.getRequestURI().getRawQuery();
        String path = ex.getRequestURI().getPath();
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (rawQuery != null ? "?" + rawQuery : ""));
        if (delayMs > 0) Thread.sleep(delayMs);
        if (forcedStatus > 0) {
            sendJson(ex, forcedStatus, "{\"error\":\"forced status " + forcedStatus + " (stand-in --status)\"}");
            return;
        }
        if (!ex.getRequestMethod().equals("GET")) {
            sendJson(ex, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        if (!p.equals(SELECT_PATH)) {
            sendJson(ex, 404, "{\"error\":\"not found\"}");
            return;
        }

        List<String[]> filters = new ArrayList<>(); // {field, value}
        Map<String, Object> echo = new LinkedHashMap<>();
        int rows = 10;
        int start = 0;
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                Object prev = echo.get(k);
                if (prev == null) echo.put(k, v);
                else if (prev instanceof List) castList(prev).add(v);
                else { List<Object> l = new ArrayList<>(); l.add(prev); l.add(v); echo.put(k, l); }
                switch (k) {
                    case "fq":
                        addFilter(filters, v);
                        break;
                    case "q":
                        if (!v.isBlank() && !v.trim().equals("*") && !v.trim().equals("*:*")) addFilter(filters, v);
                        break;
                    case "rows":
                        rows = parseIntOr(v, rows);
                        break;
                    case "start":
                        start = parseIntOr(v, start);
                        break;
                    default:
                        break;
                }
            }
        }

        Object parsed = new Json(Files.readString(recordsFile, StandardCharsets.UTF_8)).parse();
        if (!(parsed instanceof List)) throw new IOException(recordsFile + " must hold a JSON array of objects");
        List<Object> matched = new ArrayList<>();
        for (Object o : castList(parsed)) {
            if (o instanceof Map && matchesAll(castMap(o), filters)) matched.add(o);
        }
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(start, 0); i < matched.size() && page.size() < Math.max(rows, 0); i++) page.add(matched.get(i));

        Map<String, Object> header = new LinkedHashMap<>();
        header.put("status", 0L);
        header.put("QTime", 1L);
        header.put("params", echo);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("numFound", (long) matched.size());
        response.put("start", (long) Math.max(start, 0));
        response.put("docs", page);
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("responseHeader", header);
        root.put("response", response);
        log("  filters " + describe(filters) + " -> " + matched.size() + " record(s)");
        sendJson(ex, 200, write(root));
    }

    static void addFilter(List<String[]> filters, String expr) {
        String e = expr.trim();
        int colon = e.indexOf(':');
        if (colon <= 0) return;
        String field = e.substring(0, colon).trim();
        String value = e.substring(colon + 1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
        filters.add(new String[]{field, value});
    }

    static boolean matchesAll(Map<String, Object> rec, List<String[]> filters) {
        for (String[] f : filters) {
            Object v = rec.get(f[0]);
            if (v instanceof List) v = castList(v).isEmpty() ? null : castList(v).get(0);
            if (v == null || v instanceof Map) return false;
            String text = String.valueOf(v).trim();
            if (f[1].equals("*")) {
                if (text.isEmpty()) return false;
                continue;
            }
            if (!text.toLowerCase(Locale.ROOT).equals(f[1].toLowerCase(Locale.ROOT))) return false;
        }
        return true;
    }

    static String describe(List<String[]> filters) {
        StringBuilder sb = new StringBuilder("[");
        for (String[] f : filters) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(f[0]).append('=').append(f[1]);
        }
        return sb.append(']').toString();
    }

    static int parseIntOr(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    static List<Object> castList(Object o) { return (List<Object>) o; }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) { return (Map<String, Object>) o; }

    static void log(String msg) {
        System.out.println("[fgis-stub " + LocalTime.now().withNano(0) + "] " + msg);
        System.out.flush();
    }

    // ------------------------------------------------------------------ minimal JSON

    /** A small JSON reader: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long/Double. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object parse() {
            Object v = value();
            ws();
            if (i != s.length()) throw err("trailing text");
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw err("unexpected end");
            char c = s.charAt(i);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': lit("true"); return Boolean.TRUE;
                case 'f': lit("false"); return Boolean.FALSE;
                case 'n': lit("null"); return null;
                default: return number();
            }
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            if (peek('}')) { i++; return m; }
            while (true) {
                ws();
                String k = string();
                ws();
                expect(':');
                m.put(k, value());
                ws();
                if (peek(',')) { i++; continue; }
                expect('}');
                return m;
            }
        }

        private List<Object> array() {
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            if (peek(']')) { i++; return l; }
            while (true) {
                l.add(value());
                ws();
                if (peek(',')) { i++; continue; }
                expect(']');
                return l;
            }
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        private Object number() {
            int b = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(b, i);
            if (t.isEmpty()) throw err("unexpected character");
            if (t.contains(".") || t.contains("e") || t.contains("E")) return Double.parseDouble(t);
            return Long.parseLong(t);
        }

        private void lit(String w) {
            if (!s.startsWith(w, i)) throw err("expected " + w);
            i += w.length();
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean peek(char c) { return i < s.length() && s.charAt(i) == c; }

        private void expect(char c) {
            if (!peek(c)) throw err("expected '" + c + "'");
            i++;
        }

        private IllegalArgumentException err(String what) {
            return new IllegalArgumentException("records JSON: " + what + " at offset " + i);
        }
    }

    static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof String) sb.append(quote((String) v));
        else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : castMap(v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(quote(e.getKey())).append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : castList(v)) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else sb.append(quote(String.valueOf(v)));
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
