/*
 * Sends the server's current license state to a client with an optional message. Write emits the
 * validity flag, then a presence flag, then the message only when it is non-null. Read mirrors
 * this order, so a null message arrives as null.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server -> Client: current license status with an optional message.
 */
public record LicenseStatusS2C(boolean licenseValid, String message) implements CustomPacketPayload {

    public static final Type<LicenseStatusS2C> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "license_status"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LicenseStatusS2C> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    private static void write(RegistryFriendlyByteBuf buf, LicenseStatusS2C payload) {
        buf.writeBoolean(payload.licenseValid);
        buf.writeBoolean(payload.message != null);
        // When the message is null, nothing follows the presence flag, so the body is just two
        // one-byte booleans.
        if (payload.message != null) buf.writeUtf(payload.message);
    }

    private static LicenseStatusS2C read(RegistryFriendlyByteBuf buf) {
        boolean valid = buf.readBoolean();
        // The presence flag is read before deciding whether a string follows; reading the string
        // unconditionally would misread the end of the buffer.
        String msg = buf.readBoolean() ? buf.readUtf() : null;
        return new LicenseStatusS2C(valid, msg);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
