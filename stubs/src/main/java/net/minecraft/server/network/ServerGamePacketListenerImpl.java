// Stand-in for Minecraft 26.1's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; hands encoded payloads, block updates and chat to the client at its other end.
package net.minecraft.server.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public class ServerGamePacketListenerImpl {
    /** The client end of a connection, set by the host that joins a client to this player. */
    public interface ClientLink {
        boolean canReceive(Identifier payloadId);
        void receivePayload(Identifier payloadId, byte[] bytes);
        void receiveBlockUpdate(BlockPos pos, BlockState state, Packet<ClientGamePacketListener> blockEntityData);
        void receiveChat(Component message);
    }

    private final ServerPlayer player;
    private volatile ClientLink client;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public ServerPlayer getPlayer() { return player; }

    public void setClient(ClientLink client) { this.client = client; }

    public boolean canReceive(Identifier payloadId) {
        ClientLink link = client;
        return link != null && link.canReceive(payloadId);
    }

    /** Sends encoded payload bytes; a player with no client at the other end receives nothing. */
    public void sendPayload(Identifier payloadId, byte[] bytes) {
        ClientLink link = client;
        if (link != null) link.receivePayload(payloadId, bytes);
    }

    public void sendBlockUpdate(BlockPos pos, BlockState state, Packet<ClientGamePacketListener> blockEntityData) {
        ClientLink link = client;
        if (link != null) link.receiveBlockUpdate(pos, state, blockEntityData);
    }

    public void sendChat(Component message) {
        ClientLink link = client;
        if (link != null) link.receiveChat(message);
    }
}
