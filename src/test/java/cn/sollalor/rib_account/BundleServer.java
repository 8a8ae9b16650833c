/*
 * Runs an HTTP server on a free loopback port that serves the bytes in files by request path, or a
 * 404. The constructor points the JVM's http proxy properties at it, so the app's plain-HTTP
 * requests reach it whatever their host. publish fills /download/version.json and
 * /download/dist.tar. close stops the server and clears the proxy properties, so each test builds
 * one in setUp and closes it in tearDown.
 */
package cn.sollalor.rib_account;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The tests' account-web server: answers BASE_URL's paths, reached through the JVM's proxy settings. */
final class BundleServer implements AutoCloseable {
    /**
     * Maps request path to body. The map is concurrent because the server thread reads it while
     * the test thread publishes or removes entries, such as dropping /download/dist.tar to force a
     * 404.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    BundleServer() throws IOException {
        // Port 0 picks a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Ends the exchange for 404s too, since no body stream was opened for them.
            exchange.close();
        });
        server.start();
        proxyTo(server.getAddress().getPort());
    }

    /**
     * Static, so a test can point the proxy at a closed port to simulate an unreachable server.
     */
    static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Publishes version N with a bundle of index.html (holding the given text) and app.js. */
    void publish(int version, String indexText) throws IOException {
        // For example publish(2, ...) serves {"data": 2}.
        files.put("/download/version.json", ("{\"data\": " + version + "}").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
            // Entries sit under dist/build/h5, so unpacking into the files folder gives the layout
            // that BundleWebViewClient reads.
            add(out, "dist/build/h5/index.html", "<html>" + indexText + "</html>");
            add(out, "dist/build/h5/js/app.js", "console.log('app');");
        }
        files.put("/download/dist.tar", tar.toByteArray());
    }

    private static void add(TarArchiveOutputStream out, String name, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The size must be set before putArchiveEntry, as the tar header records it.
        entry.setSize(data.length);
        out.putArchiveEntry(entry);
        out.write(data);
        out.closeArchiveEntry();
    }

    @Override
    public void close() {
        server.stop(0);
        // Restores direct connections for whatever runs next.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
