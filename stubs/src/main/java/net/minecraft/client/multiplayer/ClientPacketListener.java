// Stand-in for Minecraft 26.1's net.minecraft.client.multiplayer.ClientPacketListener: the client's end of the game connection.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientPacketListener implements ClientGamePacketListener {
    /** The server end of the connection, set by the host that joins this client to a server. */
    public interface ServerLink {
        /** Whether the server has a receiver for the payload id. */
        boolean canReceive(Identifier payloadId);

        void receivePayload(Identifier payloadId, byte[] bytes);
    }

    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    private final ServerLink server;
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile, ServerLink server) {
        this.minecraft = minecraft;
        this.localGameProfile = localGameProfile;
        this.server = server;
    }

    /** Joins the world: makes the client level and the local player and closes any screen (mixin target). */
    @Override
    public void handleLogin(ClientboundLoginPacket packet) {
        level = new ClientLevel(packet.dimension());
        LocalPlayer player = new LocalPlayer(minecraft, level, this, localGameProfile);
        player.setId(packet.playerId());
        level.addFreshEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.setScreen(null);
    }

    /** Loads the sent tag into the client's block entity at that position, when its type matches. */
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        if (level == null) return;
        BlockEntity blockEntity = level.getBlockEntity(packet.getPos());
        if (blockEntity != null && blockEntity.getType() == packet.type()) {
            blockEntity.loadCustomOnly(packet.getTag());
        }
    }

    public boolean canSend(Identifier payloadId) {
        return server.canReceive(payloadId);
    }

    /** Sends encoded payload bytes to the server. */
    public void sendPayload(Identifier payloadId, byte[] bytes) {
        server.receivePayload(payloadId, bytes);
    }
}
