/*
 * Runs an HTTP server bound to localhost that answers every POST with 200 and "{}" after adding
 * its path, headers and body to posts and printing them. Any other method is served from the
 * folder: a path that does not resolve to a file inside the folder gets 404, a .png file goes out
 * as image/png and every other file as application/json.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's servers (event report endpoint, remote config download, notification
 * images), which are not part of this project. It listens on this machine only, serves the files
 * of a folder on GET, and records each POST it receives (path, headers, body), printing it and
 * answering 200.
 *
 * Run: java stubs/host/stubserver/StubServer.java PORT FOLDER
 */
public class StubServer {

    public static class Post {
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        Post(String path, Map<String, List<String>> headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    public final List<Post> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final File folder;

    public StubServer(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            posts.add(new Post(path, exchange.getRequestHeaders(), body));
            System.out.println("StubServer POST " + path + " " + exchange.getRequestHeaders() + " " + body);
            respond(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
            respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = file.getName().endsWith(".png") ? "image/png" : "application/json";
        respond(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        inputStream.transferTo(outputStream);
        return outputStream.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        new StubServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("StubServer on http://localhost:" + args[0] + "/ serving " + args[1]);
    }
}
