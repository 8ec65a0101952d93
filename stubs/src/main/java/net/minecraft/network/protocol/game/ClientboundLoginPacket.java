// Stand-in for Minecraft 26.1's net.minecraft.network.protocol.game.ClientboundLoginPacket: tells a joining client its entity id and level.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLoginPacket(int playerId, String dimension) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) { listener.handleLogin(this); }
}
