/*
 * Carries a display block's full settings from client to server as one payload, keyed by the
 * block's position. The codec writes the eleven record fields in declaration order, and read pulls
 * them back in that same order, so write and read must change together whenever a field is added,
 * removed or reordered. Width, height, rotation, pitch, projection distance and horizontal offset
 * travel as fixed four-byte ints, brightness and opacity as four-byte floats.
 */
package com.dorlalix.network.payloads;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client -> Server: apply display settings changes.
 */
public record DisplaySettingsC2S(
    BlockPos pos,
    int displayWidth,
    int displayHeight,
    float brightness,
    float opacity,
    int rotation,
    int pitch,
    int projectionDistance,
    int horizontalOffset,
    String audioMode,
    boolean autoConnect
) implements CustomPacketPayload {

    /**
     * Payload type built from the mod namespace plus "display_settings"; this path must stay
     * distinct from every other payload path so the channel resolves to this record.
     */
    public static final Type<DisplaySettingsC2S> TYPE = new Type<>(
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.REGISTRY_NAMESPACE, "display_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DisplaySettingsC2S> CODEC =
        StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
        );

    /**
     * Byte layout: block position, two ints, two floats, four ints, then the audio mode as a
     * length-prefixed string and a one-byte flag.
     */
    private static void write(RegistryFriendlyByteBuf buf, DisplaySettingsC2S payload) {
        buf.writeBlockPos(payload.pos);
        buf.writeInt(payload.displayWidth);
        buf.writeInt(payload.displayHeight);
        buf.writeFloat(payload.brightness);
        buf.writeFloat(payload.opacity);
        buf.writeInt(payload.rotation);
        buf.writeInt(payload.pitch);
        buf.writeInt(payload.projectionDistance);
        buf.writeInt(payload.horizontalOffset);
        buf.writeUtf(payload.audioMode);
        buf.writeBoolean(payload.autoConnect);
    }

    /**
     * Reads exactly the layout write produced; if the two orders drift apart, a value lands in the
     * wrong component, for instance width read as height.
     */
    private static DisplaySettingsC2S read(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        int displayWidth = buf.readInt();
        int displayHeight = buf.readInt();
        float brightness = buf.readFloat();
        float opacity = buf.readFloat();
        int rotation = buf.readInt();
        int pitch = buf.readInt();
        int projectionDistance = buf.readInt();
        int horizontalOffset = buf.readInt();
        String audioMode = buf.readUtf();
        boolean autoConnect = buf.readBoolean();
        return new DisplaySettingsC2S(pos, displayWidth, displayHeight, brightness, opacity,
            rotation, pitch, projectionDistance, horizontalOffset, audioMode, autoConnect);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
