package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client -> Server: first packet after joining, telling the server the client's mod version and
 * protocol version.
 */
public record HandshakeC2S(String modVersion, int protocolVersion) implements CustomPacketPayload {

    public static final Type<HandshakeC2S> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "handshake"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HandshakeC2S> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    /**
     * read() consumes in this order, a string and then a four-byte int. Both sides must agree on
     * this layout for the handshake to parse, whatever their versions.
     */
    private static void write(RegistryFriendlyByteBuf buf, HandshakeC2S payload) {
        buf.writeUtf(payload.modVersion);
        buf.writeInt(payload.protocolVersion);
    }

    private static HandshakeC2S read(RegistryFriendlyByteBuf buf) {
        return new HandshakeC2S(buf.readUtf(), buf.readInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
