// Stand-in for Minecraft 26.1's net.minecraft.network.protocol.game.ClientGamePacketListener: the client's handler of game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
    void handleLogin(ClientboundLoginPacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);
}
