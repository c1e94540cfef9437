/*
 * Every path and method gets the same 403 with a fixed text body, written inside the handler.
 */
package stubs.localenv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the local licence (monitor) server that LicenseChecker asks at GET /license on the port of the
 * "monitor" internal module. It refuses every request with 403: it makes no key or hash and has no switch to
 * accept, so the licence check stays in force and the jobs behind it stay blocked.
 */
public final class LicenceRefuser {
    private LicenceRefuser() {
    }

    /** Starts the stand-in (port 0: a free one); stop(0) on the result stops it. */
    public static HttpServer start(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "no licence server here\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
