package com.dorlalix.session;

import com.dorlalix.DorlaLix;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Owner of the session log. Records start/end events onto disk via
 * {@link SessionLogStore}.
 *
 * In-memory state is kept minimal: a map from player UUID to the start
 * event id of their currently-open session, so a paired "*_end" event is
 * only logged when a matching start exists.
 *
 * Thread safety: the recording methods synchronize on the same monitor.
 */
public class SessionLog {

    private final SessionLogStore store;
    /**
     * Concurrent map, but every write is already done under the instance monitor, so the recording
     * methods stay consistent with each other.
     */
    private final ConcurrentMap<UUID, OpenSession> openByPlayer = new ConcurrentHashMap<>();

    public SessionLog(SessionLogStore store) {
        this.store = store;
    }

    public synchronized void recordStart(UUID playerUuid, String playerName, List<String> kinds) {
        // Defensive: if the previous end was missed, don't double-emit a start.
        // Skip — the next recordEnd for this player closes the old session.
        if (openByPlayer.containsKey(playerUuid)) return;

        SessionEvent event = SessionEvent.start(
            playerUuid.toString(), playerName, kinds, Instant.now().toString());
        // Appended before the open entry is recorded; append failures are only logged, so the
        // session is still tracked as open.
        store.appendEvent(event);
        openByPlayer.put(playerUuid, new OpenSession(event.id(), playerName));
        DorlaLix.LOGGER.info("[SessionLog] start id={} player={}", event.id(), playerName);
    }

    public synchronized void recordEnd(UUID playerUuid, String playerName) {
        recordEndInternal(playerUuid, playerName, false);
    }

    public synchronized void recordDisconnect(UUID playerUuid, String playerName) {
        recordEndInternal(playerUuid, playerName, true);
    }

    private void recordEndInternal(UUID playerUuid, String playerName, boolean disconnect) {
        // Removed before writing, so a repeated end or disconnect for the same player logs nothing
        // the second time.
        OpenSession open = openByPlayer.remove(playerUuid);
        if (open == null) return; // no matching start — nothing to log
        // The caller's name wins; the name stored at start is used only when the caller passes
        // null.
        String name = playerName != null ? playerName : open.playerName;
        SessionEvent event = SessionEvent.end(
            playerUuid.toString(), name, Instant.now().toString(), disconnect);
        store.appendEvent(event);
        DorlaLix.LOGGER.info("[SessionLog] {} id={} player={}",
            disconnect ? "disconnect_end" : "end", event.id(), name);
    }

    public SessionLogStore getStore() {
        return store;
    }

    /** In-memory record of a player's current unmatched session_start. */
    private record OpenSession(String startEventId, String playerName) {}
}
