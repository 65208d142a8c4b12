/*
 * UpdateServer — a local stand-in for the vendor's update server, for development and tests on
 * machines that cannot reach it (or must not install anything from it). Not part of the program.
 *
 * Plain HTTP on 127.0.0.1 only. Run with JDK 17, no dependencies:
 *
 *     java stubs/update-server/UpdateServer.java [options]
 *
 * The program reads it when started with
 *     -Declerk.update.testManifest=http://127.0.0.1:<port>/update-linux.json
 * (or env ECLERK_UPDATE_TEST_MANIFEST): that replaces the manifest URL list and lets
 * UpdateManifestValidator accept plain http on localhost/127.0.0.1 for the manifest and the
 * download (001 update/AppUpdate.kt, 002 update/UpdateManifestValidator.kt).
 *
 * What it serves:
 *   GET /update-linux.json   the manifest in the shape PlatformUpdateManifest reads (Linux picks
 *                            packages[] by currentLinuxDebArch(): "amd64" or "arm64"); the same
 *                            document also carries top-level downloadUrl/sha256/sizeBytes (amd64),
 *                            so it decodes as UpdateManifest too. Also served at /update.json and
 *                            at --manifest-path.
 *   GET /files/<name>.deb    the package files. They are small generated files written at start
 *                            into a temp dir; their SHA-256 and size are computed from those files.
 *                            They are deliberately NOT valid .deb packages (an `ar` archive with a
 *                            text member only), so `dpkg -i` refuses them should an install ever run.
 *                            Range requests get 206 (the program resumes from a .part file).
 *
 * Options (each also as an env variable):
 *   --port N            UPDATE_SERVER_PORT     default 18080
 *   --version V         UPDATE_SERVER_VERSION  served versionSemver, default 2.0.1.7 (= the program's
 *                                              2.0.1.7.6d75a94 -> "up to date"); e.g. 2.0.2 -> "update available"
 *   --build B           UPDATE_SERVER_BUILD    served versionBuild, default <version>.0stub00
 *   --bad-sha           UPDATE_SERVER_BAD_SHA=1 publish a wrong sha256 (64 hex digits, one flipped), so the
 *                                              program's SHA-256 check refuses the downloaded package
 *   --package-kb N      UPDATE_SERVER_PACKAGE_KB size of each generated package, default 256
 *   --manifest-path P   UPDATE_SERVER_MANIFEST_PATH extra path for the manifest, default /update-linux.json
 *   --dir D             UPDATE_SERVER_DIR      where the packages are written, default a new temp dir
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    /** The program's own build (002 AppBuildInfo.versionBuild); only used for the changelog text. */
    static final String PROGRAM_VERSION = "2.0.1.7";
    static final String PROGRAM_BUILD = "2.0.1.7.6d75a94";
    static final String[] ARCHES = {"amd64", "arm64"};

    static final class Pkg {
        final String arch;
        final String name;
        final Path file;
        final long size;
        final String sha256;
        Pkg(String arch, String name, Path file, long size, String sha256) {
            this.arch = arch; this.name = name; this.file = file; this.size = size; this.sha256 = sha256;
        }
    }

    static String opt(Map<String, String> args, String key, String env, String def) {
        String v = args.get(key);
        if (v == null) v = System.getenv(env);
        return (v == null || v.isBlank()) ? def : v.trim();
    }

    public static void main(String[] argv) throws Exception {
        Map<String, String> args = new LinkedHashMap<>();
        for (int i = 0; i < argv.length; i++) {
            String a = argv[i];
            if (a.equals("--bad-sha")) { args.put(a, "1"); continue; }
            if (a.equals("-h") || a.equals("--help")) { usage(); return; }
            if (!a.startsWith("--") || i + 1 >= argv.length) { usage(); System.exit(2); }
            args.put(a, argv[++i]);
        }
        int port = Integer.parseInt(opt(args, "--port", "UPDATE_SERVER_PORT", "18080"));
        String version = opt(args, "--version", "UPDATE_SERVER_VERSION", PROGRAM_VERSION);
        String build = opt(args, "--build", "UPDATE_SERVER_BUILD", version + ".0stub00");
        String badEnv = opt(args, "--bad-sha", "UPDATE_SERVER_BAD_SHA", "0");
        boolean badSha = badEnv.equals("1") || badEnv.equalsIgnoreCase("true") || badEnv.equalsIgnoreCase("yes");
        int packageKb = Integer.parseInt(opt(args, "--package-kb", "UPDATE_SERVER_PACKAGE_KB", "256"));
        String manifestPath = opt(args, "--manifest-path", "UPDATE_SERVER_MANIFEST_PATH", "/update-linux.json");
        if (!manifestPath.startsWith("/")) manifestPath = "/" + manifestPath;
        String dirOpt = opt(args, "--dir", "UPDATE_SERVER_DIR", "");
        Path dir = dirOpt.isEmpty() ? Files.createTempDirectory("eclerk-update-stub-") : Files.createDirectories(Path.of(dirOpt));

        Map<String, Pkg> packages = new LinkedHashMap<>();
        for (String arch : ARCHES) {
            String name = "EClerk-2.0-Linux-" + arch + ".deb";
            Path file = dir.resolve(name);
            Files.write(file, buildDummyDeb(arch, version, packageKb * 1024));
            byte[] bytes = Files.readAllBytes(file);
            String sha = hex(MessageDigest.getInstance("SHA-256").digest(bytes));
            packages.put(name, new Pkg(arch, name, file, bytes.length, sha));
        }

        String base = "http://127.0.0.1:" + port;
        String manifest = buildManifest(base, version, build, packages, badSha);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        final String mp = manifestPath;
        server.createContext("/", ex -> {
            try {
                handle(ex, mp, manifest, packages);
            } catch (Exception e) {
                log("error: " + e);
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();

        log("update stand-in on " + base + "  (packages in " + dir + ")");
        log("manifest: " + base + mp + (mp.equals("/update.json") ? "" : "  (also " + base + "/update.json)"));
        log("served version " + version + " (" + build + ") is "
                + (isNewer(PROGRAM_BUILD, version) ? "NEWER than" : "not newer than") + " the program's " + PROGRAM_BUILD);
        for (Pkg p : packages.values()) {
            log("  " + p.arch + ": " + base + "/files/" + p.name + "  " + p.size + " bytes  sha256 " + p.sha256);
        }
        if (badSha) log("  --bad-sha: the manifest publishes WRONG sha256 values");
    }

    static void usage() {
        System.err.println("usage: java UpdateServer.java [--port N] [--version V] [--build B] [--bad-sha]"
                + " [--package-kb N] [--manifest-path /update-linux.json] [--dir D]");
    }

    // ------------------------------------------------------------------ HTTP

    static void handle(HttpExchange ex, String manifestPath, String manifest, Map<String, Pkg> packages) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        log(method + " " + ex.getRequestURI() + (range != null ? "  Range: " + range : "")
                + "  UA: " + ex.getRequestHeaders().getFirst("User-Agent"));
        boolean head = method.equals("HEAD");
        if (!head && !method.equals("GET")) {
            sendText(ex, 405, "method not allowed\n", false);
            return;
        }
        if (path.equals(manifestPath) || path.equals("/update.json") || path.equals("/update-linux.json")) {
            byte[] body = manifest.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            send(ex, 200, body, head);
            return;
        }
        if (path.startsWith("/files/")) {
            Pkg p = packages.get(path.substring("/files/".length()));
            if (p == null) {
                sendText(ex, 404, "no such package\n", head);
                return;
            }
            byte[] all = Files.readAllBytes(p.file);
            ex.getResponseHeaders().set("Content-Type", "application/vnd.debian.binary-package");
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null) {
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
                if (!m.matches()) {
                    sendText(ex, 416, "bad range\n", head);
                    return;
                }
                long start = Long.parseLong(m.group(1));
                long end = m.group(2).isEmpty() ? all.length - 1 : Math.min(Long.parseLong(m.group(2)), all.length - 1);
                if (start >= all.length || start > end) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                    sendText(ex, 416, "range not satisfiable\n", head);
                    return;
                }
                byte[] part = new byte[(int) (end - start + 1)];
                System.arraycopy(all, (int) start, part, 0, part.length);
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
                send(ex, 206, part, head);
                return;
            }
            send(ex, 200, all, head);
            return;
        }
        sendText(ex, 404, "not found\n", head);
    }

    static void sendText(HttpExchange ex, int code, String text, boolean head) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, code, text.getBytes(StandardCharsets.UTF_8), head);
    }

    static void send(HttpExchange ex, int code, byte[] body, boolean head) throws IOException {
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    // ------------------------------------------------------------------ manifest

    static String buildManifest(String base, String version, String build, Map<String, Pkg> packages, boolean badSha) {
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        List<Pkg> list = new ArrayList<>(packages.values());
        Pkg first = list.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        field(sb, 1, "product", "EClerk 2.0", true);
        field(sb, 1, "versionSemver", version, true);
        field(sb, 1, "versionBuild", build, true);
        field(sb, 1, "publishedAt", today, true);
        // Top-level package fields: ignored on Linux (packages[] wins), read by UpdateManifest.
        field(sb, 1, "downloadUrl", base + "/files/" + first.name, true);
        field(sb, 1, "sha256", publishedSha(first.sha256, badSha), true);
        indent(sb, 1).append("\"sizeBytes\": ").append(first.size).append(",\n");
        indent(sb, 1).append("\"packages\": [\n");
        for (int i = 0; i < list.size(); i++) {
            Pkg p = list.get(i);
            indent(sb, 2).append("{\n");
            field(sb, 3, "arch", p.arch, true);
            field(sb, 3, "downloadUrl", base + "/files/" + p.name, true);
            field(sb, 3, "sha256", publishedSha(p.sha256, badSha), true);
            indent(sb, 3).append("\"sizeBytes\": ").append(p.size).append("\n");
            indent(sb, 2).append(i + 1 < list.size() ? "},\n" : "}\n");
        }
        indent(sb, 1).append("],\n");
        String notesRu = "Тестовая сборка " + version + " с локального сервера-заглушки.\n"
                + "• Проверка обновлений по локальному манифесту.\n"
                + "• Загрузка пакета и проверка SHA-256.";
        String notesEn = "Test build " + version + " from the local stand-in server.\n"
                + "• Update check against a local manifest.\n"
                + "• Package download and SHA-256 check.";
        field(sb, 1, "releaseNotesRu", notesRu, true);
        field(sb, 1, "releaseNotesEn", notesEn, true);
        indent(sb, 1).append("\"changelog\": [\n");
        List<String[]> entries = new ArrayList<>();
        // {versionSemver, versionBuild, publishedAt, ru, en}
        if (!version.equals(PROGRAM_VERSION)) {
            entries.add(new String[]{version, build, today, notesRu, notesEn});
        }
        entries.add(new String[]{PROGRAM_VERSION, PROGRAM_BUILD, "18.11.2026",
                "Исправления ошибок и повышение стабильности (запись из манифеста заглушки).",
                "Bug fixes and stability improvements (entry from the stand-in manifest)."});
        entries.add(new String[]{"2.0.1.6", "2.0.1.6.0stub00", "01.10.2026",
                "Предыдущий выпуск (запись заглушки).", "Previous release (stand-in entry)."});
        for (int i = 0; i < entries.size(); i++) {
            String[] e = entries.get(i);
            indent(sb, 2).append("{\n");
            field(sb, 3, "versionSemver", e[0], true);
            field(sb, 3, "versionBuild", e[1], true);
            field(sb, 3, "publishedAt", e[2], true);
            field(sb, 3, "releaseNotesRu", e[3], true);
            field(sb, 3, "releaseNotesEn", e[4], false);
            indent(sb, 2).append(i + 1 < entries.size() ? "},\n" : "}\n");
        }
        indent(sb, 1).append("]\n");
        sb.append("}\n");
        return sb.toString();
    }

    /** A wrong but well-formed digest: 64 hex digits with the last one changed. */
    static String publishedSha(String real, boolean bad) {
        if (!bad) return real;
        char last = real.charAt(real.length() - 1);
        return real.substring(0, real.length() - 1) + (last == '0' ? '1' : '0');
    }

    static StringBuilder indent(StringBuilder sb, int level) {
        for (int i = 0; i < level; i++) sb.append("  ");
        return sb;
    }

    static void field(StringBuilder sb, int level, String key, String value, boolean comma) {
        indent(sb, level).append(quote(key)).append(": ").append(quote(value)).append(comma ? ",\n" : "\n");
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

    // ------------------------------------------------------------------ package file

    /**
     * An `ar` archive (the container a .deb uses) holding one text member and deterministic
     * filler. It has no `debian-binary` member, so dpkg rejects it: nothing can be installed from it.
     */
    static byte[] buildDummyDeb(String arch, String version, int targetSize) throws IOException {
        String text = "EClerk update stand-in package (NOT a Debian package).\n"
                + "arch=" + arch + "\nversion=" + version + "\n"
                + "Served by stubs/update-server/UpdateServer.java for development and tests.\n";
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(text.getBytes(StandardCharsets.UTF_8));
        Random rnd = new Random((arch + "|" + version).hashCode());
        byte[] chunk = new byte[4096];
        while (content.size() < Math.max(targetSize - 128, text.length())) {
            rnd.nextBytes(chunk);
            content.write(chunk, 0, Math.min(chunk.length, Math.max(targetSize - 128, 0) - content.size()));
        }
        byte[] data = content.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("!<arch>\n".getBytes(StandardCharsets.US_ASCII));
        String hdr = pad("stand-in.txt/", 16) + pad("0", 12) + pad("0", 6) + pad("0", 6)
                + pad("100644", 8) + pad(Integer.toString(data.length), 10) + "`\n";
        out.write(hdr.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        if (data.length % 2 == 1) out.write('\n');
        return out.toByteArray();
    }

    static String pad(String s, int n) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) sb.append(' ');
        return sb.toString();
    }

    // ------------------------------------------------------------------ helpers

    /** The same comparison as the program's isRemoteVersionNewer (001 update/UpdateVersions.kt), for the log line. */
    static boolean isNewer(String localBuild, String remote) {
        int[] l = segments(localBuild, localBuild.trim().split("\\.").length >= 5);
        int[] r = segments(remote, false);
        if (l == null || r == null) return false;
        for (int i = 0; i < 4; i++) {
            if (r[i] != l[i]) return r[i] > l[i];
        }
        return false;
    }

    static int[] segments(String v, boolean dropLast) {
        String t = v.trim();
        if (t.startsWith("v")) t = t.substring(1);
        String[] parts = t.split("\\.", -1);
        int n = dropLast && parts.length > 1 ? parts.length - 1 : parts.length;
        int[] out = new int[4];
        for (int i = 0; i < 4; i++) {
            Integer x = i < n ? leadingInt(parts[i]) : null;
            if (i == 0 && x == null) return null;
            out[i] = x == null ? 0 : x;
        }
        return out;
    }

    static Integer leadingInt(String s) {
        int j = 0;
        while (j < s.length() && Character.isDigit(s.charAt(j))) j++;
        if (j == 0) return null;
        try { return Integer.parseInt(s.substring(0, j)); } catch (NumberFormatException e) { return null; }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static void log(String msg) {
        System.out.println("[update-stub " + LocalTime.now().withNano(0) + "] " + msg);
        System.out.flush();
    }
}
