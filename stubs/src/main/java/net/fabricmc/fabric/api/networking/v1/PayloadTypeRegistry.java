// Stand-in for Fabric API's PayloadTypeRegistry: payload id -> codec for each direction; encodes payloads to bytes and decodes them back.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>("serverbound");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>("clientbound");

    private final String direction;
    private final Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs =
        new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) { this.direction = direction; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered (" + direction + ")");
        }
    }

    public boolean isRegistered(Identifier id) { return codecs.containsKey(id); }

    /** The payload's bytes, written by the codec registered for its type. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Unregistered " + direction + " payload " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return buf.toByteArray();
    }

    /** Reads a payload back from its bytes; every byte must be consumed. */
    public CustomPacketPayload decode(Identifier id, byte[] bytes) {
        var codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Unregistered " + direction + " payload " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(bytes);
        CustomPacketPayload payload = codec.decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        }
        return payload;
    }
}
