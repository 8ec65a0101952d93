/*
 * Tells a client that a streamer's tracks became visible or hidden, naming the streamer by UUID
 * and name and listing the affected track types. The layout is UUID, name, visibility flag, a
 * four-byte count, then the type strings. Read follows the same order and returns the types in the
 * order they were sent.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server -> Client: visibility change for a player's streams.
 */
public record VisibilityS2C(
    UUID streamerUuid,
    String streamerName,
    boolean visible,
    List<String> trackTypes
) implements CustomPacketPayload {

    public static final Type<VisibilityS2C> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "visibility"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VisibilityS2C> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(RegistryFriendlyByteBuf buf, VisibilityS2C payload) {
        buf.writeUUID(payload.streamerUuid);
        buf.writeUtf(payload.streamerName);
        buf.writeBoolean(payload.visible);
        // The count uses a four-byte int, so read must use readInt here.
        buf.writeInt(payload.trackTypes.size());
        for (String type : payload.trackTypes) {
            buf.writeUtf(type);
        }
    }

    private static VisibilityS2C read(RegistryFriendlyByteBuf buf) {
        UUID uuid = buf.readUUID();
        String name = buf.readUtf();
        boolean visible = buf.readBoolean();
        int size = buf.readInt();
        // Each type string needs at least a one-byte length prefix, so capping the capacity at the
        // remaining bytes bounds preallocation by the real payload size.
        List<String> types = new ArrayList<>(Math.min(size, buf.readableBytes()));
        for (int i = 0; i < size; i++) {
            types.add(buf.readUtf());
        }
        // The list handed to the record is the ArrayList built here, filled in wire order.
        return new VisibilityS2C(uuid, name, visible, types);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
