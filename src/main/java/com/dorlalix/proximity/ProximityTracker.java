/*
 * Decides on each tick which online players are within range of each active streamer, and sends
 * only what changed. A viewer gets a show, re-show or hide VisibilityS2C, and a streamer gets a
 * sorted ViewersS2C of viewer names. The three maps hold the state last sent, which each tick
 * diffs against. They change only in tick and removePlayer.
 */
package com.dorlalix.proximity;

import com.dorlalix.network.payloads.ViewersS2C;
import com.dorlalix.network.payloads.VisibilityS2C;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ProximityTracker {

    private final StreamerRegistry streamerRegistry;
    /**
     * Compared with distanceToSqr, so no square root is taken; a range of 16 gives 256.
     */
    private final int rangeSq;

    // viewer UUID → set of streamer UUIDs currently visible
    private final Map<UUID, Set<UUID>> visibilityMap = new HashMap<>();

    // viewer UUID → (streamer UUID → trackTypes at last send)
    private final Map<UUID, Map<UUID, List<String>>> viewerTrackTypes = new HashMap<>();

    // streamer UUID → sorted viewer name list from last tick (for change detection)
    private final Map<UUID, List<String>> previousViewerNames = new HashMap<>();

    public ProximityTracker(StreamerRegistry streamerRegistry, int range) {
        this.streamerRegistry = streamerRegistry;
        this.rangeSq = range * range;
    }

    public void tick(MinecraftServer server) {
        Collection<StreamerRegistry.StreamerEntry> streamers = streamerRegistry.getActiveStreamers();

        // With no streamers every viewer is sent a hide for each streamer it last saw (as the
        // per-viewer loop below does for a stopped streamer), then its state is dropped.
        if (streamers.isEmpty()) {
            if (!visibilityMap.isEmpty()) {
                // Only players still online get hides; entries for players who left are discarded
                // by the clears below.
                for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
                    for (UUID id : visibilityMap.getOrDefault(viewer.getUUID(), Set.of())) {
                        ServerPlayNetworking.send(viewer, new VisibilityS2C(id, "Unknown", false, List.of()));
                    }
                }
                visibilityMap.clear();
                viewerTrackTypes.clear();
                previousViewerNames.clear();
            }
            return;
        }

        // Build per-streamer viewer name lists
        Map<UUID, List<String>> viewerMap = new HashMap<>();
        for (StreamerRegistry.StreamerEntry s : streamers) {
            // Every active streamer gets a list up front, even if it stays empty, so a streamer
            // whose last viewer left still reaches the change check below.
            viewerMap.put(s.uuid(), new ArrayList<>());
        }

        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            Set<UUID> nowVisible = new HashSet<>();

            for (StreamerRegistry.StreamerEntry streamer : streamers) {
                // A streamer never counts as its own viewer.
                if (streamer.uuid().equals(viewer.getUUID())) continue;
                // Players in different levels never see each other, whatever their coordinates.
                if (streamer.player().level() != viewer.level()) continue;
                if (streamer.player().distanceToSqr(viewer) <= rangeSq) {
                    nowVisible.add(streamer.uuid());
                    List<String> viewers = viewerMap.get(streamer.uuid());
                    // The registry returns its live map view, so a streamer added mid-tick can
                    // appear here with no list and is left out of the name update.
                    if (viewers != null) {
                        viewers.add(viewer.getName().getString());
                    }
                }
            }

            Set<UUID> prev = visibilityMap.getOrDefault(viewer.getUUID(), Set.of());
            Map<UUID, List<String>> prevTypes = viewerTrackTypes.getOrDefault(viewer.getUUID(), Map.of());
            Map<UUID, List<String>> nowTypes = new HashMap<>();

            for (UUID id : nowVisible) {
                StreamerRegistry.StreamerEntry entry = findStreamer(streamers, id);
                if (entry == null) continue;
                // Kept so the next tick can spot a changed track list; lists compare by content,
                // so re-registering with the same types sends nothing.
                nowTypes.put(id, entry.trackTypes());

                if (!prev.contains(id)) {
                    // Newly visible — send show
                    ServerPlayNetworking.send(viewer, new VisibilityS2C(id, entry.name(), true, entry.trackTypes()));
                } else if (!entry.trackTypes().equals(prevTypes.get(id))) {
                    // Already visible but track types changed — re-send
                    ServerPlayNetworking.send(viewer, new VisibilityS2C(id, entry.name(), true, entry.trackTypes()));
                }
            }

            for (UUID id : prev) {
                if (!nowVisible.contains(id)) {
                    StreamerRegistry.StreamerEntry entry = findStreamer(streamers, id);
                    // A streamer that stopped or went offline is no longer found, so its hide
                    // carries "Unknown" and an empty type list.
                    String name = entry != null ? entry.name() : "Unknown";
                    List<String> types = entry != null ? entry.trackTypes() : List.of();
                    ServerPlayNetworking.send(viewer, new VisibilityS2C(id, name, false, types));
                }
            }

            // Written only after the diff, so prev always holds what this viewer was last sent.
            visibilityMap.put(viewer.getUUID(), nowVisible);
            viewerTrackTypes.put(viewer.getUUID(), nowTypes);
        }

        // Push viewer name updates to streamers only when the list changes
        for (var entry : viewerMap.entrySet()) {
            UUID streamerUuid = entry.getKey();
            List<String> currentViewers = entry.getValue();
            // Sorting makes the check ignore player order: [Bob, Alice] now and [Alice, Bob] last
            // tick count as unchanged.
            Collections.sort(currentViewers);

            List<String> prevViewers = previousViewerNames.getOrDefault(streamerUuid, List.of());
            // On a streamer's first tick prev is empty, so nothing is sent until someone is in
            // range; when the last viewer leaves, an empty list is sent.
            if (!currentViewers.equals(prevViewers)) {
                StreamerRegistry.StreamerEntry streamer = findStreamer(streamers, streamerUuid);
                if (streamer != null) {
                    ServerPlayNetworking.send(streamer.player(), new ViewersS2C(List.copyOf(currentViewers)));
                }
                previousViewerNames.put(streamerUuid, currentViewers);
            }
        }
    }

    /**
     * Drops the player's state as viewer and as streamer without sending anything; viewers still
     * holding this id get a hide on the next tick once the registry no longer lists it.
     */
    public void removePlayer(UUID playerUuid) {
        visibilityMap.remove(playerUuid);
        viewerTrackTypes.remove(playerUuid);
        previousViewerNames.remove(playerUuid);
    }

    /**
     * Linear scan; returns null when no entry has the id.
     */
    private StreamerRegistry.StreamerEntry findStreamer(
            Collection<StreamerRegistry.StreamerEntry> streamers, UUID uuid) {
        for (StreamerRegistry.StreamerEntry s : streamers) {
            if (s.uuid().equals(uuid)) return s;
        }
        return null;
    }
}
