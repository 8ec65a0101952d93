// Stand-in for Fabric API's ServerPlayNetworking: receivers for client payloads (called on the server thread) and sending encoded payloads to a player's client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        // This stub never checks that the type has a serverbound codec; Fabric API throws
        // IllegalArgumentException when it has none.
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean hasReceiver(Identifier id) { return RECEIVERS.containsKey(id); }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.sendPayload(payload.type().id(), PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.canReceive(type.id());
    }

    /**
     * Decodes bytes a player's client sent and hands the payload to its receiver on the server
     * thread; a payload nobody receives is dropped.
     */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, Identifier id, byte[] bytes) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (handler == null) return;
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(id, bytes);
        player.getServer().execute(() -> handler.receive(payload, new Context(player)));
    }
}
