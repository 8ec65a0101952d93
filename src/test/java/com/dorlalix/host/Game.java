package com.dorlalix.host;

import static org.junit.jupiter.api.Assertions.fail;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.testutil.HostRun;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import standin.host.Host;
import standin.licence.LicenceServer;

/**
 * The stand-in game of the README's start, in the test JVM: the refusing licence stand-in,
 * config/dorlalix/config.properties pointing at it, and a Host. Everything printed is also kept
 * in LOG, so replies that arrive between lines are not lost.
 */
final class Game implements AutoCloseable {
    /**
     * LOG is static, so it outlives each Game and is shared by all classes in the JVM. The flag
     * below wraps System.out only once. Otherwise each start would nest another tee and copy every
     * byte again.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static boolean teeInstalled;

    final LicenceServer licence;
    Host host;

    private Game(LicenceServer licence) {
        this.licence = licence;
        this.host = new Host(Path.of("").toAbsolutePath());
    }

    /** Cleans the run directory, writes the server config (and the client config when given), starts the game. */
    static Game start(String clientConfigJson) throws IOException {
        HostRun.clean();
        Host.plainLogging();
        if (!teeInstalled) {
            teeInstalled = true;
            PrintStream out = System.out;
            // Each write goes to the original stream first, then to LOG under its lock. mark and
            // log take the same lock, so they never see half of a write.
            System.setOut(new PrintStream(new OutputStream() {
                @Override public void write(int b) { out.write(b); synchronized (LOG) { LOG.write(b); } }
                @Override public void write(byte[] b, int off, int len) {
                    out.write(b, off, len);
                    synchronized (LOG) { LOG.write(b, off, len); }
                }
            }, true, StandardCharsets.UTF_8));
        }
        LicenceServer licence = HostRun.licenceServer();
        HostRun.write(Path.of("config/dorlalix/config.properties"),
            "api_url=" + licence.url() + "\nproximity_range=32\nallow_web_sharing=true\n");
        if (clientConfigJson != null) HostRun.write(Path.of("config/dorlalix-client.json"), clientConfigJson);
        else HostRun.noUpdateCheck();
        return new Game(licence);
    }


    /** Quits (saving the world) and starts the game again, as a new program run would. */
    void restart() {
        run("quit");
        // The new Host uses the same directory, so it finds the saved world and configs. Callers
        // run "play" to load the world again.
        host = new Host(Path.of("").toAbsolutePath());
    }

    /**
     * This is a byte offset into LOG, to be passed to log or await so they skip everything printed
     * before it.
     */
    int mark() { synchronized (LOG) { return LOG.size(); } }

    String log(int from) {
        byte[] all;
        synchronized (LOG) { all = LOG.toByteArray(); }
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }

    String run(String line) { return host.run(line); }

    /** Ticks (at most 10 s) until the output since mark contains text; returns that output. */
    String await(int mark, String text) {
        // Each pass ticks for at most 200 ms before the log is checked again. After 10 s the fail
        // throws and ends the loop.
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!log(mark).contains(text)) {
            if (System.nanoTime() > end) fail("No \"" + text + "\" in:\n" + log(mark));
            host.tickUntil(text, Duration.ofMillis(200));
        }
        return log(mark);
    }

    /** Runs the line, then ticks until its output (or what followed) contains text. */
    String runAndAwait(String line, String text) {
        int m = mark();
        run(line);
        return await(m, text);
    }

    ServerPlayer player(String name) { return host.server().getPlayerList().getPlayerByName(name); }

    DisplayBlockEntity serverDisplay(BlockPos pos) {
        return (DisplayBlockEntity) host.server().overworld().getBlockEntity(pos);
    }

    @Override
    public void close() throws IOException {
        // The host is closed before the licence server it calls is stopped, and the run directory
        // is cleaned last.
        host.close();
        licence.stop();
        HostRun.clean();
    }
}
