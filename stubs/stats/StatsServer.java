/*
 * Stand-in for the stats server behind the heartbeat, which can't be had here: an HTTP server on
 * 127.0.0.1 that answers every request with "ok" and records its query. The host points the
 * stats.url setting at url().
 */
package stats;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Each request's raw query is queued for nextQuery in arrival order, whatever its path, and a
 * request with no query is queued as the text "null".
 */
public final class StatsServer {
    private final HttpServer server;
    private final BlockingQueue<String> queries = new LinkedBlockingQueue<>();

    private StatsServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StatsServer start() throws IOException {
        StatsServer stats = new StatsServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        stats.server.createContext("/", exchange -> {
            stats.queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        stats.server.start();
        return stats;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stats.php";
    }

    /** The next query received, waiting up to millis for it; null when none came. */
    public String nextQuery(long millis) throws InterruptedException {
        return queries.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
