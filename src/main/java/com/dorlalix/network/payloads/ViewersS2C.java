/*
 * Server push of the current viewer names; the body is a four-byte count followed by each name as
 * a length-prefixed string, read back in order into a new list.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server -> Client: updated list of viewer names.
 */
public record ViewersS2C(List<String> viewerNames) implements CustomPacketPayload {

    public static final Type<ViewersS2C> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "viewers"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ViewersS2C> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(RegistryFriendlyByteBuf buf, ViewersS2C payload) {
        // The count is a fixed four-byte int, unlike the VarInt count in the share request, so
        // this pair must use writeInt and readInt.
        buf.writeInt(payload.viewerNames.size());
        for (String name : payload.viewerNames) {
            buf.writeUtf(name);
        }
    }

    private static ViewersS2C read(RegistryFriendlyByteBuf buf) {
        int size = buf.readInt();
        // Capacity is clamped between zero and the remaining bytes: a negative count would
        // otherwise make the ArrayList constructor throw, and a large one cannot preallocate more
        // slots than there are bytes left. With a negative size, the loop does not run and the
        // list is empty.
        List<String> names = new ArrayList<>(Math.max(0, Math.min(size, buf.readableBytes())));
        for (int i = 0; i < size; i++) {
            names.add(buf.readUtf());
        }
        return new ViewersS2C(names);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
