package com.dorlalix.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.dorlalix.block.DisplayBlockEntity.AudioMode;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DisplayBlockEntityTest {

    private static final BlockPos POS = new BlockPos(4, 70, -8);

    private static DisplayBlockEntity entity() {
        return new DisplayBlockEntity(POS, DisplayBlockRegistration.DISPLAY_BLOCK.defaultBlockState());
    }

    /**
     * Arrays.asList is used because the track id can be null (bindStream(null) unbinds), which
     * List.of rejects. The order must match the expected lists below.
     */
    private static List<Object> settings(DisplayBlockEntity be) {
        return Arrays.asList(be.getBoundTrackId(), be.getMasterPos(), be.getDisplayWidth(),
            be.getDisplayHeight(), be.getBrightness(), be.getOpacity(), be.getAudioMode(),
            be.isAutoConnect(), be.getRotation(), be.getProjectionDistance(),
            be.getHorizontalOffset(), be.getPitch());
    }

    /** An entity with every setting away from its default. */
    private static DisplayBlockEntity configured() {
        DisplayBlockEntity be = entity();
        be.bindStream("TR_abc");
        be.setMasterPos(new BlockPos(-3, -60, 9));
        be.setDisplaySize(12, 7);
        be.setBrightness(0.75f);
        be.setOpacity(0.4f);
        be.setAudioMode(AudioMode.GLOBAL);
        be.setAutoConnect(false);
        be.setRotation(270);
        be.setProjectionDistance(-5);
        be.setHorizontalOffset(3);
        be.setPitch(-45);
        return be;
    }

    @Test
    void numericSettersClampToTheirRanges() {
        DisplayBlockEntity be = entity();
        // Width and height clamp to 1..50, brightness to 0.5..1, opacity to 0..1, and projection
        // distance and horizontal offset to -16..16.
        be.setDisplaySize(0, -3);
        assertEquals(List.of(1, 1), List.of(be.getDisplayWidth(), be.getDisplayHeight()));
        be.setDisplaySize(51, 200);
        assertEquals(List.of(50, 50), List.of(be.getDisplayWidth(), be.getDisplayHeight()));

        be.setBrightness(0.2f);
        assertEquals(0.5f, be.getBrightness());
        be.setBrightness(1.5f);
        assertEquals(1.0f, be.getBrightness());

        be.setOpacity(-1f);
        assertEquals(0.0f, be.getOpacity());
        be.setOpacity(2f);
        assertEquals(1.0f, be.getOpacity());

        be.setProjectionDistance(20);
        assertEquals(16, be.getProjectionDistance());
        be.setProjectionDistance(-20);
        assertEquals(-16, be.getProjectionDistance());
        be.setHorizontalOffset(17);
        assertEquals(16, be.getHorizontalOffset());
        be.setHorizontalOffset(-17);
        assertEquals(-16, be.getHorizontalOffset());
    }

    @ParameterizedTest
    @CsvSource({"0,0", "44,0", "45,90", "180,180", "315,0", "400,0", "-90,270", "-180,180", "-270,90", "-450,270"})
    void rotationSnapsToQuarterTurnsInZeroTo270(int degrees, int expected) {
        DisplayBlockEntity be = entity();
        be.setRotation(degrees);
        assertEquals(expected, be.getRotation());
    }

    @ParameterizedTest
    @CsvSource({"50,45", "-50,-45", "7,0", "8,15", "100,90", "-100,-90", "90,90"})
    void pitchIsClampedThenSnappedTo15Degrees(int degrees, int expected) {
        DisplayBlockEntity be = entity();
        be.setPitch(degrees);
        assertEquals(expected, be.getPitch());
    }

    @Test
    void saveAndLoadRoundTripEverySetting() {
        DisplayBlockEntity original = configured();
        // Guards against the round trip passing only because configured() left everything at its
        // default.
        assertNotEquals(settings(entity()), settings(original));

        DisplayBlockEntity loaded = entity();
        loaded.loadCustomOnly(original.saveCustomOnly());
        assertEquals(settings(original), settings(loaded));
    }

    @Test
    void loadRepairsOutOfRangeValuesAndKeepsUnsavedTrackAndMaster() {
        // Keys absent from the tag reset to defaults (auto-connect true, rotation 0), except the
        // track and master, which keep their current values. An unknown AudioMode name gives
        // POSITIONAL.
        CompoundTag tag = new CompoundTag();
        tag.putInt("DisplayWidth", 0);
        tag.putInt("DisplayHeight", -2);
        tag.putFloat("Brightness", 0.3f);
        tag.putFloat("Opacity", 0f);
        tag.putString("AudioMode", "SURROUND");
        tag.putInt("ProjectionDistance", 40);
        tag.putInt("HorizontalOffset", -40);
        tag.putInt("Pitch", 120);

        DisplayBlockEntity be = entity();
        be.bindStream("TR_keep");
        be.setAudioMode(AudioMode.MUTED);
        be.setMasterPos(new BlockPos(5, 6, 7));
        be.loadCustomOnly(tag);

        // On load, brightness 0.3 and opacity 0 come back as 1.0, whereas the setter clamps
        // below-range brightness to 0.5.
        assertEquals(Arrays.asList("TR_keep", new BlockPos(5, 6, 7), 1, 1, 1.0f, 1.0f,
            AudioMode.POSITIONAL, true, 0, 16, -16, 90), settings(be));

        // The lower bounds themselves load unchanged: brightness 0.5 and opacity 0.05 stay, while
        // pitch -120 clamps to -90.
        CompoundTag low = new CompoundTag();
        low.putInt("Pitch", -120);
        low.putFloat("Brightness", 0.5f);
        low.putFloat("Opacity", 0.05f);
        be.loadCustomOnly(low);
        assertEquals(List.of(-90, 0.5f, 0.05f), List.of(be.getPitch(), be.getBrightness(), be.getOpacity()));
    }

    @Test
    void updateTagCarriesSettingsAndOmitsTrackWhenUnbound() {
        DisplayBlockEntity original = configured();
        CompoundTag bound = original.getUpdateTag(HolderLookup.Provider.EMPTY);
        // With a track bound, the update tag carries it, and a client entity loaded from that tag
        // matches every setting.
        assertEquals("TR_abc", bound.get("BoundTrackId"));
        DisplayBlockEntity client = entity();
        client.loadCustomOnly(bound);
        assertEquals(settings(original), settings(client));

        original.bindStream(null);
        CompoundTag unbound = original.getUpdateTag(HolderLookup.Provider.EMPTY);
        // Unbinding removes the key rather than writing an empty value; the audio mode is written
        // by name.
        assertFalse(unbound.contains("BoundTrackId"));
        assertEquals(12, unbound.get("DisplayWidth"));
        assertEquals("GLOBAL", unbound.get("AudioMode"));
    }
}
