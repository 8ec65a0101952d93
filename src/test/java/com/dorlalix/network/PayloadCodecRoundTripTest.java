package com.dorlalix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplayStreamingC2S;
import com.dorlalix.network.payloads.HandshakeC2S;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.network.payloads.ViewersS2C;

import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Payloads survive encode/decode through the codecs the mod registers itself. */
class PayloadCodecRoundTripTest {

    @BeforeAll
    static void registerOnce() {
        // The registry is JVM-wide and rejects a second registration.
        if (!PayloadTypeRegistry.serverboundPlay().isRegistered(HandshakeC2S.TYPE.id())) {
            DorlaLixNetworking.registerPayloads();
        }
    }

    private static CustomPacketPayload roundTrip(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry,
                                                 CustomPacketPayload payload) {
        // Encoded and decoded under the payload's own type id; the check relies on the payload's
        // equals.
        return registry.decode(payload.type().id(), registry.encode(payload));
    }

    static Stream<CustomPacketPayload> serverbound() {
        // Covers negative coordinates, a null track id, an empty list and a zero appearance value.
        return Stream.of(
            new DisplayStreamingC2S(new BlockPos(10, 64, -20), true, "TR_video_1"),
            new DisplayStreamingC2S(new BlockPos(0, 0, 0), false, null),
            new HandshakeC2S("0.8.8", 4),
            new StreamUpdateC2S(true, List.of("camera", "microphone", "screen")),
            new StreamUpdateC2S(false, List.of()),
            new DisplayAppearanceC2S(new BlockPos(-30000, -64, -1), 2),
            new DisplayAppearanceC2S(new BlockPos(123, 319, 456), 0));
    }

    @ParameterizedTest
    @MethodSource("serverbound")
    void serverboundPayloadsRoundTrip(CustomPacketPayload payload) {
        assertEquals(payload, roundTrip(PayloadTypeRegistry.serverboundPlay(), payload));
    }

    static Stream<HandshakeResponseS2C> handshakeResponses() {
        return Stream.of(
            new HandshakeResponseS2C("0.8.8", 4, false, null, null, null, false),
            new HandshakeResponseS2C("0.8.8", 4, true, "welcome", "0.9.0", "https://example.test/r", true),
            new HandshakeResponseS2C("0.8.7", 3, true, null, "0.9.0", null, true));
    }

    @ParameterizedTest
    @MethodSource("handshakeResponses")
    void handshakeResponseRoundTripsOptionalStrings(HandshakeResponseS2C payload) {
        assertEquals(payload, roundTrip(PayloadTypeRegistry.clientboundPlay(), payload));
    }

    @Test
    void emptyTrackIdArrivesAsNull() {
        var decoded = (DisplayStreamingC2S) roundTrip(PayloadTypeRegistry.serverboundPlay(),
            new DisplayStreamingC2S(new BlockPos(1, 2, 3), true, ""));
        assertNull(decoded.trackId());
        assertEquals(new BlockPos(1, 2, 3), decoded.pos());
    }

    @Test
    void negativeViewerCountDecodesAsEmptyList() {
        // A bare count of -1 with no entries following.
        byte[] bytes = new RegistryFriendlyByteBuf().writeInt(-1).toByteArray();
        // The decoder treats a negative count as an empty list instead of failing.
        var decoded = (ViewersS2C) PayloadTypeRegistry.clientboundPlay().decode(ViewersS2C.TYPE.id(), bytes);
        assertEquals(List.of(), decoded.viewerNames());
    }
}
