/*
 * Runs Main in a child JVM built from the current java binary and class path, so its exit codes
 * and printed output can be checked from outside.
 */
package biz.welvavex.indexexporter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    private static Process run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        // redirectErrorStream merges stderr into the stream read by the checks, so messages on
        // either stream are found.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.waitFor();
        return process;
    }

    @Test
    void exitsWithUsageOrFailureOnWrongArguments(@TempDir Path backup) throws Exception {
        // With only two arguments usage text and exit 1 are expected, while a third argument with
        // an unknown type gives exit 2.
        Process usage = run("export", "http://localhost:8983/solr");
        assertEquals(1, usage.exitValue());
        assertTrue(new String(usage.getInputStream().readAllBytes()).contains("USAGE:"));

        Process unknown = run("copy", "http://localhost:8983/solr", backup.toString());
        assertEquals(2, unknown.exitValue());
        assertTrue(new String(unknown.getInputStream().readAllBytes()).contains("Unknown migration type copy"));
    }
}
