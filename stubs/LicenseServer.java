/*
 * Stand-in for the licence server behind license.licenseUrl, which cannot be had here.
 * Run: java stubs/LicenseServer.java PORT
 * It prints the query of each request (cpuSerial, mainBoardSerial, diskSerial, ipAddress) and
 * always refuses: it answers {"code":403,...} and hands out no licence.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println("licence request: " + exchange.getRequestURI().getQuery());
            byte[] body = "{\"code\":403,\"msg\":\"no licence for this machine\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("licence server stand-in listening on localhost:" + args[0]);
    }
}
