package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's web backend (backend.example, images.example, app.example), which can't
 * be had. The app reaches it through the JVM proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=its port), so the host in a URL does not matter, only the path. HTTPS comes
 * through the proxy's CONNECT tunnel (https.proxyHost=127.0.0.1, https.proxyPort=tunnelPort()),
 * with a certificate for the three hosts that keytool makes once and clientSocketFactory() trusts:
 * GET getlist.php (the songs of songs.json), POST register.php (a user id per device),
 * POST feedback.php and entersongexp.php (records kept, answered with status), each POST over
 * HTTPS only (403 over plain HTTP), GET pictures/NAME and songs/NAME (files of those folders, 404
 * for a name it lacks).
 * Run alone: java stubs/backend/stub/BackendStandIn.java [port] [data folder]
 */
public final class BackendStandIn {

    private static final Pattern FIELD = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|null|true|false|-?[0-9.]+)");

    private final Path dataDir;
    private final Map<String, List<Map<String, String>>> records = new LinkedHashMap<>();
    private final Map<String, String> userIds = new LinkedHashMap<>();
    private HttpServer server;
    private HttpsServer tlsServer;
    private ServerSocket tunnel;
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static KeyStore keys;

    public BackendStandIn(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts on the given port (0 for a free one) and returns the port it listens on. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(context(true)));
        tlsServer.createContext("/", this::handle);
        tlsServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    daemon(() -> connect(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return server.getAddress().getPort();
    }

    /** The port that takes the proxy's CONNECT requests and leads each to the HTTPS server. */
    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Sockets that trust this stand-in's certificate, as a device with its CA installed would. */
    public static SSLSocketFactory clientSocketFactory() throws IOException {
        return context(false).getSocketFactory();
    }

    private static SSLContext context(boolean server) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            if (server) {
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys(), PASSWORD);
                context.init(factory.getKeyManagers(), null, null);
            } else {
                KeyStore trusted = KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
                trusted.setCertificateEntry("backend", keys().getCertificate("backend"));
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(trusted);
                context.init(null, factory.getTrustManagers(), null);
            }
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A key and a self-signed certificate for backend.example, app.example and images.example. */
    private static synchronized KeyStore keys() throws Exception {
        if (keys == null) {
            Path file = Files.createTempDirectory("stand-in").resolve("keys.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=backend.example", "-ext", "SAN=dns:backend.example,dns:app.example,dns:images.example")
                    .redirectErrorStream(true).start();
            readBody(keytool.getInputStream());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                keys.load(in, PASSWORD);
            }
        }
        return keys;
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "backend stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads a CONNECT request up to its blank line, answers 200, then copies bytes both ways. */
    private void connect(Socket client) {
        try (Socket source = client; Socket target = new Socket("127.0.0.1", tlsServer.getAddress().getPort())) {
            InputStream in = source.getInputStream();
            for (int c, previous = 0; (c = in.read()) != -1 && !(c == '\n' && previous == '\n'); ) {
                if (c != '\r') {
                    previous = c;
                }
            }
            source.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> copy(target, source));
            copy(source, target);
        } catch (IOException e) {
            // the client or the HTTPS server went away
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            copy(from.getInputStream(), to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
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
            } else if (path.endsWith(".php") && !(exchange instanceof HttpsExchange)) {
                send(exchange, 403, "text/plain", "https only".getBytes(StandardCharsets.UTF_8));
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
        copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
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
        System.out.println("backend stand-in on 127.0.0.1:" + backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0)
                + ", its HTTPS tunnel on 127.0.0.1:" + backend.tunnelPort());
    }
}
