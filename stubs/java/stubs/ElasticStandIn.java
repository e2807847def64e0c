/*
 * Stand-in for an Elasticsearch server, to try and test the importer: no Elasticsearch server can
 * be had here. It does the real work of the only two calls that the importer makes, and no more:
 * POST /_bulk stores each indexed source in memory, POST /{index}/_flush writes the sources of that
 * index to <dataDir>/<index>.json, one JSON document a line.
 * Usage: ElasticStandIn <port> <dataDir> [user pass]; with a user and a password every request needs them.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ElasticStandIn {

    /** Lucene's limit for one term: a longer string value fails its document. */
    private static final int MAX_TERM_BYTES = 32766;
    private static final Map<String, Object> SHARDS = Map.of("total", 1, "successful", 1, "failed", 0);
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Map<String, Object>> indices = new HashMap<>();
    private final Path dataDir;
    private final String authorization;
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        ElasticStandIn es = new ElasticStandIn(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Elasticsearch stand-in is running at http://localhost:" + es.getPort());
    }

    /**
     * Starts serving on the port (0 picks a free one), with basic auth when user and pass are given.
     */
    public ElasticStandIn(int port, Path dataDir, String user, String pass) throws IOException {
        this.dataDir = Files.createDirectories(dataDir);
        this.authorization = user == null || pass == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"security\"");
            reply(exchange, 401, error("security_exception", "missing authentication credentials", 401));
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, error("illegal_argument_exception", "only POST is served", 405));
        } else if (path.length == 2 && "_bulk".equals(path[1])) {
            reply(exchange, 200, bulk(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (path.length == 3 && "_flush".equals(path[2])) {
            flush(exchange, path[1]);
        } else {
            reply(exchange, 404, error("illegal_argument_exception", "no handler for " + exchange.getRequestURI(), 404));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> bulk(String body) throws IOException {
        List<Object> items = new ArrayList<>();
        boolean errors = false;
        String[] lines = body.split("\n");
        // Lines are taken strictly in pairs and only the index action is read, unlike
        // Elasticsearch, whose bulk API also takes create, update and delete, delete having no
        // source line.
        for (int i = 0; i + 1 < lines.length; i += 2) {
            Map<String, Object> action = (Map<String, Object>) mapper.readValue(lines[i], Map.class).get("index");
            Map<String, Object> source = mapper.readValue(lines[i + 1], Map.class);
            String index = (String) action.get("_index");
            // Any _id in the action is ignored and a random one made, whereas Elasticsearch stores
            // the document under a given _id.
            String id = UUID.randomUUID().toString();
            Map<String, Object> item = new LinkedHashMap<>(Map.of("_index", index, "_id", id));
            String immenseField = findImmenseField(source);
            if (immenseField != null) {
                errors = true;
                item.put("status", 400);
                item.put("error", Map.of("type", "illegal_argument_exception",
                        "reason", "Document contains at least one immense term in field=\"" + immenseField + "\" (whose UTF8 encoding is longer than the max length " + MAX_TERM_BYTES + ")"));
            } else {
                indices.computeIfAbsent(index, name -> new LinkedHashMap<>()).put(id, source);
                item.putAll(Map.of("status", 201, "result", "created", "_version", 1, "_shards", SHARDS));
            }
            items.add(Map.of("index", item));
        }
        return Map.of("took", 1, "errors", errors, "items", items);
    }

    private String findImmenseField(Map<String, Object> source) {
        for (Map.Entry<String, Object> field : source.entrySet()) {
            Collection<?> values = field.getValue() instanceof Collection<?> list ? list : List.of(String.valueOf(field.getValue()));
            for (Object value : values) {
                if (String.valueOf(value).getBytes(StandardCharsets.UTF_8).length > MAX_TERM_BYTES) {
                    return field.getKey();
                }
            }
        }
        return null;
    }

    private void flush(HttpExchange exchange, String index) throws IOException {
        Map<String, Object> documents = indices.get(index);
        if (documents == null) {
            reply(exchange, 404, error("index_not_found_exception", "no such index [" + index + "]", 404));
            return;
        }
        List<String> lines = new ArrayList<>();
        for (Object document : documents.values()) {
            lines.add(mapper.writeValueAsString(document));
        }
        Files.write(dataDir.resolve(index + ".json"), lines);
        reply(exchange, 200, Map.of("_shards", SHARDS));
    }

    private static Map<String, Object> error(String type, String reason, int status) {
        Map<String, Object> cause = Map.of("type", type, "reason", reason);
        return Map.of("error", Map.of("root_cause", List.of(cause), "type", type, "reason", reason), "status", status);
    }

    private void reply(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
