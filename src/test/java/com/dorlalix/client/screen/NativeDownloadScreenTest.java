package com.dorlalix.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlalix.client.capture.JavaCvNativeLoader;
import com.dorlalix.client.capture.NativeBundleCache;
import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.NativeDownloadState.Stage;
import com.dorlalix.testutil.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.host.Host;

/** C5: the natives bundle from the jar through NativeDownloadScreen (opened directly: the menu's gate is the licence). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NativeDownloadScreenTest {

    static final String PLATFORM = "linux-x86_64";
    static final String VERSION = "0.8.8";
    /**
     * Absolute, so the startsWith check against lib() compares like with like.
     */
    static final Path CACHE = Path.of("config/dorlalix/javacv-natives").toAbsolutePath();

    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // An empty cache at start makes the first test really extract.
        deleteTree(CACHE);
        HostRun.noUpdateCheck();
        host = new Host(Path.of(""));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        deleteTree(CACHE);
    }

    static void deleteTree(Path dir) throws Exception {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes children before their directories; Files.delete fails on a
            // non-empty directory.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** Opens the screen over the current one (the title screen) and waits for its extraction. */
    static Screen openAndSettle() {
        Screen parent = host.minecraft().screen;
        // The parent is kept so Continue and Cancel have somewhere to return.
        host.minecraft().setScreen(new NativeDownloadScreen(parent));
        awaitSettled();
        return parent;
    }

    /** Ticks until the screen's extraction thread (started in init or by Retry) has ended. */
    static void awaitSettled() {
        // 60_000_000_000 ns is 60 s. nanoTime is monotonic, so clock changes do not affect the
        // deadline.
        long deadline = System.nanoTime() + 60_000_000_000L;
        // Matches the extraction thread by name. If that name changed, the loop would end at once
        // and asserts would run mid-extraction.
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("DorlaLix-NativeExtract") && t.isAlive())) {
            assertTrue(System.nanoTime() < deadline, "extraction did not finish in 60 s: " + NativeDownloadState.getStage());
            // The game keeps ticking while waiting, so the screen's own updates continue.
            host.tick();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Two more ticks let the screen show the final stage before it is dumped.
        host.run("tick 2");
    }

    static Path lib() { return NativeBundleCache.extractedDir(PLATFORM, VERSION); }

    static Path marker() { return NativeBundleCache.shaFile(PLATFORM, VERSION); }

    @Test
    @Order(1)
    void extractsBundleMarksItLoadsNativesAndContinuesToMenu() throws Exception {
        // A sibling version directory with a library, so the test can check that extraction
        // removes other versions.
        Path stale = CACHE.resolve(PLATFORM).resolve("0.8.7");
        Files.createDirectories(stale.resolve("lib"));
        Files.writeString(stale.resolve("lib/libold.so"), "old");
        // The loader must be fresh in this JVM, or the load check below proves nothing.
        assertFalse(JavaCvNativeLoader.isLoaded());

        Screen parent = openAndSettle();

        assertEquals(Stage.DONE, NativeDownloadState.getStage(), NativeDownloadState.getErrorMessage());
        assertTrue(lib().startsWith(CACHE));
        assertTrue(Files.isRegularFile(lib().resolve("libjniavutil.so")), "extracted into " + lib());
        assertTrue(Files.isRegularFile(lib().resolve("libavformat.so.61")));
        assertTrue(Files.exists(marker()), "verified marker");
        assertFalse(Files.exists(stale), "stale sibling version removed");
        assertTrue(JavaCvNativeLoader.isLoaded(), "natives loaded: " + JavaCvNativeLoader.getFailureReason());
        assertEquals(VERSION, JavaCvNativeLoader.getLoadedBundleVersion());

        String shown = host.run("screen");
        assertTrue(shown.contains("Setup complete"), shown);
        assertTrue(shown.contains("[Continue]"), shown);
        assertFalse(shown.contains("[Cancel"), shown);
        assertFalse(shown.contains("[Retry]"), shown);

        host.run("click Continue");
        assertInstanceOf(DorlaLixMenuScreen.class, host.minecraft().screen);
        // Continue marks setup complete for the session.
        assertTrue(NativeDownloadState.isSessionSetupComplete());
        // Restores the parent so later tests open over the same screen.
        host.minecraft().setScreen(parent);
    }

    @Test
    @Order(2)
    void secondStartReusesInstalledBundleWithoutExtracting() throws Exception {
        Path sentinel = Files.writeString(lib().resolve("sentinel"), "kept");
        // A fixed old timestamp that any rewrite of the marker would replace.
        FileTime markerTime = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(marker(), markerTime);
        FileTime zipTime = Files.getLastModifiedTime(NativeBundleCache.bundleZip(PLATFORM, VERSION));
        // Reset so the screen checks the cache again rather than reusing the DONE state from the
        // previous test.
        NativeDownloadState.reset();

        openAndSettle();

        assertEquals(Stage.DONE, NativeDownloadState.getStage());
        // Extraction empties lib/, so a surviving sentinel proves nothing was extracted.
        assertTrue(Files.exists(sentinel), "lib/ was emptied: the bundle was extracted again");
        assertEquals(markerTime, Files.getLastModifiedTime(marker()));
        assertEquals(zipTime, Files.getLastModifiedTime(NativeBundleCache.bundleZip(PLATFORM, VERSION)));
        assertTrue(host.run("screen").contains("Setup complete"));
    }

    @Test
    @Order(3)
    void partialCacheWithoutMarkerIsExtractedAgain() throws Exception {
        // Without the marker, the cache counts as unverified even though lib/ still holds files.
        Files.delete(marker());
        Files.delete(lib().resolve("libjniavutil.so"));
        Path junk = Files.writeString(lib().resolve("junk"), "half-written");
        NativeDownloadState.reset();

        openAndSettle();

        assertEquals(Stage.DONE, NativeDownloadState.getStage(), NativeDownloadState.getErrorMessage());
        assertTrue(Files.exists(marker()));
        assertTrue(Files.isRegularFile(lib().resolve("libjniavutil.so")));
        assertFalse(Files.exists(junk), "lib/ was not replaced");
    }

    @Test
    @Order(4)
    void failureOffersRetryWhichExtractsAgain() throws Exception {
        deleteTree(CACHE);
        // A file occupies the version directory's path, so creating that directory fails.
        Path blocker = marker().getParent();            // a file where the version directory belongs
        Files.createDirectories(blocker.getParent());
        Files.writeString(blocker, "not a directory");
        NativeDownloadState.reset();

        openAndSettle();

        assertEquals(Stage.FAILED, NativeDownloadState.getStage());
        String shown = host.run("screen");
        assertTrue(shown.contains("Extraction failed"), shown);
        assertTrue(shown.contains("[Retry]") && shown.contains("[Cancel (receive-only)]"), shown);
        assertFalse(shown.contains("[Continue]"), shown);

        // The cause is removed before Retry so the second run can succeed.
        Files.delete(blocker);
        host.run("click Retry");
        awaitSettled();

        assertEquals(Stage.DONE, NativeDownloadState.getStage(), NativeDownloadState.getErrorMessage());
        assertTrue(Files.exists(marker()));
        assertTrue(host.run("screen").contains("[Continue]"));
    }

    @Test
    @Order(5)
    void cancelReturnsToParentAndResets() throws Exception {
        deleteTree(CACHE);
        Files.createDirectories(marker().getParent().getParent());
        Files.writeString(marker().getParent(), "not a directory");
        NativeDownloadState.reset();

        Screen parent = openAndSettle();
        assertEquals(Stage.FAILED, NativeDownloadState.getStage());
        host.run("esc");
        // While failed, Escape is ignored. Only Cancel leaves the screen.
        assertInstanceOf(NativeDownloadScreen.class, host.minecraft().screen, "Escape is disabled");

        host.run("click Cancel");

        assertSame(parent, host.minecraft().screen);
        // Cancel resets the shared state to IDLE and clears the error.
        assertEquals(Stage.IDLE, NativeDownloadState.getStage());
        assertEquals(null, NativeDownloadState.getErrorMessage());
    }
}
