// Stand-in for the account-web download server (Constant.BASE_URL), which can't be reached from here.
// Serves the files of a folder that the user fills (download/version.json, download/dist.tar);
// any other path answers 404. Run: java stubs/AccountWebServer.java <folder> <port>
// The app reaches it through -Dhttp.proxyHost/-Dhttp.proxyPort, so requests carry absolute URIs:
// only their path is used.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AccountWebServer {
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("account-web stand-in serving " + root + " on 127.0.0.1:" + args[1]);
    }
}
