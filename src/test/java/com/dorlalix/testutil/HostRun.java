package com.dorlalix.testutil;

import standin.host.Host;
import standin.licence.LicenceServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;

/**
 * Starts the stand-in game in the working directory (target/test-work) of a fresh test JVM:
 * config/ and world.json cleaned, config/dorlalix/config.properties pointing at apiUrl.
 * The Host must be made, driven and closed on the test's own thread.
 */
public final class HostRun {
    private HostRun() {}

    /** The licence stand-in, which refuses every call. */
    public static LicenceServer licenceServer() {
        try {
            return new LicenceServer().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Host start(String apiUrl) {
        // clean deletes all of config/, so both files are written after it.
        clean();
        write(Path.of("config/dorlalix/config.properties"), "api_url=" + apiUrl + "\n");
        noUpdateCheck();
        return new Host(Path.of("."));
    }

    /**
     * A fresh cached update check in config/dorlalix-client.json, so the client's start makes no
     * network call: without DORLALIX_API_URL the client checks the vendor's address.
     */
    public static void noUpdateCheck() {
        // The timestamp is the current time, so the cached check counts as fresh.
        write(Path.of("config/dorlalix-client.json"), "{\"lastUpdateCheckAt\":" + System.currentTimeMillis() + "}");
    }

    /** `play`, then ticks until the client applied the server's handshake reply. */
    public static String play(Host host) {
        // Returns play's output followed by the tick output, so the caller can assert on both.
        return host.run("play") + host.tickUntil("[Handshake] State updated", Duration.ofSeconds(5));
    }

    /** Ticks until the condition holds (for replies from other threads); fails after five seconds. */
    public static void tickUntil(Host host, String what, BooleanSupplier condition) {
        // nanoTime is monotonic, so a clock change can't stretch or cut the five seconds.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            // The host ticks on this thread between checks, so work that only a tick applies can
            // make the condition true.
            host.tick();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing, so the test runner still sees it.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    public static ServerPlayer player(Host host, String name) {
        return host.server().getPlayerList().getPlayerByName(name);
    }

    public static void clean() {
        try {
            Files.deleteIfExists(Path.of("world.json"));
            Path dir = Path.of("config");
            if (!Files.exists(dir)) return;
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes entries before their directories; Files.delete fails on a
                // directory that is not empty.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void write(Path file, String text) {
        try {
            // toAbsolutePath gives a bare file name a parent, where getParent would otherwise
            // return null.
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String read(Path file) {
        try {
            // A missing file reads as "", so callers can assert on the contents without checking
            // that it exists.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
