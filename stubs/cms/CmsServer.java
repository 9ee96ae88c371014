/*
 * Stand-in for the vendor's CMS and its content storage (the Renbelio backend
 * behind RetrofitClient / DownloadActivity), for local runs and tests only.
 * Nothing is canned: answers come from files in the data folder.
 *
 *   POST /renbelio                    body {"id": "<app id>"} -> the array stored for
 *                                     that id in <data>/tours.json (404 if unknown)
 *   GET  /storage/audioguide/<n>.zip  -> <data>/storage/<n>/ zipped on the fly (404 if absent)
 *
 * Run (JDK 17, no dependencies):  java stubs/cms/CmsServer.java <port> [dataDir=stubs/cms]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class CmsServer {
    static Path data;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/cms").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CmsServer::handle);
        server.start();
        System.out.println("CMS stand-in listening on http://127.0.0.1:" + port + "/ (data: " + data + ")");
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            if (method.equals("POST") && path.equals("/renbelio")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("\"id\"\\s*:\\s*\"?([^\",}\\s]*)").matcher(body);
                String tours = m.find() ? valueOf(Files.readString(data.resolve("tours.json")), m.group(1)) : null;
                if (tours == null) send(ex, 404, "text/plain", "unknown app id\n".getBytes());
                else send(ex, 200, "application/json; charset=utf-8", tours.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/storage/audioguide/") && path.endsWith(".zip")) {
                String name = path.substring("/storage/audioguide/".length(), path.length() - 4);
                if (name.isEmpty() || name.contains("..") || name.contains("/") || name.contains("\\")) {
                    send(ex, 400, "text/plain", "bad name\n".getBytes());
                    return;
                }
                Path dir = data.resolve("storage").resolve(name);
                if (!Files.isDirectory(dir)) send(ex, 404, "text/plain", "no such content\n".getBytes());
                else send(ex, 200, "application/zip", zip(dir));
            } else {
                send(ex, 404, "text/plain", "not found\n".getBytes());
            }
        } catch (RuntimeException e) { // e.g. malformed tours.json
            System.err.println("CMS stand-in: " + e);
        }
    }

    /** Zips every file under dir, entry names relative to dir with forward slashes. */
    static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) { files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray(); // built in memory so the app gets a Content-Length for its progress bar
    }

    /** Raw JSON text of the value of top-level key `key` in object `json`, or null. */
    static String valueOf(String json, String key) {
        int i = json.indexOf('{') + 1;
        while (i > 0 && i < json.length()) {
            i = skipWs(json, i);
            if (i >= json.length() || json.charAt(i) != '"') return null;
            int keyEnd = end(json, i);                       // key is a string
            String k = json.substring(i + 1, keyEnd - 1);
            int v = skipWs(json, skipWs(json, keyEnd) + 1);  // skip ':'
            int vEnd = end(json, v);
            if (k.equals(key)) return json.substring(v, vEnd);
            i = skipWs(json, vEnd);
            if (i >= json.length() || json.charAt(i) != ',') return null;
            i++;                                             // skip ','
        }
        return null;
    }

    /** Index just past the JSON value starting at i (string, array/object by bracket matching, or scalar). */
    static int end(String s, int i) {
        int depth = 0;
        boolean str = false;
        for (int j = i; j < s.length(); j++) {
            char c = s.charAt(j);
            if (str) { if (c == '\\') j++; else if (c == '"') { str = false; if (depth == 0) return j + 1; } }
            else if (c == '"') str = true;
            else if (c == '[' || c == '{') depth++;
            else if (c == ']' || c == '}') { if (depth == 0) return j; if (--depth == 0) return j + 1; }
            else if (depth == 0 && (c == ',' || Character.isWhitespace(c))) return j;
        }
        return s.length();
    }

    static int skipWs(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
