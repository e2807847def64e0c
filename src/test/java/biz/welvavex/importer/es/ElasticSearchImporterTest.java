/*
 * Runs ElasticSearchImporter against a local ElasticStandIn server with basic auth, on zip
 * archives written into the temporary backup folder through DocumentFileHandler. System.out and
 * System.err go to in-memory buffers during each test so the summary and error lines can be
 * asserted, and are restored before the server stops. Stored documents are read back from the
 * JSON-lines file the server writes for each flushed index.
 */
package biz.welvavex.importer.es;

import biz.welvavex.indexexporter.DocumentFileHandler;
import biz.welvavex.indexexporter.Main;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ElasticStandIn;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ElasticSearchImporterTest {

    @TempDir
    Path backup;
    @TempDir
    Path data;
    private ElasticStandIn elastic;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;

    @BeforeEach
    void start() throws Exception {
        // Port 0 takes a free port, and the user and password must match the ones importBackup
        // passes, or each request gets 401.
        elastic = new ElasticStandIn(0, data, "elastic", "secret");
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        System.setOut(stdout);
        System.setErr(stderr);
        elastic.stop();
    }

    private Main.ReturnCode importBackup() throws Exception {
        return new ElasticSearchImporter("http://localhost:" + elastic.getPort(), "elastic", "secret", backup).importIndices();
    }

    /**
     * Writes <indexPath>.zip with one exportDoc entry per document, numbered from doc-1; a
     * non-null brokenEntry is written raw as the next entry, so two documents plus one broken
     * entry gives doc-3.json.
     */
    private void writeArchive(String index, List<Map<String, Object>> docs, String brokenEntry) throws Exception {
        DocumentFileHandler handler = new DocumentFileHandler(backup);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(handler.indexPath(index) + ".zip"))) {
            for (int i = 0; i < docs.size(); i++) {
                handler.exportDoc(docs.get(i), zos, "doc-" + (i + 1));
            }
            if (brokenEntry != null) {
                zos.putNextEntry(new ZipEntry("doc-" + (docs.size() + 1) + ".json"));
                zos.write(brokenEntry.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private List<Map<?, ?>> flushed(String index) throws Exception {
        List<Map<?, ?>> docs = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(index + ".json"))) {
            docs.add(new ObjectMapper().readValue(line, Map.class));
        }
        return docs;
    }

    @Test
    void importsEveryArchiveWithTheFieldRules() throws Exception {
        // The server refuses values above 32766 bytes, so this value passes there, while overLong
        // + "x", at 32767 bytes, is refused.
        String overLong = "é".repeat(16383); // 32766 UTF-8 bytes
        writeArchive("conceptdata", List.of(
                Map.of("id", "c1", "label", "cat", "label_sensitive", "x", "label_ngram", "x", "label_raw", "x", "data", overLong),
                Map.of("id", "c2", "data", "short")), null);
        writeArchive("tfidf", List.of(Map.of("id", "t1", "title_text", "x", "term", "cat")), null);
        writeArchive("articles", List.of(Map.of("id", "a1"), Map.of("id", "a2", "body", overLong + "x")), null);

        assertEquals(Main.ReturnCode.FAILURE, importBackup());

        // The data of c1 is 32766 bytes, which the server would accept, so its emptied data and
        // the dropped label_ fields are expected from the importer itself.
        assertEquals(List.of(Map.of("id", "c1", "label", "cat", "data", ""), Map.of("id", "c2", "data", "short")), flushed("conceptdata"));
        assertEquals(List.of(Map.of("id", "t1", "term", "cat")), flushed("tfidf"));
        // The 32767-byte body of a2 is refused, leaving only a1 and the doc-2.json error line.
        assertEquals(List.of(Map.of("id", "a1")), flushed("articles"));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("Failed to index file doc-2.json"));
        String summary = out.toString(StandardCharsets.UTF_8);
        // (?s) lets .* span lines and " +" allows any column padding in the summary table.
        assertTrue(summary.matches("(?s).*conceptdata +Warning +2 .*"), summary);
        assertTrue(summary.matches("(?s).*tfidf +Success +1 .*"), summary);
        assertTrue(summary.matches("(?s).*articles +Failure +1 .*"), summary);
    }

    @Test
    void reportsAnArchiveThatBreaksOff() throws Exception {
        writeArchive("articles", List.of(Map.of("id", "a1"), Map.of("id", "a2")), "not json");

        // The broken third entry must end the import with FAILURE, reporting the two documents
        // sent before it.
        assertEquals(Main.ReturnCode.FAILURE, importBackup());
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Imported 2 of 3 documents before failure."));
    }
}
