// Stand-in for the vendor's DorlaLix licence backend: a local HTTP server that refuses every call with 403 and {"error": "..."}.
package standin.licence;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LicenceServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("LicenceServer");

    private HttpServer server;

    /** Binds 127.0.0.1 on a free port and starts answering. */
    public LicenceServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::refuse);
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    /** The base URL the mod's api_url / DORLALIX_API_URL points at. */
    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void refuse(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        JsonObject body = new JsonObject();
        body.addProperty("error", "Refused by the licence stand-in (" + exchange.getRequestMethod() + " " + path + ")");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        LOGGER.info("{} {} -> 403", exchange.getRequestMethod(), path);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(403, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
