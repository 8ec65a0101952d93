/*
 * Server's reply to the handshake, carrying the server mod version, protocol number, license and
 * web-sharing flags, and three optional strings. Each optional string (message, latest version,
 * release URL) is preceded by a boolean presence flag so that null survives the round trip. The
 * mandatory version string is written directly. Read consumes flags and strings in exactly the
 * order write emits them.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server -> Client: response to the initial handshake.
 */
public record HandshakeResponseS2C(
    String serverModVersion,
    int protocolVersion,
    boolean licenseValid,
    String message,
    String latestVersion,
    String releaseUrl,
    boolean allowWebSharing
) implements CustomPacketPayload {

    public static final Type<HandshakeResponseS2C> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "handshake_response"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HandshakeResponseS2C> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(RegistryFriendlyByteBuf buf, HandshakeResponseS2C payload) {
        buf.writeUtf(payload.serverModVersion);
        buf.writeInt(payload.protocolVersion);
        buf.writeBoolean(payload.licenseValid);
        // Presence flag first; when it is false, the string is skipped entirely, so the next byte
        // the reader sees is the following flag.
        buf.writeBoolean(payload.message != null);
        if (payload.message != null) {
            buf.writeUtf(payload.message);
        }
        buf.writeBoolean(payload.latestVersion != null);
        if (payload.latestVersion != null) {
            buf.writeUtf(payload.latestVersion);
        }
        buf.writeBoolean(payload.releaseUrl != null);
        if (payload.releaseUrl != null) {
            buf.writeUtf(payload.releaseUrl);
        }
        // allowWebSharing comes last, so the reader only reaches it after consuming every
        // flag-guarded string before it.
        buf.writeBoolean(payload.allowWebSharing);
    }

    private static HandshakeResponseS2C read(RegistryFriendlyByteBuf buf) {
        String version = buf.readUtf();
        int protocol = buf.readInt();
        boolean valid = buf.readBoolean();
        // Each ternary reads the flag and, only when it is true, the string after it; for example,
        // message null and latestVersion "x" are written as false, true, "x", and read yields null
        // and then "x".
        String msg = buf.readBoolean() ? buf.readUtf() : null;
        String latest = buf.readBoolean() ? buf.readUtf() : null;
        String url = buf.readBoolean() ? buf.readUtf() : null;
        boolean allowWebSharing = buf.readBoolean();
        return new HandshakeResponseS2C(version, protocol, valid, msg, latest, url, allowWebSharing);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
