/*
 * Client request for a token for one track type, on behalf of a player UUID; the body is the
 * 16-byte UUID followed by the track type as a length-prefixed string, read back in that order.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client -> Server: request a token for a specific track type.
 */
public record RequestTokenC2S(UUID playerUuid, String trackType) implements CustomPacketPayload {

    public static final Type<RequestTokenC2S> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "request_token"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestTokenC2S> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(RegistryFriendlyByteBuf buf, RequestTokenC2S payload) {
        buf.writeUUID(payload.playerUuid);
        buf.writeUtf(payload.trackType);
    }

    private static RequestTokenC2S read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so readUUID runs before readUtf,
        // matching the order write used.
        return new RequestTokenC2S(buf.readUUID(), buf.readUtf());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
