/*
 * Stand-in for the licence server, for trying the program on this machine. It refuses every
 * licence call of AppLicense (/api/license/<code>, /api/license/account/<code>/<user>,
 * /api/request_refund) with a JSON error, so no licence is ever issued and the program stays Demo.
 * Plain HTTP on 127.0.0.1; no dependencies.
 *
 *   java stubs/LicenseStub.java [port]      (default 8480)
 *
 * Run the program with -Djallavex.server=http://127.0.0.1:<port>.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LicenseStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseStub::handle);
        server.start();
        System.out.println("Licence stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " " + path + " -> refused");
        int status;
        String msg;
        if (path.startsWith("/api/license/") || path.equals("/api/request_refund")) {
            status = 403;
            msg = "This licence server stand-in accepts no licence codes.";
        } else {
            status = 404;
            msg = "Not found: " + path;
        }
        byte[] b = ("{\"error\":\"" + msg + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
