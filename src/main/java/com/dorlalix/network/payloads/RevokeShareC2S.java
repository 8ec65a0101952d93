/*
 * Asks the server to revoke a viewer code; the payload is the code alone, sent as one
 * length-prefixed string and read back as is.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → Server: revoke a previously-issued viewer code. */
public record RevokeShareC2S(String code) implements CustomPacketPayload {

    /**
     * The path "revoke_share" must stay distinct from the other payload paths in the same
     * namespace.
     */
    public static final Type<RevokeShareC2S> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "revoke_share"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RevokeShareC2S> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(RegistryFriendlyByteBuf buf, RevokeShareC2S payload) {
        buf.writeUtf(payload.code);
    }

    private static RevokeShareC2S read(RegistryFriendlyByteBuf buf) {
        return new RevokeShareC2S(buf.readUtf());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
