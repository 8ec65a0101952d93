package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client -> Server: set a display block's appearance; the appearance travels as the
 * DisplayAppearance ordinal.
 */
public record DisplayAppearanceC2S(BlockPos pos, int appearanceOrdinal) implements CustomPacketPayload {

    /**
     * Both sides must register this same id for the payload to be routed to this codec.
     */
    public static final Type<DisplayAppearanceC2S> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "display_appearance"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DisplayAppearanceC2S> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    /**
     * The field order must match read(): the position first, then the ordinal as a four-byte int.
     */
    private static void write(RegistryFriendlyByteBuf buf, DisplayAppearanceC2S payload) {
        buf.writeBlockPos(payload.pos);
        // The ordinal depends on the declaration order of DisplayAppearance, so reordering its
        // constants changes what a sent value means.
        buf.writeInt(payload.appearanceOrdinal);
    }

    private static DisplayAppearanceC2S read(RegistryFriendlyByteBuf buf) {
        return new DisplayAppearanceC2S(buf.readBlockPos(), buf.readInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
