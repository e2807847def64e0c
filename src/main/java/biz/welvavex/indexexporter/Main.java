/*
 * Command-line entry point that runs an export from Solr or an import into Elasticsearch and ends
 * the JVM with a ReturnCode as exit status. It accepts three arguments (no credentials) or five
 * (user and password), ensures the backup directory exists and is writable, then runs SolrExporter
 * or ElasticSearchImporter against it. Any exception is printed to stderr and becomes the failure
 * code.
 */
package biz.welvavex.indexexporter;

import biz.welvavex.importer.es.ElasticSearchImporter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Main {

    /**
     * Main for the index exporter.
     * @param args: "export|import" "indexUrl" "backupDestination" "user" "pass"
     */
    public static void main(String[] args) {

        // printUsage calls System.exit, so execution never continues with a wrong argument count.
        if (args.length != 5 && args.length != 3) {
            printUsage();
        }

        String indexUrl = args[1];
        String indexUser = null;
        String indexPass = null;

        if (args.length == 5) {
            indexUser = args[3];
            indexPass = args[4];
        } else {
            printMessage("ATTENTION Index user and password are empty. Running without Index authentication.");
        }

        try {
            // Runs before the migration type is checked, so even an unknown type creates the
            // directory.
            Path backupPath = checkOrCreateBackUpDestination(args[2]);
            String migrationType = args[0];
            ReturnCode result;
            switch (migrationType) {
                case "export":
                    SolrExporter solrExporter = new SolrExporter(indexUrl, indexUser, indexPass, backupPath);
                    solrExporter.exportIndices();
                    // Export has no warning level: it completes as SUCCESS or throws into the
                    // catch below.
                    result = ReturnCode.SUCCESS;
                    printMessage("Finished exporting indices.");
                    break;
                case "import":
                    ElasticSearchImporter esImporter = new ElasticSearchImporter(indexUrl, indexUser, indexPass, backupPath);
                    result = esImporter.importIndices();
                    printMessage("Finished importing indices.");
                    break;
                default:
                    printErrMessage("Unknown migration type " + args[0] + ", Please choose [import, export] type.");
                    result = ReturnCode.FAILURE;
                    break;
            }

            // Exit status is 0 for success, 1 for warning and 2 for failure.
            System.exit(result.getValue());
        } catch (Exception e) {
            printErrMessage(e.getMessage());
            System.exit(ReturnCode.FAILURE.getValue());
        }
    }

    /**
     * An existing path must be a writable directory; a missing one is created together with any
     * missing parents.
     */
    private static Path checkOrCreateBackUpDestination(String backupDestination) throws IOException {
        Path backupPath = Path.of(backupDestination);
        if (Files.exists(backupPath)) {
            if (!Files.isDirectory(backupPath)) {
                throw new IllegalArgumentException("Given backup destination is not a directory.");
            }

            if (!Files.isWritable(backupPath)) {
                throw new IllegalArgumentException("Given backup destination is not writable.");
            }

            return backupPath;
        }

        Files.createDirectories(backupPath);
        return backupPath;
    }

    private static void printUsage() {
        printMessage("USAGE:\n" + "java -jar indexexporter.jar <import|export> <indexUrl> <backupDestination> <indexUser> <indexPass>");
        // Wrong usage exits with the warning value 1, not the failure value.
        System.exit(ReturnCode.WARNING.getValue());
    }

    private static void printMessage(String message) {
        System.out.println(message);
    }

    private static void printErrMessage(String message) {
        System.err.println(message);
    }

    /**
     * Constant order matches severity and exit value; getName fills the Status column of the
     * import summary.
     */
    public enum ReturnCode {
        SUCCESS(0, "Success"),
        WARNING(1, "Warning"),
        FAILURE(2, "Failure");

        private final int value;

        private final String name;

        ReturnCode(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

}
