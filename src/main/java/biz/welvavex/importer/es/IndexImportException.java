/*
 * Checked exception importIndices throws when the exported archives cannot be listed or processed.
 */
package biz.welvavex.importer.es;

public class IndexImportException extends Exception {

    public IndexImportException(String message) {
        super(message);
    }

    public IndexImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
