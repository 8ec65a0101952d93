/*
 * Server reply to a share request, holding either an error or a successful result, never both on
 * the wire. A leading flag selects the branch: when it is set, only the error string follows.
 * Otherwise the code, the viewer URL and the expiry in epoch milliseconds follow.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ShareResponseS2C(
    String code,
    String viewerUrl,
    long expiresAtEpochMillis,
    String error
) implements CustomPacketPayload {

    public static final Type<ShareResponseS2C> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "share_response"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShareResponseS2C> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(RegistryFriendlyByteBuf buf, ShareResponseS2C payload) {
        // The branch depends only on error: a non-null error drops code, URL and expiry even if
        // they are set.
        buf.writeBoolean(payload.error != null);
        if (payload.error != null) {
            buf.writeUtf(payload.error);
        } else {
            buf.writeUtf(payload.code);
            buf.writeUtf(payload.viewerUrl);
            buf.writeLong(payload.expiresAtEpochMillis);
        }
    }

    private static ShareResponseS2C read(RegistryFriendlyByteBuf buf) {
        boolean hasError = buf.readBoolean();
        if (hasError) {
            // Error branch: the receiver gets a null code and URL and an expiry of 0, so callers
            // must check error before using the other fields.
            return new ShareResponseS2C(null, null, 0L, buf.readUtf());
        }
        // Arguments are evaluated left to right, so code, URL and expiry are read in the order
        // write emitted them.
        return new ShareResponseS2C(buf.readUtf(), buf.readUtf(), buf.readLong(), null);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
