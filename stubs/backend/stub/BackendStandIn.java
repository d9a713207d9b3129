package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's web backend (backend.example, images.example, app.example), which can't
 * be had. The app reaches it through the JVM proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=its port), so the host in a URL does not matter, only the path:
 * GET getlist.php (the songs of songs.json), POST register.php (a user id per device),
 * POST feedback.php and entersongexp.php (records kept, answered with status),
 * GET pictures/NAME and songs/NAME (files of those folders, 404 for a name it lacks).
 * Run alone: java stubs/backend/stub/BackendStandIn.java [port] [data folder]
 */
public final class BackendStandIn {

    private static final Pattern FIELD = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|null|true|false|-?[0-9.]+)");

    private final Path dataDir;
    private final Map<String, List<Map<String, String>>> records = new LinkedHashMap<>();
    private final Map<String, String> userIds = new LinkedHashMap<>();
    private HttpServer server;

    public BackendStandIn(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts on the given port (0 for a free one) and returns the port it listens on. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What was posted to register, feedback or entersongexp, oldest first. */
    public synchronized List<Map<String, String>> records(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, Collections.<Map<String, String>>emptyList()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/getlist.php")) {
                String songs = new String(Files.readAllBytes(dataDir.resolve("songs.json")), StandardCharsets.UTF_8);
                send(exchange, 200, "application/json", ("{\"status\":true,\"data\":" + songs + "}").getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".php") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> body = parse(readBody(exchange.getRequestBody()));
                String kind = path.substring(1, path.length() - ".php".length());
                json(exchange, answer(kind, body));
            } else if (path.startsWith("/pictures/") || path.startsWith("/songs/")) {
                Path folder = dataDir.resolve(path.startsWith("/songs/") ? "songs" : "pictures");
                String name = URLDecoder.decode(path.substring(path.indexOf('/', 1) + 1), "UTF-8");
                Path file = folder.resolve(name).normalize();
                if (!name.isEmpty() && file.startsWith(folder) && Files.isRegularFile(file)) {
                    send(exchange, 200, name.endsWith(".png") ? "image/png" : "audio/mpeg", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String answer(String kind, Map<String, String> body) {
        String[] required;
        switch (kind) {
            case "register": required = new String[]{"DeviceId"}; break;
            case "feedback": required = new String[]{"DeviceId", "Mobile", "Name", "Email", "Message"}; break;
            case "entersongexp": required = new String[]{"DeviceId", "Song"}; break;
            default: return "{\"status\":false}";
        }
        for (String field : required) {
            if (body.get(field) == null || body.get(field).isEmpty()) {
                return "{\"status\":false}";
            }
        }
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(body);
        if (kind.equals("register")) {
            String id = userIds.computeIfAbsent(body.get("DeviceId"), device -> String.valueOf(1000 + userIds.size() + 1));
            return "{\"status\":true,\"data\":\"" + id + "\"}";
        }
        return "{\"status\":true}";
    }

    /** A flat JSON object's fields; null stays null, other values keep their text. */
    static Map<String, String> parse(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            String value = matcher.group(3) != null ? unescape(matcher.group(3))
                    : matcher.group(2).equals("null") ? null : matcher.group(2);
            fields.put(unescape(matcher.group(1)), value);
        }
        return fields;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                out.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'u': out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(next);
            }
        }
        return out.toString();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn(Paths.get(args.length > 1 ? args[1] : "stubs/backend"));
        System.out.println("backend stand-in on 127.0.0.1:" + backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
