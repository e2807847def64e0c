package biz.welvavex.indexexporter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class to resolve export paths in a base path.
 * It is also used to export single Solr documents.
 */
public class DocumentFileHandler {

    private final Path basePath;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public DocumentFileHandler(Path basePath) {
        // Checked once here. indexPath and exportDoc rely on the directory being valid.
        if (!Files.isDirectory(basePath) || !Files.isWritable(basePath)) {
            throw new IllegalArgumentException("Base path is not a directory or is not writable.");
        }

        this.basePath = basePath;
    }

    /**
     * Export a single SolrDocument as a json entry into the given zip stream. Entry name will be {@code docName} with a ".json" suffix
     * @param document The document to export
     * @param zos the ZipOutputStream to write to.
     * @param docName name of the document in the ZipFile
     * @throws IOException When serializing or writing the entry errored
     */
    public void exportDoc(Map<String, Object> document, ZipOutputStream zos, String docName) throws IOException {
        String jsonContent = objectMapper.writeValueAsString(document);
        // The importer reads every entry as a JSON map, so each entry must contain exactly one
        // serialized document.
        ZipEntry zipEntry = new ZipEntry(docName + ".json");
        zos.putNextEntry(zipEntry);
        // JSON is written as UTF-8 bytes, matching how the importer measures field sizes.
        byte[] bytes = jsonContent.getBytes(StandardCharsets.UTF_8);
        zos.write(bytes, 0, bytes.length);
        // End the zip entry.
        zos.closeEntry();
    }

    /**
     * Resolves the path for the given index inside the base path.
     * @param indexName The name of the index to be exported.
     * @return Path for the index inside the base path
     */
    public Path indexPath(String indexName) {
        // Returns the path without extension. The exporter appends ".zip", and the importer turns
        // that file name back into the index name.
        return basePath.resolve(indexName);
    }

}
