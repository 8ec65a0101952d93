package com.dorlalix.network;

import com.dorlalix.DorlaLix;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.proximity.StreamerRegistry;
import com.dorlalix.testutil.HostRun;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.host.Host;
import standin.licence.LicenceServer;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * S9: StreamUpdateC2S -> streamer registry + session log. A start is refused at the licence
 * check, so it begins behind it with the two calls the receiver makes after the check; the stop
 * (streaming=false passes the check by design) goes through the real packet and receiver.
 */
class StreamUpdateHostTest {
    /**
     * Relative path, resolved against the working directory the host runs in.
     */
    private static final Path LOG = Path.of("config/dorlalix/sessions.jsonl");
    private static final LicenceServer LICENCE = HostRun.licenceServer();

    @AfterAll
    static void stop() { LICENCE.stop(); }

    @Test
    void startIsRecordedBehindTheCheckAndTheStopPacketClearsRegistryAndClosesTheSession() {
        Host host = HostRun.start(LICENCE.url());
        HostRun.play(host);
        DorlaLix mod = DorlaLix.getInstance();
        StreamerRegistry registry = mod.getStreamerRegistry();
        ServerPlayer player = HostRun.player(host, "Player");

        // The check holds: a start from the client changes nothing while the licence is refused.
        ClientPlayNetworking.send(new StreamUpdateC2S(true, List.of("camera")));
        // Two ticks are enough for the packet to be received and refused.
        host.run("tick 2");
        assertFalse(registry.isStreaming(player.getUUID()));
        // The refused start wrote no session line.
        assertEquals("", HostRun.read(LOG));

        // Behind the check: what the receiver does for streaming=true.
        List<String> types = List.of("camera", "screen");
        // These two calls mirror what the receiver does for streaming=true after the check.
        registry.update(player, true, types);
        mod.getSessionLog().recordStart(player.getUUID(), "Player", types);
        assertEquals(types, registry.getActiveStreamers().iterator().next().trackTypes());

        ClientPlayNetworking.send(new StreamUpdateC2S(false, List.of()));
        // The stop passes the check and clears the registry through the real receiver.
        HostRun.tickUntil(host, "registry cleared by the stop packet", () -> !registry.isStreaming(player.getUUID()));
        ClientPlayNetworking.send(new StreamUpdateC2S(false, List.of())); // no open session: nothing logged
        host.run("tick 2");

        List<String> lines = HostRun.read(LOG).lines().toList();
        // Start and end only; the second stop added nothing.
        assertEquals(2, lines.size(), lines.toString());
        JsonObject start = JsonParser.parseString(lines.get(0)).getAsJsonObject();
        JsonObject end = JsonParser.parseString(lines.get(1)).getAsJsonObject();
        assertEquals("SESSION_START", start.get("type").getAsString());
        // Track kinds are written as a JSON array in their given order.
        assertEquals("[\"camera\",\"screen\"]", start.get("kinds").toString());
        assertEquals("SESSION_END", end.get("type").getAsString());
        for (JsonObject e : List.of(start, end)) {
            assertEquals(player.getUUID().toString(), e.get("playerUuid").getAsString());
            assertEquals("Player", e.get("playerName").getAsString());
        }
        host.close();
    }
}
