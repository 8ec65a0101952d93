/*
 * Client request for a share, sending the player's UUID and name plus a list of requested kind
 * strings. The list goes out as a VarInt count followed by that many length-prefixed strings, and
 * read rebuilds it in the same order.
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

public record RequestShareC2S(
    UUID playerUuid,
    String playerName,
    List<String> kinds
) implements CustomPacketPayload {

    public static final Type<RequestShareC2S> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "request_share"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestShareC2S> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(RegistryFriendlyByteBuf buf, RequestShareC2S payload) {
        buf.writeUUID(payload.playerUuid);
        buf.writeUtf(payload.playerName);
        // VarInt keeps small counts to a single byte; read must decode it with readVarInt, not
        // readInt.
        buf.writeVarInt(payload.kinds.size());
        for (String k : payload.kinds) buf.writeUtf(k);
    }

    private static RequestShareC2S read(RegistryFriendlyByteBuf buf) {
        UUID uuid = buf.readUUID();
        String name = buf.readUtf();
        int n = buf.readVarInt();
        // Each string needs at least its one-byte length prefix, so a real count never exceeds the
        // remaining bytes; capping the initial capacity there stops a large declared count from
        // preallocating a huge list.
        List<String> kinds = new ArrayList<>(Math.min(n, buf.readableBytes()));
        for (int i = 0; i < n; i++) kinds.add(buf.readUtf());
        return new RequestShareC2S(uuid, name, kinds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
