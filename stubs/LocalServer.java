// STAND-IN for the servers the app talks to, run on this machine: `java stubs/LocalServer.java [PORT]`
// (the port defaults to DEVTOOL_SERVER_PORT, else 8765; the app finds it through the same
// `-Ddevtool.serverPort` / DEVTOOL_SERVER_PORT setting). It prints "listening on PORT" once ready.
//
// POST /license/activate  the license server: it refuses every key (403, "valid": false).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LocalServer {
    public static void main(String[] args) throws IOException {
        String env = System.getenv("DEVTOOL_SERVER_PORT");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : env != null ? Integer.parseInt(env) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/license/activate", exchange -> {
            exchange.getRequestBody().readAllBytes();
            reply(exchange, 403, "{\"valid\":false,\"message\":\"The license server refused this key.\"}");
        });
        server.createContext("/", exchange -> reply(exchange, 404, "{\"message\":\"not found\"}"));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
