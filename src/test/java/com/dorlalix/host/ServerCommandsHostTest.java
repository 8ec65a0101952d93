package com.dorlalix.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlalix.DorlaLix;
import com.dorlalix.license.LicenseState;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S1-S5 and the command rules, on one started server (the licence stand-in refuses every call). */
class ServerCommandsHostTest {
    static Game game;
    static String startLog;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start(null);
        // The mark is taken before play, so the awaits only see this start's output and not that
        // of earlier classes in the shared LOG.
        int m = game.mark();
        game.run("play");
        // The check line is awaited first. That way startLog, read once the trial failure shows,
        // holds both lines whichever comes first.
        game.await(m, "GET /check -> 403");
        startLog = game.await(m, "Failed to provision trial");
        // Bob is a second player without operator permission, used by the permission test.
        game.run("join Bob");
    }

    @AfterAll
    static void stop() throws Exception {
        game.close();
    }

    @Test
    void startUpReadsConfigRequestsTrialChecksForUpdatesAndStartsReporter() throws Exception {
        // The calls reached the licence stand-in, so api_url was read from config.properties.
        assertTrue(Files.readString(Path.of("config/dorlalix/config.properties")).contains(game.licence.url()));
        assertTrue(startLog.contains("No license found, provisioning trial..."), startLog);
        assertTrue(startLog.contains("POST /trial -> 403"), startLog);
        assertTrue(startLog.contains("GET /check -> 403"), startLog);
        assertTrue(startLog.contains("[SessionReporter] started"), startLog);
        // With both the trial and the check refused, the licence stays EXPIRED.
        assertEquals(LicenseState.EXPIRED, DorlaLix.getInstance().getLicenseManager().getState());
    }

    @Test
    void statusShowsLicenceStateStreamersAndFeatures() {
        String out = game.run("/dorlalix status");
        assertTrue(out.contains("[CHAT] DorlaLix Status:\n  License: EXPIRED\n  Expires: N/A\n"
            + "  Active Streamers: 0\n  Feature Enabled: No"), out);
    }

    @Test
    void activateIsRefusedWithTheFailureInChat() {
        // The refusal arrives on later ticks after the command has returned, so it is awaited
        // rather than read from run.
        String out = game.runAndAwait("/dorlalix activate ABC-123", "[CHAT] §cRefused by the licence stand-in (POST /activate)");
        assertTrue(out.contains("[CHAT] Activating license with code: ABC-123..."), out);
        assertEquals(LicenseState.EXPIRED, DorlaLix.getInstance().getLicenseManager().getState());
    }

    @Test
    void reloadReplies() {
        String out = game.run("/dorlalix reload");
        assertTrue(out.contains("[CHAT] DorlaLix config reloaded, forcing license revalidation..."), out);
    }

    @Test
    void shareCommandsAnswerThePlayerAndRefuseTheConsole() {
        // Info and stop answer without a licence. Only start needs one.
        assertTrue(game.run("/dorlalix share info").contains("[CHAT] §7No active share. Use §f/dorlalix share start§7 to mint a URL."));
        assertTrue(game.run("/dorlalix share start").contains("[CHAT] §cDorlaLix is not licensed on this server."));
        assertTrue(game.run("/dorlalix share stop").contains("[CHAT] §7No active share to stop."));
        for (String sub : new String[] {"info", "start", "stop"}) {
            // The console prefix runs the command as the server console, which has no player.
            String out = game.run("console /dorlalix share " + sub);
            assertTrue(out.contains("[Console] §cShare commands must be run by a player."), out);
        }
    }

    @Test
    void operatorCommandsAreDeniedBelowTheirPermission() {
        String status = game.run("as Bob /dorlalix status");
        String activate = game.run("as Bob /dorlalix activate ABC-123");
        String reload = game.run("as Bob /dorlalix reload");
        // Brigadier hides a literal whose requirement fails, so "status" reads as an incorrect
        // argument rather than a permission message.
        assertTrue(status.contains("[chat to Bob] Incorrect argument for command at: status"), status);
        assertFalse(status.contains("License:"), status);
        assertFalse(activate.contains("Activating license"), activate);
        assertFalse(reload.contains("reloaded"), reload);
        // Share subcommands need no permission, only a player.
        assertTrue(game.run("as Bob /dorlalix share info").contains("[chat to Bob] §7No active share."));
        // The local player has permission 4.
        assertTrue(game.run("/dorlalix status").contains("License: EXPIRED"));
    }
}
