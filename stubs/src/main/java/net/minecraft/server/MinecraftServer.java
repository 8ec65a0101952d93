// Stand-in for Minecraft 26.1's net.minecraft.server.MinecraftServer: players, levels, a task queue run on the server thread, and ticks.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    private final String localIp;
    private final int port;
    private final PlayerList playerList = new PlayerList();
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(String localIp, int port) {
        this.localIp = localIp;
        this.port = port;
        levels.put("minecraft:overworld", new ServerLevel(this, "minecraft:overworld"));
        // Only two levels exist here; Minecraft also creates the_end.
        levels.put("minecraft:the_nether", new ServerLevel(this, "minecraft:the_nether"));
    }

    public String getLocalIp() { return localIp; }
    public int getPort() { return port; }
    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return levels.get("minecraft:overworld"); }
    public ServerLevel getLevel(String dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    /** Queues a task for the server thread; it runs at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** One server tick: queued tasks, the levels' ticks, then the end-of-tick listeners. */
    public void tickServer() {
        runAllTasks();
        for (ServerLevel level : levels.values()) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** A line for the server console. */
    public void sendSystemMessage(Component message) { LOGGER.info("[Console] {}", message.getString()); }
}
