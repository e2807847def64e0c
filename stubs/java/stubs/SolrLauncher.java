/*
 * Launcher of a real Solr, started from Maven packages (Solr 9's JettySolrRunner), to try and test
 * the exporter. It serves a copy of the solr home in stubs/solr, so stubs/ stays clean.
 * Usage: SolrLauncher <port> [user pass]; with a user and a password every request needs them.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;
import org.apache.solr.security.Sha256AuthenticationProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

public class SolrLauncher {

    public static void main(String[] args) throws Exception {
        JettySolrRunner solr = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Solr is running at " + solr.getBaseUrl());
    }

    /**
     * Starts Solr on the port (0 picks a free one), with basic auth when user and pass are given.
     */
    public static JettySolrRunner start(int port, String user, String pass) throws Exception {
        Path source = Path.of("stubs", "solr");
        Path home = Files.createTempDirectory("solr-home");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.toList()) {
                Path target = home.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        if (user != null && pass != null) {
            Map<String, Object> authentication = Map.of("class", "solr.BasicAuthPlugin", "blockUnknown", true,
                    "credentials", Map.of(user, Sha256AuthenticationProvider.getSaltedHashedValue(pass)));
            Files.writeString(home.resolve("security.json"), new ObjectMapper().writeValueAsString(Map.of("authentication", authentication)));
        }
        JettySolrRunner solr = new JettySolrRunner(home.toString(), JettyConfig.builder().setPort(port).setContext("/solr").build());
        solr.start();
        return solr;
    }
}
