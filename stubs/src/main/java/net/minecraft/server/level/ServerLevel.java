// Stand-in for Minecraft 26.1's net.minecraft.server.level.ServerLevel: the server's level, running scheduled block ticks and sending block updates to its players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final RandomSource random = RandomSource.create();

    public ServerLevel(MinecraftServer server, String dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this) out.add(player);
        }
        return out;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity be = getBlockEntity(pos);
        Packet<ClientGamePacketListener> packet = be != null ? be.getUpdatePacket() : null;
        // Sends at once to every player in the level; Minecraft batches changes and sends only to
        // players tracking the chunk.
        for (ServerPlayer player : players()) {
            player.connection.sendBlockUpdate(pos, newState, packet);
        }
    }

    /** One game tick: time advances and due scheduled ticks run. */
    public void tick() {
        advanceGameTime();
        List<ScheduledTick> due = new ArrayList<>();
        synchronized (scheduledTicks) {
            scheduledTicks.removeIf(t -> t.dueTime() <= getGameTime() && due.add(t));
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) state.getBlock().runScheduledTick(state, this, t.pos(), random);
        }
    }
}
