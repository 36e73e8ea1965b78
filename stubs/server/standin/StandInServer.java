package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers that the app calls by fixed https host names, which this
 * machine cannot reach: the picture hosts of BitmapLoader (ipfs.sweb.ru, images.example),
 * Wikidata's wbgetentities API (www.wikidata.org) and the stats API of postApiRequest
 * (quiz-api.example). It serves the project's own data on 127.0.0.1:443: the pictures of
 * stubs/server/pictures, the entities of stubs/server/wikidata.tsv, and it appends each stats
 * post to target/standin/stats.log. Runs reach it through stubs/server/hosts and the trust store
 * that make-cert.sh makes. Start it alone with: java stubs/server/standin/StandInServer.java
 */
public final class StandInServer {
    public static final Path STATS_LOG = Path.of("target/standin/stats.log");
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        if (!start()) throw new IllegalStateException("port 443 is taken");
        System.out.println("Stand-in server on https://127.0.0.1:443");
    }

    /**
     * For tests: starts the server, on daemon threads that end with the tests, unless one already
     * listens on the port.
     */
    public static void ensureRunning() throws Exception {
        Exception[] failure = new Exception[1];
        Thread starter = new Thread(() -> {
            try {
                start();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        if (failure[0] != null) throw failure[0];
    }

    /** Starts the server unless one already listens on the port; false when another one does. */
    private static synchronized boolean start() throws Exception {
        if (server != null) return true;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/standin/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return false;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.start();
        return true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/ipfs/")) {
                Path picture = Path.of("stubs/server/pictures", path.substring(path.lastIndexOf('/') + 1) + ".png");
                if (Files.exists(picture)) reply(exchange, 200, "image/png", Files.readAllBytes(picture));
                else reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/w/api.php")) {
                // Only the URL query is read, so parameters sent in a POST body are lost, though
                // the real api.php accepts them there; action, props and format are ignored, and
                // the answer is always sitelinks JSON.
                reply(exchange, 200, "application/json", entities(query(exchange.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/api/")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Files.createDirectories(STATS_LOG.getParent());
                Files.writeString(STATS_LOG, path.substring(5) + " " + body + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                reply(exchange, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** wbgetentities with props=sitelinks: the sitelinks of each id, only those of sitefilter. */
    private static byte[] entities(Map<String, String> params) throws IOException {
        List<String> rows = Files.readAllLines(Path.of("stubs/server/wikidata.tsv"), StandardCharsets.UTF_8);
        StringBuilder json = new StringBuilder("{\"entities\":{");
        String[] ids = params.getOrDefault("ids", "").split("\\|");
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            StringBuilder links = new StringBuilder();
            boolean known = false;
            for (String row : rows) {
                String[] f = row.split("\t");
                if (row.startsWith("#") || f.length < 3 || !("Q" + f[0]).equals(id)) continue;
                known = true;
                // One exact site must match: without sitefilter no sitelinks come back, and a list
                // such as enwiki|ruwiki matches nothing, while Wikidata returns all sitelinks or
                // each listed site.
                if (f[1].equals(params.get("sitefilter")))
                    links.append('"').append(f[1]).append("\":{\"site\":\"").append(f[1]).append("\",\"title\":\"")
                            .append(escape(f[2])).append("\",\"badges\":[]}");
            }
            json.append(i > 0 ? "," : "").append('"').append(id).append("\":{\"id\":\"").append(id).append('"')
                    .append(known ? ",\"type\":\"item\",\"sitelinks\":{" + links + "}}" : ",\"missing\":\"\"}");
        }
        return json.append("},\"success\":1}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c > 126) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
