// Stand-in, not the real service: a small local HTTP server that plays the SDK's config server
// and the promo creatives' host. It serves the files of one folder: GET /<path> answers the file
// <folder>/<path> (a manager's config as <manager id>.json, creatives by their path), 404 for a
// file that is not there. In .json files, {{server}} stands for the server's own address. Byte
// ranges ("Range: bytes=N-") are served for resumed downloads.
//
// Run: java stubs/server/stubserver/StubServer.java <folder> [port]   (port 0 or none: a free one)
// It prints "listening on http://127.0.0.1:<port>" and serves until it is stopped.

package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StubServer {
    private final HttpServer server;
    private final File root;

    private StubServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the folder on this machine's loopback address. */
    public static StubServer start(File root, int port) throws IOException {
        return new StubServer(root, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to give the SDK, such as http://127.0.0.1:8080 */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path).getCanonicalFile();
            if (!"GET".equals(exchange.getRequestMethod())
                    || !file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            // A config names the creatives' host, this server, as {{server}}
            if (file.getName().endsWith(".json")) {
                data = new String(data, StandardCharsets.UTF_8).replace("{{server}}", getUrl())
                        .getBytes(StandardCharsets.UTF_8);
            }
            int from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-")) {
                from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, from, data.length - from);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java StubServer.java <folder> [port]");
            System.exit(2);
        }
        StubServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("listening on " + server.getUrl());
    }
}
