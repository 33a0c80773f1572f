// STAND-IN for the servers the app talks to, run on this machine: `java stubs/LocalServer.java [PORT]`
// (the port defaults to DEVTOOL_SERVER_PORT, else 8765; the app finds it through the same
// `-Ddevtool.serverPort` / DEVTOOL_SERVER_PORT setting). It prints "listening on PORT" once ready.
//
// POST /license/activate  the license server: it refuses every key (403, "valid": false), naming the
//                           machine id the request carried.
// GET /plugins/catalogue    the plugin marketplace: one entry per folder in stubs/marketplace (or the
//                           folder DEVTOOL_MARKETPLACE_DIR names): its plugin.json plus its package's size.
// GET /plugins/download/ID  the plugin's package: its folder, zipped, with the JAR the build made of its
//                           stand-in code (stubs/plugins/ID, built into target/stub-plugins/ID).
// GET /updates/feed         the release feed: one entry per folder in stubs/releases: its release.json
//                           (tag, date, notes) plus its package's size, SHA-256 and download path.
// GET /updates/download/V   release V's package: its folder, zipped (a text file, no program).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LocalServer {
    public static void main(String[] args) throws IOException {
        String env = System.getenv("DEVTOOL_SERVER_PORT");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : env != null ? Integer.parseInt(env) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/license/activate", exchange -> {
            Matcher machine = Pattern.compile("\"machineId\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String id = machine.find() ? " for machine " + machine.group(1) : "";
            reply(exchange, 403, "{\"valid\":false,\"message\":\"The license server refused this key" + id + ".\"}");
        });
        String folder = System.getenv("DEVTOOL_MARKETPLACE_DIR");
        Path marketplace = Path.of(folder != null ? folder : "stubs/marketplace");
        server.createContext("/plugins/catalogue", exchange -> {
            List<String> entries = new ArrayList<>();
            for (Path plugin : plugins(marketplace)) {
                String manifest = Files.readString(plugin.resolve("plugin.json")).trim();
                entries.add("{\"sizeBytes\":" + pack(plugin).length + "," + manifest.substring(1));
            }
            reply(exchange, 200, "[" + String.join(",", entries) + "]");
        });
        server.createContext("/plugins/download/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/plugins/download/".length());
            Path plugin = plugins(marketplace).stream().filter(p -> p.getFileName().toString().equals(id)).findFirst().orElse(null);
            if (plugin == null) {
                reply(exchange, 404, "{\"message\":\"no plugin " + id + "\"}");
                return;
            }
            byte[] body = pack(plugin);
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Each release is packed once, so the feed's size and checksum always match the download.
        Map<String, byte[]> releases = new TreeMap<>();
        for (Path release : folders(Path.of("stubs/releases"), "release.json")) {
            releases.put(release.getFileName().toString(), pack(release));
        }
        server.createContext("/updates/feed", exchange -> {
            List<String> entries = new ArrayList<>();
            for (Map.Entry<String, byte[]> release : releases.entrySet()) {
                String manifest = Files.readString(Path.of("stubs/releases", release.getKey(), "release.json")).trim();
                entries.add("{\"size\":" + release.getValue().length + ",\"sha256\":\"" + sha256(release.getValue())
                        + "\",\"url\":\"/updates/download/" + release.getKey() + "\"," + manifest.substring(1));
            }
            reply(exchange, 200, "{\"releases\":[" + String.join(",", entries) + "]}");
        });
        server.createContext("/updates/download/", exchange -> {
            byte[] body = releases.get(exchange.getRequestURI().getPath().substring("/updates/download/".length()));
            if (body == null) {
                reply(exchange, 404, "{\"message\":\"no such release\"}");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/", exchange -> reply(exchange, 404, "{\"message\":\"not found\"}"));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    /** The marketplace's plugins: its folders that hold a plugin.json, by name. */
    private static List<Path> plugins(Path marketplace) throws IOException {
        try (Stream<Path> children = Files.list(marketplace)) {
            return children.filter(p -> Files.isRegularFile(p.resolve("plugin.json"))).sorted().toList();
        }
    }

    /** The plugin's folder as a zip, its files at the top, and the JAR the build made of its code; the same bytes each time. */
    private static byte[] pack(Path plugin) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Path built = Path.of("target/stub-plugins").resolve(plugin.getFileName());
        try (ZipOutputStream zip = new ZipOutputStream(bytes);
             Stream<Path> files = Stream.concat(Files.list(plugin), Files.isDirectory(built) ? Files.list(built) : Stream.empty())) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                // A fixed entry time, so a package's bytes (and checksum) are the same at each start.
                ZipEntry entry = new ZipEntry(file.getFileName().toString());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The folders in [parent] that hold [manifest], by name. */
    private static List<Path> folders(Path parent, String manifest) throws IOException {
        try (Stream<Path> children = Files.list(parent)) {
            return children.filter(p -> Files.isRegularFile(p.resolve(manifest))).sorted().toList();
        }
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
