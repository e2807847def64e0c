/*
 * Starts one real Solr through SolrLauncher for the whole class, with basic auth, and fills the
 * cores articles, concepts and geo before SolrExporter runs against it. The server and its URL are
 * static and shared, so tests only read the cores, and results are checked in the zip files
 * written to a per-test temporary folder. The failure test starts a second, unauthenticated Solr
 * of its own and stops it in a finally block.
 */
package biz.welvavex.indexexporter;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.Http2SolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.embedded.JettySolrRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.SolrLauncher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SolrExporterTest {

    private static JettySolrRunner solr;
    private static String solrUrl;

    @BeforeAll
    static void startSolr() throws Exception {
        solr = SolrLauncher.start(0, "solr", "secret");
        solrUrl = solr.getBaseUrl().toString();
        // These counts feed assertExported: 1001 means entries doc-1.json to doc-1001.json and ids
        // articles-0 to articles-1000.
        createCore(solrUrl, "solr", "secret", "articles", 1001);
        createCore(solrUrl, "solr", "secret", "concepts", 2);
        createCore(solrUrl, "solr", "secret", "geo", 1);
    }

    @AfterAll
    static void stopSolr() throws Exception {
        solr.stop();
    }

    /**
     * A null user builds the client without basic auth; each document gets id <core>-<i> and
     * title_text "title <i>", and the commit makes them visible to the exporter's queries.
     */
    static void createCore(String url, String user, String pass, String core, int docs) throws Exception {
        Http2SolrClient.Builder builder = new Http2SolrClient.Builder(url);
        if (user != null) {
            builder.withBasicAuthCredentials(user, pass);
        }
        try (SolrClient client = builder.build()) {
            CoreAdminRequest.Create create = new CoreAdminRequest.Create();
            create.setCoreName(core);
            create.setConfigSet("plain");
            create.process(client);
            List<SolrInputDocument> documents = new ArrayList<>();
            for (int i = 0; i < docs; i++) {
                SolrInputDocument doc = new SolrInputDocument();
                doc.addField("id", core + "-" + i);
                doc.addField("title_text", "title " + i);
                documents.add(doc);
            }
            client.add(core, documents);
            client.commit(core);
        }
    }

    @Test
    void exportsEveryCoreButGeoIntoOneZipEach(@TempDir Path backup) throws Exception {
        // The trailing slash on the URL is part of what the test expects the exporter to accept.
        new SolrExporter(solrUrl + "/", "solr", "secret", backup).exportIndices();

        // Comparing the full set of names checks that geo gets no zip and that nothing else is
        // written.
        assertEquals(Set.of("articles.zip", "concepts.zip"), Set.of(backup.toFile().list()));
        assertExported(backup.resolve("articles.zip"), "articles", 1001);
        assertExported(backup.resolve("concepts.zip"), "concepts", 2);
    }

    /**
     * Each entry must parse as a JSON object with exactly the keys id and title_text, and distinct
     * entry names and distinct ids must both number docs, so no document is lost or exported
     * twice.
     */
    private static void assertExported(Path zip, String core, int docs) throws Exception {
        Set<String> names = new HashSet<>();
        Set<String> ids = new HashSet<>();
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            for (ZipEntry entry : zipFile.stream().toList()) {
                names.add(entry.getName());
                Map<?, ?> doc = new ObjectMapper().readValue(zipFile.getInputStream(entry), Map.class);
                assertEquals(Set.of("id", "title_text"), doc.keySet());
                ids.add((String) doc.get("id"));
            }
        }
        assertEquals(docs, names.size());
        assertTrue(names.contains("doc-1.json") && names.contains("doc-" + docs + ".json"));
        assertEquals(docs, ids.size());
        assertTrue(ids.contains(core + "-0") && ids.contains(core + "-" + (docs - 1)));
    }

    @Test
    void failsWithoutAnythingToExport(@TempDir Path backup) throws Exception {
        IndexExportException wrongPass = assertThrows(IndexExportException.class,
                () -> new SolrExporter(solrUrl, "solr", "wrong", backup).exportIndices());
        assertEquals("Unauthorized access to Solr server. Credentials might be wrong.", wrongPass.getMessage());

        // No credentials here, and the only core is geo, which export skips, so the exporter finds
        // nothing.
        JettySolrRunner onlyGeo = SolrLauncher.start(0, null, null);
        try {
            createCore(onlyGeo.getBaseUrl().toString(), null, null, "geo", 1);
            IndexExportException none = assertThrows(IndexExportException.class,
                    () -> new SolrExporter(onlyGeo.getBaseUrl().toString(), null, null, backup).exportIndices());
            assertEquals("No indices to export", none.getMessage());
        } finally {
            onlyGeo.stop();
        }
        // Neither failure may leave a file, not even an empty zip, in backup.
        assertFalse(Files.list(backup).findAny().isPresent());
    }
}
