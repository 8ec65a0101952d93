package com.dorlalix.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlalix.client.capture.JavaCvNativeLoader;
import com.dorlalix.client.capture.NativeDownloader;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.dorlalix.testutil.HostRun;

import org.junit.jupiter.api.Test;
import standin.host.Host;

/**
 * A jar without the natives bundle: the game runs in a child JVM whose class path holds a copy of
 * the mod's classes without dorlalix-natives/, so NativeDownloader.class.getResourceAsStream finds nothing.
 */
class NativeBundleMissingTest {

    @Test
    void screenReportsMissingBundleAndOffersRetry() throws Exception {
        // The mod's compiled classes, walked below as a directory.
        Path classes = Path.of(NativeDownloader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Without the bundle in the build, the missing-bundle result would prove nothing.
        assertTrue(Files.exists(classes.resolve("dorlalix-natives/linux-x86_64.zip")), "the build bundles it: " + classes);
        Path run = Path.of("no-bundle").toAbsolutePath();
        // Clear the last run's copy: Files.copy without REPLACE_EXISTING fails on an existing
        // target.
        NativeDownloadScreenTest.deleteTree(run);
        Path copy = run.resolve("classes");
        try (Stream<Path> walk = Files.walk(classes)) {
            for (Path p : walk.toList()) {
                Path rel = classes.relativize(p);
                // Relative paths are matched by name element, so the bundle directory and
                // everything under it are skipped.
                if (rel.startsWith("dorlalix-natives")) continue;
                // Files.walk visits a directory before its entries, so parents exist before their
                // files are copied.
                if (Files.isDirectory(p)) Files.createDirectories(copy.resolve(rel.toString()));
                else Files.copy(p, copy.resolve(rel.toString()));
            }
        }
        List<String> classPath = new ArrayList<>();
        // Surefire's property holds the test class path when set; otherwise the JVM's own is used.
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            // Only the entry equal to the classes directory is swapped for the copy. All other
            // entries keep their order.
            classPath.add(Path.of(entry).toAbsolutePath().equals(classes) ? copy.toString() : entry);
        }
        assertTrue(classPath.contains(copy.toString()), "mod classes not on " + classPath);

        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Agent arguments are carried over so the child runs with the same agents.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-javaagent:")).forEach(command::add);
        command.addAll(List.of("-cp", String.join(File.pathSeparator, classPath), Child.class.getName()));
        Path out = run.resolve("out.txt");
        // The child's working directory is run, so its relative config paths land there. Output
        // and errors share one file.
        Process child = new ProcessBuilder(command).directory(run.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        boolean ended = child.waitFor(90, TimeUnit.SECONDS);
        // Ended by force on timeout so no game outlives the test. The output is read before the
        // asserts so failures show it.
        if (!ended) child.destroyForcibly();
        String shown = Files.readString(out);
        assertTrue(ended, "child still running:\n" + shown);
        assertEquals(0, child.exitValue(), shown);

        assertTrue(shown.contains("Extraction failed"), shown);
        assertTrue(shown.contains("Bundled natives missing: /dorlalix-natives/linux-x86_64.zip"), shown);
        assertTrue(shown.contains("[Retry]"), shown);
        assertFalse(shown.contains("[Continue]"), shown);
        assertTrue(shown.contains("loaded=false"), shown);
        // A failed extraction leaves no verified marker.
        assertFalse(Files.exists(run.resolve("config/dorlalix/javacv-natives/linux-x86_64/0.8.8/bundle.sha256")));
        NativeDownloadScreenTest.deleteTree(run);
    }

    /** The game in the child JVM: opens the screen, waits for its extraction thread, prints the screen. */
    public static final class Child {
        public static void main(String[] args) {
            HostRun.noUpdateCheck();
            // Path.of("") is the working directory, which is run.
            NativeDownloadScreenTest.host = new Host(Path.of(""));
            NativeDownloadScreenTest.openAndSettle();
            NativeDownloadScreenTest.host.run("screen");
            System.out.println("loaded=" + JavaCvNativeLoader.isLoaded());
            // Exits explicitly so threads the host started cannot keep the child alive. The parent
            // asserts exit code 0.
            System.exit(0);
        }
    }
}
