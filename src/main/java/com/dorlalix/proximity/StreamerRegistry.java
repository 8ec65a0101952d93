/*
 * Keeps the players currently streaming, keyed by UUID in a concurrent map, which ProximityTracker
 * reads on every tick through getActiveStreamers.
 */
package com.dorlalix.proximity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class StreamerRegistry {

    public record StreamerEntry(UUID uuid, String name, ServerPlayer player, List<String> trackTypes) {}

    private final ConcurrentHashMap<UUID, StreamerEntry> streamers = new ConcurrentHashMap<>();

    public void update(ServerPlayer player, boolean streaming, List<String> trackTypes) {
        // A player counts as streaming only with at least one track type; an empty list removes
        // them just as streaming=false does.
        if (streaming && !trackTypes.isEmpty()) {
            streamers.put(player.getUUID(), new StreamerEntry(
                player.getUUID(),
                player.getName().getString(),
                player,
                List.copyOf(trackTypes)
            ));
        } else {
            streamers.remove(player.getUUID());
        }
    }

    public void remove(UUID playerUuid) {
        streamers.remove(playerUuid);
    }

    public Collection<StreamerEntry> getActiveStreamers() {
        // A live view of the map, not a copy, so later adds and removes show up in it.
        return streamers.values();
    }

    public int getActiveCount() {
        return streamers.size();
    }

    public boolean isStreaming(UUID playerUuid) {
        return streamers.containsKey(playerUuid);
    }

    public void clearAll() {
        streamers.clear();
    }
}
