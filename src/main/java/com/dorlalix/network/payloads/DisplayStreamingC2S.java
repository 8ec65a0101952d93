/*
 * Tells the server that the display at a position has started or stopped streaming, along with an
 * optional track id. Instead of a presence flag, write maps a null id to an empty string and read
 * maps any empty string back to null. As a result, an empty id and a null id from the sender both
 * arrive as null.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client -> Server: notify that a display starts or stops streaming a track.
 * A null trackId is sent as an empty string.
 */
public record DisplayStreamingC2S(BlockPos pos, boolean streaming, String trackId)
        implements CustomPacketPayload {

    public static final Type<DisplayStreamingC2S> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "display_streaming"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DisplayStreamingC2S> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(RegistryFriendlyByteBuf buf, DisplayStreamingC2S payload) {
        buf.writeBlockPos(payload.pos);
        buf.writeBoolean(payload.streaming);
        // Sending "" for null keeps the layout fixed at position, flag and string, with no extra
        // presence byte.
        buf.writeUtf(payload.trackId != null ? payload.trackId : "");
    }

    private static DisplayStreamingC2S read(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        boolean streaming = buf.readBoolean();
        String trackId = buf.readUtf();
        // Reverses the mapping in write, so receivers see null rather than "" when no track is
        // named.
        if (trackId.isEmpty()) {
            trackId = null;
        }
        return new DisplayStreamingC2S(pos, streaming, trackId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
