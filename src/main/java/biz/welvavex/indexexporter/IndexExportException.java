/*
 * Checked exception SolrExporter throws when the core list cannot be read or an index export
 * fails.
 */
package biz.welvavex.indexexporter;

public class IndexExportException extends Exception {

    public IndexExportException(String message) {
        super(message);
    }

    public IndexExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
