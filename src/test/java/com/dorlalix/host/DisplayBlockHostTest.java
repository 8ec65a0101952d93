package com.dorlalix.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlock;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.block.DisplayBlockEntity.AudioMode;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** S14 and C10: the display block placed, configured on its screen and by packets, saved with the world. */
class DisplayBlockHostTest {
    static Game game;

    @BeforeAll
    static void start() throws Exception { game = Game.start(null); }

    @AfterAll
    static void stop() throws Exception { game.close(); }

    @BeforeEach
    void play() { game.run("play"); }

    /**
     * Disconnect only when a world is running, so a test that already left does not fail during
     * cleanup.
     */
    @AfterEach
    void leave() { if (game.host.server() != null) game.run("disconnect"); }

    /**
     * This is the client's copy of the block entity. It is only there after the block has reached
     * the client, hence the ticks after place.
     */
    static DisplayBlockEntity clientDisplay(BlockPos pos) {
        return (DisplayBlockEntity) game.host.minecraft().level.getBlockEntity(pos);
    }

    static DisplayAppearance serverAppearance(BlockPos pos) {
        return game.host.server().overworld().getBlockState(pos).getValue(DisplayBlock.APPEARANCE);
    }

    static String place(BlockPos p) { return game.run("place " + p.getX() + " " + p.getY() + " " + p.getZ()); }

    static String use(BlockPos p) { return game.run("use " + p.getX() + " " + p.getY() + " " + p.getZ()); }

    /**
     * Height 4, rotation 90, pitch 15 and auto-connect off are fixed, as the audio-mode test
     * checks. Only width and audio mode vary.
     */
    static void send(BlockPos p, int width, String audioMode) {
        ClientPlayNetworking.send(new DisplaySettingsC2S(p, width, 4, 0.5f, 0.5f, 90, 15, 2, 1, audioMode, false));
    }

    @Test
    void settingChangedOnTheScreenIsAppliedAndKeptAcrossARestart() {
        BlockPos pos = new BlockPos(2, 64, 3);
        place(pos);
        game.run("tick");
        assertTrue(use(pos).contains("Screen: Source (DisplayConfigScreen)"));
        // One Width click is expected to add one, wrapping 50 back to 1. For example 5 gives 6,
        // and 50 gives 1.
        int width = clientDisplay(pos).getDisplayWidth() % 50 + 1;
        game.run("click Width");
        assertTrue(game.run("click Done").contains("Screen: none (in the world)"));
        // This tick lets the settings packet from Done reach the server.
        game.run("tick");
        assertEquals(width, game.serverDisplay(pos).getDisplayWidth());

        // Quitting saves the world, and the new Host reads it back after play, so the width must
        // survive the save.
        game.restart();
        game.run("play");
        assertEquals(width, game.serverDisplay(pos).getDisplayWidth());
        use(pos);
        assertTrue(game.run("screen").contains("[Width: " + width + "]"));
        game.run("esc");
    }

    @Test
    void appearanceCycleOnTheScreenChangesTheBlockStateOnTheServer() {
        BlockPos pos = new BlockPos(-3, 64, 2);
        place(pos);
        game.run("tick");
        use(pos);
        DisplayAppearance before = serverAppearance(pos);
        game.run("click Appearance");
        game.run("tick");
        DisplayAppearance after = serverAppearance(pos);
        // One click advances the ordinal by one and wraps from the last appearance to the first.
        assertEquals((before.ordinal() + 1) % DisplayAppearance.values().length, after.ordinal());
        // A further tick carries the new block state back to the client.
        game.run("tick");
        assertEquals(after, game.host.minecraft().level.getBlockState(pos).getValue(DisplayBlock.APPEARANCE));
        game.run("esc");
    }

    @Test
    void savedDefaultsAreStampedOnAFreshBlock() throws Exception {
        BlockPos configured = new BlockPos(4, 64, -4), fresh = new BlockPos(6, 64, -4);
        place(configured);
        game.run("tick");
        use(configured);
        game.run("click Height");
        game.run("click Tilt");
        game.run("click Done");
        DisplayBlockEntity saved = clientDisplay(configured);
        // Done also writes the configured values to displayDefaults in the client config.
        JsonObject defaults = JsonParser.parseString(Files.readString(Path.of("config/dorlalix-client.json")))
            .getAsJsonObject().getAsJsonObject("displayDefaults");
        assertEquals(saved.getDisplayHeight(), defaults.get("height").getAsInt());
        assertEquals(saved.getPitch(), defaults.get("pitch").getAsInt());

        // The fresh block is only opened and closed with Esc, never edited. So matching values at
        // the server can only come from the saved defaults.
        place(fresh);
        game.run("tick");
        use(fresh);
        game.run("esc");
        game.run("tick");
        DisplayBlockEntity stamped = game.serverDisplay(fresh);
        assertEquals(saved.getDisplayHeight(), stamped.getDisplayHeight());
        assertEquals(saved.getDisplayWidth(), stamped.getDisplayWidth());
        assertEquals(saved.getPitch(), stamped.getPitch());
    }

    @Test
    void packetsFromMoreThan64BlocksAwayAreIgnored() {
        BlockPos pos = new BlockPos(0, 64, 8);
        place(pos);
        game.run("tp Player 0.5 64 80"); // 72 blocks away
        send(pos, 9, "MUTED");
        ClientPlayNetworking.send(new DisplayAppearanceC2S(pos, 1));
        game.run("tick");
        // Width 5 and FRAMED are a newly placed block's values, so both packets sent from 72
        // blocks away were dropped.
        assertEquals(5, game.serverDisplay(pos).getDisplayWidth());
        assertEquals(DisplayAppearance.FRAMED, serverAppearance(pos));

        game.run("tp Player 0.5 64 60"); // 52 blocks away
        send(pos, 9, "MUTED");
        ClientPlayNetworking.send(new DisplayAppearanceC2S(pos, 1));
        game.run("tick");
        assertEquals(9, game.serverDisplay(pos).getDisplayWidth());
        // Ordinal 1 is FRAMELESS. At 52 blocks both packets apply.
        assertEquals(DisplayAppearance.FRAMELESS, serverAppearance(pos));
    }

    @Test
    void appearanceOrdinalOutOfRangeIsIgnored() {
        BlockPos pos = new BlockPos(-6, 64, -6);
        place(pos);
        // values().length is one past the last valid ordinal, and -1 is one below the first. Both
        // lie just outside the range.
        ClientPlayNetworking.send(new DisplayAppearanceC2S(pos, DisplayAppearance.values().length));
        ClientPlayNetworking.send(new DisplayAppearanceC2S(pos, -1));
        String out = game.run("tick");
        // Dropped by the check, not by a crash: an unchecked ordinal would index past values().
        assertFalse(out.contains("ArrayIndexOutOfBoundsException"), out);
        assertEquals(DisplayAppearance.FRAMED, serverAppearance(pos));
    }

    @Test
    void unknownAudioModeIsIgnoredWhileTheOtherSettingsApply() {
        BlockPos pos = new BlockPos(-8, 64, 5);
        place(pos);
        send(pos, 7, "LOUD");
        game.run("tick");
        DisplayBlockEntity be = game.serverDisplay(pos);
        // The unknown mode leaves the placed block's POSITIONAL in place, while the rest of the
        // packet still applies.
        assertEquals(AudioMode.POSITIONAL, be.getAudioMode());
        assertEquals(7, be.getDisplayWidth());
        assertEquals(4, be.getDisplayHeight());
        assertEquals(90, be.getRotation());
        assertEquals(15, be.getPitch());
        assertFalse(be.isAutoConnect());
    }
}
