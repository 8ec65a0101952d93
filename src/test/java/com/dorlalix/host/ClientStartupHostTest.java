package com.dorlalix.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * C1 and the wrong-platform gate of C3. The client starts with a cached update check in
 * config/dorlalix-client.json, and on what reads as macOS on ARM while the jar's platform marker
 * names the build machine's platform (linux-x86_64).
 */
class ClientStartupHostTest {
    static Game game;
    static String startLog;

    @BeforeAll
    static void start() throws Exception {
        // The check time is now, so the cached update result is still within its TTL and is used
        // without a network call, as the log line asserted in the first test shows.
        String cache = "{\"lastUpdateCheckAt\": " + System.currentTimeMillis() + ", \"cachedLatestVersion\": \"0.9.0\","
            + " \"cachedReleaseUrl\": \"https://mod-vendor.example/dorlalix\"}";
        // The real OS properties are saved so they can be restored. The faked macOS/ARM values
        // only need to hold while Game.start runs, because the platform mismatch is already logged
        // in startLog.
        String osName = System.getProperty("os.name"), osArch = System.getProperty("os.arch");
        System.setProperty("os.name", "Mac OS X");
        System.setProperty("os.arch", "aarch64");
        try {
            game = Game.start(cache);
            // The log from offset 0 also holds output from earlier classes in this JVM, because
            // LOG is shared. The assertions only check that text is contained.
            startLog = game.log(0);
        } finally {
            System.setProperty("os.name", osName);
            System.setProperty("os.arch", osArch);
        }
    }

    @AfterAll
    static void stop() throws Exception { game.close(); }

    @Test
    void cachedUpdateCheckShowsTheToastOnTheTitleScreen() {
        assertTrue(startLog.contains("[update] Using cached latest=0.9.0 (TTL not expired)"), startLog);
        String screen = game.run("screen");
        assertTrue(screen.contains("Screen: Minecraft (TitleScreen)"), screen);
        assertTrue(screen.contains("Toasts: DorlaLix update available | 0.9.0 — see https://mod-vendor.example/dorlalix"), screen);
    }

    @Test
    void menuKeyShowsTheWrongPlatformScreen() {
        assertTrue(startLog.contains("DorlaLix platform mismatch: JAR is built for linux-x86_64 but runtime is macos-arm64"), startLog);
        game.run("play");
        assertTrue(game.run("key 39").contains("Screen: DorlaLix — wrong platform variant (WrongPlatformScreen)"));
        String screen = game.run("screen");
        assertTrue(screen.contains("This JAR is built for: linux-x86_64") && screen.contains("Your platform is: macos-arm64"), screen);
        assertTrue(game.run("click Back").contains("Screen: none (in the world)"));
        game.run("disconnect");
    }
}
