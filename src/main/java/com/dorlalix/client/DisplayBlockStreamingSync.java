package com.dorlalix.client;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.client.render.StreamTextureManager;
import com.dorlalix.network.payloads.DisplayStreamingC2S;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Client-side sync of which display blocks are actively streaming video.
 *
 * <p>Tracks {@link DisplayBlockEntity block positions} that have an active video
 * stream in {@link StreamTextureManager} and notifies the server via
 * {@link DisplayStreamingC2S} when that changes.
 *
 * <p>Flip-flop tolerant: an auto-connecting block whose texture disappears waits
 * for it to be republished (up to a timeout) rather than immediately downgrading.
 */
public final class DisplayBlockStreamingSync {

    /**
     * Positions are stored immutable because the set holds keys across ticks and a mutable
     * BlockPos could change under the hash.
     */
    private static final Set<BlockPos> streamingPositions = new HashSet<>();

    /** Block positions that transiently lost their track and are waiting to see if it comes back. */
    private static final Map<BlockPos, PendingRebind> pendingRebind = new HashMap<>();

    /**
     * Counts ticks since the last check; it is reset at each check, unlike globalTick.
     */
    private static int tickCounter = 0;

    /** Check every 2 seconds (40 ticks) to reduce packet churn. */
    private static final int CHECK_INTERVAL = 40;

    /** Max ticks to keep a pending rebind before giving up (60 seconds = 1200 ticks). */
    private static final int REBIND_TIMEOUT_TICKS = 1200;

    /** Holds the track ID for a streamer whose media temporarily dropped. */
    private record PendingRebind(String trackId, int startTick) {}

    /**
     * Monotonic tick counter used only to age pending rebinds. It advances every tick, not just on
     * check ticks.
     */
    private static int globalTick = 0;

    private DisplayBlockStreamingSync() {}

    /** Mark a display block as actively streaming. */
    public static void markStreaming(BlockPos pos) {
        streamingPositions.add(pos.immutable());
        // A fresh mark supersedes any pending rebind, so a position is never in both collections.
        pendingRebind.remove(pos);
    }

    /** Mark a display block as no longer streaming. */
    public static void markNotStreaming(BlockPos pos) {
        streamingPositions.remove(pos);
        pendingRebind.remove(pos);
    }

    /** Called from the main client tick to periodically verify streaming state. */
    public static void tick(Minecraft client) {
        // No level means no block entities to inspect. The counters pause, so rebind timeouts do
        // not elapse while out of a world.
        if (client.level == null) return;
        globalTick++;
        tickCounter++;
        if (tickCounter < CHECK_INTERVAL) return;
        tickCounter = 0;

        // --- Pass 1: check actively-streaming positions ---
        Iterator<BlockPos> it = streamingPositions.iterator();
        while (it.hasNext()) {
            BlockPos pos = it.next();
            if (client.level.getBlockEntity(pos) instanceof DisplayBlockEntity be) {
                String trackId = be.getBoundTrackId();
                // -1 from getTexture means no texture is published for that track.
                if (trackId != null && StreamTextureManager.getTexture(trackId) != -1) {
                    continue; // Still streaming
                }
                // Track dropped. If the block has a trackId and autoConnect, keep it
                // pending so it can be restored when the texture comes back.
                if (trackId != null && be.isAutoConnect()) {
                    // Moved to pending without telling the server, so a brief drop does not flip
                    // the server state off and back on.
                    it.remove();
                    pendingRebind.put(pos.immutable(), new PendingRebind(trackId, globalTick));
                } else {
                    it.remove();
                    ClientPlayNetworking.send(new DisplayStreamingC2S(pos, false, null));
                }
            } else {
                // The block entity is gone or is no longer a display, so the server is told it
                // stopped streaming.
                it.remove();
                ClientPlayNetworking.send(new DisplayStreamingC2S(pos, false, null));
            }
        }

        // --- Pass 2: check pending-rebind entries for recovery ---
        Iterator<Map.Entry<BlockPos, PendingRebind>> rebindIt = pendingRebind.entrySet().iterator();
        while (rebindIt.hasNext()) {
            var entry = rebindIt.next();
            BlockPos pos = entry.getKey();
            PendingRebind pending = entry.getValue();

            // Give up after timeout
            if (globalTick - pending.startTick > REBIND_TIMEOUT_TICKS) {
                rebindIt.remove();
                ClientPlayNetworking.send(new DisplayStreamingC2S(pos, false, null));
                continue;
            }

            // Check if the texture has come back
            if (StreamTextureManager.getTexture(pending.trackId) != -1) {
                rebindIt.remove();
                // Recovery re-announces streaming with the saved track ID even if the block's
                // bound track has since changed.
                streamingPositions.add(pos.immutable());
                ClientPlayNetworking.send(new DisplayStreamingC2S(pos, true, pending.trackId));
            }
        }
    }

    /** Resets state on disconnect. */
    public static void reset() {
        // Pending rebinds are dropped without notifying the server because the connection is
        // already gone.
        streamingPositions.clear();
        pendingRebind.clear();
        tickCounter = 0;
        globalTick = 0;
    }
}
