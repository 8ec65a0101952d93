/*
 * Server reply to a token request with the same shape as the share reply: a flag, then either the
 * error string alone, or the token, server URL, room name and a four-byte expiresIn.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server -> Client: token response.
 * If error is non-null, the token request failed.
 */
public record TokenResponseS2C(
    String token,
    String serverUrl,
    String roomName,
    int expiresIn,
    String error
) implements CustomPacketPayload {

    public static final Type<TokenResponseS2C> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "token_response"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TokenResponseS2C> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(RegistryFriendlyByteBuf buf, TokenResponseS2C payload) {
        // Only a non-null error selects the error branch; a set token is then not written at all.
        buf.writeBoolean(payload.error != null);
        if (payload.error != null) {
            buf.writeUtf(payload.error);
        } else {
            buf.writeUtf(payload.token);
            buf.writeUtf(payload.serverUrl);
            buf.writeUtf(payload.roomName);
            buf.writeInt(payload.expiresIn);
        }
    }

    private static TokenResponseS2C read(RegistryFriendlyByteBuf buf) {
        boolean hasError = buf.readBoolean();
        if (hasError) {
            // On error, the receiver sees a null token, server URL and room name and an expiresIn
            // of 0; only error carries meaning.
            return new TokenResponseS2C(null, null, null, 0, buf.readUtf());
        }
        // Left-to-right argument evaluation reads token, server URL, room name and expiresIn in
        // the same order write used.
        return new TokenResponseS2C(
            buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readInt(), null);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
