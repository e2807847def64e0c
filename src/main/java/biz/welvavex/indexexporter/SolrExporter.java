package biz.welvavex.indexexporter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BaseHttpSolrClient;
import org.apache.solr.client.solrj.impl.Http2SolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.CoreAdminParams;

/**
 * Export all Documents from the Solr indices of a given server.
 *
 */
public class SolrExporter {

    private static final String MATCH_ALL_QUERY = "*:*";
    private static final int BATCH_SIZE = 1000;
    private final String solrUrl;
    private final String user;
    private final String pass;
    private final DocumentFileHandler fileHandler;

    /**
     * @param solrUrl Solr index Urls without any specific solr core but may have a path suffix. E.g.
     *                http://localhost:8983/solr or http://localhost:8983/foo/solr
     * @param user User used for solr client. May be null
     * @param pass password for provided user. May be null.
     * @param backupPath backup destination used by SolrExporter.
     */
    public SolrExporter(String solrUrl, String user, String pass, Path backupPath) {
        // solrUrl ends with a '/' we have to remove it when constructing client paths for concrete cores.
        if (solrUrl.endsWith("/")) {
            solrUrl = solrUrl.substring(0, solrUrl.length() - 1);
        }
        this.solrUrl = solrUrl;
        this.user = user;
        this.pass = pass;
        this.fileHandler = new DocumentFileHandler(backupPath);
    }

    /**
     * Export each Solr Index in provided backupPath as json zip archive. Filters indices that should not be exported.
     *
     * @throws IndexExportException When something goes wrong during export of an index
     */
    public void exportIndices() throws IndexExportException {
        // The "geo" core is already excluded from this list.
        List<String> indices = getFilteredIndices();

        if (indices.isEmpty()) {
            throw new IndexExportException("No indices to export");
        }

        List<String> processedIndices = new ArrayList<>();
        for (String index : indices) {
            // The first failing core stops the loop. The failing core and all later cores are
            // reported as unprocessed.
            try {
                exportIndex(index);
                processedIndices.add(index);
            } catch (Exception e) {
                // Collect the indices that have not been exported
                Set<String> unprocessedIndices = new HashSet<>();
                indices.forEach(indexName -> {
                    if (!processedIndices.contains(indexName)) {
                        unprocessedIndices.add(indexName);
                    }
                });

                String processedString = String.join(", ", processedIndices);
                String unprocessedString = String.join(", ", unprocessedIndices);

                throw new IndexExportException("Failed to fully export indices: " + unprocessedString + "\n. These indices have been exported: " + processedString, e);
            }
        }
    }

    private void exportIndex(String indexName) throws IOException, SolrServerException {
        Http2SolrClient.Builder clientBuilder = prepareClient(indexName);
        int exportedDocs = 0;
        // The archive is named after the core, which the importer later uses as the target index
        // name.
        try (SolrClient solrClient = clientBuilder.build(); FileOutputStream fos = new FileOutputStream(fileHandler.indexPath(indexName) + ".zip"); ZipOutputStream zos = new ZipOutputStream(fos);
        ) {
            int page = 0;
            while (true) {
                QueryResponse response = solrClient.query(nextPageQuery(page));
                List<Map<String, Object>> documents = response.getResults().stream().map(this::convertDocToMap).toList();

                for (Map<String, Object> doc : documents) {
                    // Names run on across pages (doc-1, doc-2, ...), so they stay unique within
                    // one archive.
                    fileHandler.exportDoc(doc, zos, "doc-" + (exportedDocs + 1));
                    exportedDocs++;
                }

                // A short page ends the loop. When the total is an exact multiple of 1000, one
                // extra empty page is queried.
                if (documents.size() < BATCH_SIZE) {
                    break;
                }

                page++;
            }
        }
        printMessage("Exported " + exportedDocs + " documents from core " + indexName);
    }

    private SolrQuery nextPageQuery(int page) {
        // Offset paging, e.g. page 3 starts at document 3000.
        int start = page * BATCH_SIZE;

        return new SolrQuery(MATCH_ALL_QUERY).setRows(BATCH_SIZE).setStart(start);
    }

    private Map<String, Object> convertDocToMap(SolrDocument doc) {
        Map<String, Object> copiedDoc = new HashMap<>();

        for (String field : doc.getFieldNames()) {
            // There is a Solr Internal "_version_" field that we will not need and should be ignored.
            if ("_version_".equals(field)) {
                continue;
            }

            copiedDoc.put(field, doc.getFieldValue(field));
        }

        return copiedDoc;
    }

    private List<String> getFilteredIndices() throws IndexExportException {
        // An empty name gives the base URL without a core, which the CoreAdmin STATUS request
        // needs.
        try (SolrClient client = prepareClient("").build()) {
            CoreAdminRequest request = new CoreAdminRequest();
            request.setAction(CoreAdminParams.CoreAdminAction.STATUS);
            CoreAdminResponse response = request.process(client);

            List<String> cores = new ArrayList<>();
            // Skip the geo core
            response.getCoreStatus().forEach((coreName, status) -> {
                if (!"geo".equals(coreName)) {
                    cores.add(coreName);
                }
            });

            return cores;
        } catch (Exception e) {
            // A 401 gets its own message so wrong credentials can be told apart from other
            // failures.
            if (e instanceof BaseHttpSolrClient.RemoteSolrException && ((BaseHttpSolrClient.RemoteSolrException) e).code() == 401) {
                throw new IndexExportException("Unauthorized access to Solr server. Credentials might be wrong.", e);
            }
            throw new IndexExportException("Failed to get indices from server.", e);
        }
    }

    private Http2SolrClient.Builder prepareClient(String indexName) {
        String suffix = "";

        // A null or blank name adds no path segment.
        if (indexName != null && !indexName.isBlank()) {
            suffix = "/" + indexName;
        }

        Http2SolrClient.Builder builder = new Http2SolrClient.Builder(solrUrl + suffix);

        // Basic auth is set only when both user and password are non-null.
        if (user != null && pass != null) {
            builder.withBasicAuthCredentials(user, pass);
        }

        return builder;
    }

    private static void printMessage(String message) {
        System.out.println(message);
    }
}
