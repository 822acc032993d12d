/*
 * Stand-in, not the project's release host: a tiny HTTP server on this machine that answers every
 * request with the latest-release JSON the update checker reads ({"tag_name": "v<version>",
 * "html_url": ...}), for the version given on its command line. Point the plugin at it with
 * -Djustlogs.update-url=http://127.0.0.1:<port>/releases/latest.
 *
 *   java -cp stubs/target/stubs.jar standin.UpdateServer <port> <version>
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateServer implements AutoCloseable {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private UpdateServer(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: UpdateServer <port> <version>");
            System.exit(2);
        }
        UpdateServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("update server on " + s.url() + " answering v" + args[1]);
    }

    /** Listens on 127.0.0.1; port 0 takes a free one (see {@link #port()}). */
    public static UpdateServer start(int port, String version) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        UpdateServer s = new UpdateServer(http);
        http.createContext("/", exchange -> {
            s.requests.incrementAndGet();
            JsonObject release = new JsonObject();
            release.addProperty("tag_name", "v" + version);
            release.addProperty("html_url", "http://127.0.0.1:" + s.port() + "/releases/tag/v" + version);
            byte[] body = release.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address to give the plugin as justlogs.update-url. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/releases/latest";
    }

    /** How many requests were answered so far. */
    public int requests() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
