package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client -> Server: the player started or stopped streaming, with the track types published.
 */
public record StreamUpdateC2S(boolean streaming, List<String> trackTypes) implements CustomPacketPayload {

    public static final Type<StreamUpdateC2S> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "stream_update"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StreamUpdateC2S> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(RegistryFriendlyByteBuf buf, StreamUpdateC2S payload) {
        buf.writeBoolean(payload.streaming);
        // The count goes first as a four-byte int, then each type as a string; read() relies on
        // this order.
        buf.writeInt(payload.trackTypes.size());
        for (String type : payload.trackTypes) {
            buf.writeUtf(type);
        }
    }

    private static StreamUpdateC2S read(RegistryFriendlyByteBuf buf) {
        boolean streaming = buf.readBoolean();
        int size = buf.readInt();
        // Capacity is capped by the readable bytes, so a large count cannot force a large
        // allocation up front. A negative count gives capacity zero and an empty list.
        List<String> types = new ArrayList<>(Math.max(0, Math.min(size, buf.readableBytes())));
        for (int i = 0; i < size; i++) {
            types.add(buf.readUtf());
        }
        return new StreamUpdateC2S(streaming, types);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
