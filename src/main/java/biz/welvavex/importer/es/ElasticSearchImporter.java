/*
 * Migrates exported index archives into Elasticsearch: each ".zip" in the backup directory is one
 * index named after the file, and each zip entry is one JSON document. importIndices walks the
 * archives in listing order and calls importZippedIndex, which parses each entry, strips
 * index-specific fields and queues it on a BulkIngester. The ingester's listener runs as bulk
 * responses arrive and adds the count of successful items per index to indexDocumentsMap.
 * importZippedIndex reads that shared total after closing the ingester to decide the index's
 * result, and those results feed the summary table and the worst code.
 */
package biz.welvavex.importer.es;

import biz.welvavex.indexexporter.Main;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._helpers.bulk.BulkIngester;
import co.elastic.clients.elasticsearch._helpers.bulk.BulkListener;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;
import co.elastic.clients.elasticsearch.indices.FlushRequest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ElasticSearchImporter {

    private static final String CONCEPT_DATA_INDEX_NAME = "conceptdata";
    private static final String TFIDF_INDEX_NAME = "tfidf";
    /**
     * Upper bound of operations per bulk request; buildBulkIngester also sends pending operations
     * once a second however few are queued.
     */
    private static final int BULK_SIZE = 5000;
    private final ElasticsearchClient esClient;
    private final ObjectMapper objectMapper;
    /**
     * Documents acknowledged without error, per index name as reported in bulk responses; written
     * only by the bulk listener and kept across all archives of one run.
     */
    private final Map<String, Long> indexDocumentsMap = new HashMap<>();
    /**
     * Result per index name taken from the zip file name; read by getWorstReturnCode and the
     * summary table.
     */
    private final Map<String, Main.ReturnCode> indexImportResults = new HashMap<>();
    private final Path backupPath;

    /**
     * @param elasticUrl Elastic Index Urls. May contain a custom path or port
     * @param user User used for elasticSearch client. May be null.
     * @param pass Password for provided user. May be null.
     * @param backupPath directory containing the zip archives exported by SolrExporter.
     */
    public ElasticSearchImporter(String elasticUrl, String user, String pass, Path backupPath) {
        this.esClient = ElasticClient.getEsClient(elasticUrl, user, pass);
        this.backupPath = backupPath;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Import all previously exported indices from solr.
     * @return The worst return code of all imported indices
     * @throws IndexImportException When the exported zip files could not be listed or processed
     */
    public Main.ReturnCode importIndices() throws IndexImportException {
        // Any path whose file name ends in ".zip" is treated as an archive and other files are
        // ignored; try-with-resources closes the directory handle that Files.list holds open.
        try (Stream<Path> dirContentStream = Files.list(this.backupPath).filter(path -> path.getFileName().toString().endsWith(".zip"))) {

            List<Path> backUpZips = dirContentStream.toList();
            for (Path zipPath : backUpZips) {
                String indexName = getIndexName(zipPath);
                // importZippedIndex catches its own exceptions and returns FAILURE, so one broken
                // archive does not stop the remaining ones.
                Main.ReturnCode returnCode = importZippedIndex(zipPath);
                this.indexImportResults.put(indexName, returnCode);
            }

            printMigrationResultInfo();
            return getWorstReturnCode(this.indexImportResults);
        } catch (Exception ex) {
            // Any exception thrown in the loop or while printing the summary is reported with this
            // listing message as well, keeping the original as the cause.
            throw new IndexImportException("Cannot list exported zip files in directory " + this.backupPath, ex);
        }
    }

    /**
     * Precedence is FAILURE over WARNING over SUCCESS; an empty map, as for a directory without
     * zip files, yields SUCCESS.
     */
    private Main.ReturnCode getWorstReturnCode(Map<String, Main.ReturnCode> results) {
        if (results.containsValue(Main.ReturnCode.FAILURE)) {
            return Main.ReturnCode.FAILURE;
        } else if (results.containsValue(Main.ReturnCode.WARNING)) {
            return Main.ReturnCode.WARNING;
        }
        return Main.ReturnCode.SUCCESS;
    }

    /**
     * Returns FAILURE when documents were refused or any step threw, WARNING when conceptdata
     * values had to be blanked, and SUCCESS otherwise.
     */
    private Main.ReturnCode importZippedIndex(Path zipFilePath) {
        String indexName = getIndexName(zipFilePath);
        printLine();
        printMessage("Start migration of index: " + indexName);
        printLine();

        // -1 marks that the archive was never opened, so the failure message leaves out the
        // "Imported x of y" part.
        int numberOfEntries = -1;
        int importedDocuments = 0;
        try (ZipFile zipFile = new ZipFile(zipFilePath.toFile()); BulkIngester<String> bulkIngester = buildBulkIngester()) {
            numberOfEntries = zipFile.size();

            // An empty archive returns early, and the ingester is closed with nothing queued.
            if (numberOfEntries == 0) {
                printMessage("No documents to import for index '" + indexName + "'");
                return Main.ReturnCode.SUCCESS;
            }

            printMessage("Number of documents in index export for '" + indexName + "' is " + numberOfEntries);
            int removedDataFields = 0;

            for (Iterator<? extends ZipEntry> it = zipFile.entries().asIterator(); it.hasNext(); ) {
                ZipEntry entry = it.next();
                String docName = entry.getName();
                // Each entry is parsed as a generic JSON object; an entry that is not a JSON
                // object makes readValue throw, which fails the whole index.
                Map<String, Object> jsonMap = objectMapper.readValue(zipFile.getInputStream(entry), new TypeReference<>() {
                });
                removeNonImportFields(jsonMap, indexName);
                if (removeLongDataFields(jsonMap, indexName)) {
                    removedDataFields++;
                }
                // The entry name is the operation's context so the listener can name the file of a
                // refused document; importedDocuments counts queued documents, not acknowledged
                // ones.
                bulkIngester.add(op -> op.index(idx -> idx.index(indexName).document(jsonMap)), docName);
                importedDocuments++;
            }

            // Send all pending bulk requests and wait for their responses; flush() alone does not wait
            bulkIngester.close();

            printMessage("Flushing data of index " + indexName + " to disk.");

            // This runs after the ingester is closed, so every bulk request is answered before the
            // index flush is requested.
            esClient.indices().flush(FlushRequest.of(b -> b.index(indexName)));

            // Documents that no bulk response counted as indexed were refused or never sent. They are
            // lost, so they fail the import of this index.
            long failedDocuments = importedDocuments - indexDocumentsMap.getOrDefault(indexName, 0L);
            // Example: 12000 documents queued and one response reporting 2 item errors leave a
            // tally of 11998, so failedDocuments is 2. A request that could not be sent adds
            // nothing, so all its documents count here.
            if (failedDocuments > 0) {
                printMessage(failedDocuments + " of " + numberOfEntries + " documents could not be imported into index " + indexName + ".");
                return Main.ReturnCode.FAILURE;
            }

            // Reached only when every queued document was acknowledged.
            if (removedDataFields > 0) {
                printMessage("Some data had to be removed from " + removedDataFields + " documents in the conceptdata index. Rebuilding your extraction model might solve any issues.");
                // Indicate a warning to the user
                return Main.ReturnCode.WARNING;
            }

            return Main.ReturnCode.SUCCESS;
        } catch (Exception e) {
            String baseMessage = "Something went wrong while importing files from  " + indexName + ".";
            if (numberOfEntries >= 0) {
                baseMessage = baseMessage + " Imported " + importedDocuments + " of " + numberOfEntries + " documents before failure.";
            }

            printMessage(baseMessage + "\nMessage: " + e.getMessage());
            return Main.ReturnCode.FAILURE;
        }
    }

    /**
     * Matching is by key suffix: in conceptdata, "title_ngram" and "raw" are dropped but "rawtext"
     * is kept. Any other index name removes nothing.
     */
    private void removeNonImportFields(Map<String, Object> jsonMap, String indexName) {
        List<String> removals;

        switch (indexName) {
            case CONCEPT_DATA_INDEX_NAME:
                removals = List.of("sensitive", "ngram", "raw");
                break;
            case TFIDF_INDEX_NAME:
                removals = List.of("text");
                break;
            default:
                // Other indices do not require removal of fields
                removals = List.of();
                break;
        }

        // Removing through the iterator allows deleting while walking the key set; the map's own
        // remove would make this fail-fast iterator throw on its next step.
        for (Iterator<String> iterator = jsonMap.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            for (String removal : removals) {
                if (key.endsWith(removal)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Only conceptdata documents with a "data" key are checked; the field is kept but emptied. A
     * non-string value makes the cast throw, which fails the index import.
     */
    private boolean removeLongDataFields(Map<String, Object> jsonMap, String indexName) {
        if (CONCEPT_DATA_INDEX_NAME.equals(indexName) && jsonMap.containsKey("data")) {
            String value = (String) jsonMap.get("data");
            int length = value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
            // Length is counted in UTF-8 bytes: 20000 two-byte characters are 40000 bytes and get
            // blanked, while 30000 ASCII characters pass.
            if (length > 32765) {
                jsonMap.put("data", "");
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * A new ingester is built for each archive, so its operations all target one index and closing
     * it drains only that index.
     */
    private BulkIngester<String> buildBulkIngester() {
        return BulkIngester.of(b -> b.client(esClient)
                .maxOperations(BULK_SIZE)
                .flushInterval(1, TimeUnit.SECONDS)
                .listener(bulkListener())
        );
    }

    private BulkListener<String> bulkListener() {
        return new BulkListener<>() {
            @Override
            public void beforeBulk(long executionId, BulkRequest request, List<String> contexts) {
                // Nothing to do before request
            }

            @Override
            public void afterBulk(long executionId, BulkRequest request, List<String> contexts, BulkResponse response) {
                // All items are credited to the first item's index, which matches because each
                // ingester carries operations for a single index.
                String indexName = response.items().get(0).index();
                int bulkSize = response.items().size();
                int failedDocs = 0;
                // Response items follow request order, so item i pairs with contexts entry i, the
                // zip entry name.
                for (int i = 0; i < bulkSize; i++) {
                    BulkResponseItem item = response.items().get(i);
                    if (item.error() != null) {
                        printErrMessage("Failed to index file " + contexts.get(i) + " - " + item.error().reason());
                        failedDocs++;
                    }
                }

                long alreadyIndexedDocs = indexDocumentsMap.getOrDefault(indexName, 0L);
                indexDocumentsMap.put(indexName, alreadyIndexedDocs + (bulkSize - failedDocs));
            }

            @Override
            public void afterBulk(long executionId, BulkRequest request, List<String> contexts, Throwable failure) {
                // Transport-level failure adds nothing to indexDocumentsMap, so importZippedIndex
                // counts every document of this request as failed.
                printErrMessage("The Bulk request " + executionId + " could not be sent: " + failure.getMessage());
            }
        };
    }

    private String getIndexName(Path zipFilePath) {
        // Cuts at the last dot: "conceptdata.zip" gives "conceptdata", "a.b.zip" gives "a.b".
        return zipFilePath.getFileName().toString().substring(0, zipFilePath.getFileName().toString().lastIndexOf("."));
    }

    private void printMigrationResultInfo() {
        printLine();
        System.out.println("Migration of solr data to ElasticSearch done successfully");
        printLine();
        System.out.format("%-15s %-15s %-15s %n", "Index Name", "Status", "Migrated documents#");
        // Rows come from indexDocumentsMap, so an index shows only if some bulk response for it
        // arrived; row order follows HashMap iteration.
        for (var entry : this.indexDocumentsMap.entrySet()) {
            String indexName = entry.getKey();
            Long numDocs = entry.getValue();
            Main.ReturnCode returnCode = this.indexImportResults.get(indexName);
            System.out.format("%-15s %-15s %-15s %n", indexName, returnCode.getName(), numDocs);
        }
    }

    private void printLine() {
        printMessage("----------------------------------------------------------------");
    }

    private static void printMessage(String message) {
        System.out.println(message);
    }

    private static void printErrMessage(String message) {
        System.err.println(message);
    }
}
