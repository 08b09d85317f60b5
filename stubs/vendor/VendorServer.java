// Stand-in for the vendor's servers (x.vendor.example, u.vendor.example), which can't be had here.
// Clients reach it as their HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=its port), so a
// GET names the absolute URL; it answers with the file <folder>/<host><path>, with "?<query>" kept
// on the file name when the URL has a query, and 404 when there is no such file.
package vendor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public final class VendorServer {

    private VendorServer() {
    }

    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
            File file = new File(folder, uri.getHost() + uri.getRawPath() + query);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
