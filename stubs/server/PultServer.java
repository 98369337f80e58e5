/*
 * Stand-in for the pult's API server and the update server, which can't be had here: a small
 * working server on the JDK's own HTTP server, on the loopback address.
 *   POST /api/join-code          {"code":…,"deviceId":…} → a new token for a code it was given
 *   GET  /api/operator/context   Authorization: Bearer <token> → 200 for a token it issued
 *   GET  /app/<file>             the files of the release folder (latest.json and the APK it names)
 * Run: PultServer PORT RELEASE_FOLDER CODE=Court [CODE=Court …]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PultServer {

    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer http;
    /** code → court */
    private final Map<String, String> courts;
    /** issued token → court */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Path release;
    private final SecureRandom random = new SecureRandom();

    /** Starts at once; port 0 takes a free one. */
    public PultServer(int port, Map<String, String> courts, Path release) throws IOException {
        this.courts = new HashMap<>(courts);
        this.release = release.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/join-code", this::join);
        http.createContext("/api/operator/context", this::context);
        http.createContext("/app/", this::file);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void join(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, json("message", "Только POST"));
            return;
        }
        Matcher m = CODE.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String court = m.find() ? courts.get(m.group(1).replaceAll("\\\\(.)", "$1")) : null;
        if (court == null) {
            send(ex, 404, json("message", "Такого кода нет — проверьте его или попросите новый у администратора"));
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), court);
        send(ex, 200, ("{\"token\":\"" + token + "\",\"name\":" + quote(court) + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void context(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String court = auth != null && auth.startsWith("Bearer ")
                ? tokens.get(auth.substring("Bearer ".length())) : null;
        if (court == null) {
            send(ex, 401, json("message", "Доступ не действует"));
        } else {
            send(ex, 200, json("name", court));
        }
    }

    private void file(HttpExchange ex) throws IOException {
        Path file = release.resolve(ex.getRequestURI().getPath().substring("/app/".length())).normalize();
        if (!file.startsWith(release) || !Files.isRegularFile(file)) {
            send(ex, 404, json("message", "Нет такого файла"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json")
                ? "application/json" : "application/vnd.android.package-archive");
        send(ex, 200, Files.readAllBytes(file));
    }

    private static byte[] json(String key, String value) {
        return ("{\"" + key + "\":" + quote(value) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        if (!ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: PultServer PORT RELEASE_FOLDER CODE=Court [CODE=Court …]");
            System.exit(2);
        }
        Map<String, String> courts = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            courts.put(pair[0], pair.length > 1 ? pair[1] : pair[0]);
        }
        PultServer server = new PultServer(Integer.parseInt(args[0]), courts, Paths.get(args[1]));
        System.out.println("listening on http://127.0.0.1:" + server.port());
    }
}
