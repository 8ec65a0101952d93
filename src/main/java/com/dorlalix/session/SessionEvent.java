package com.dorlalix.session;

import java.util.List;
import java.util.UUID;

/**
 * One append-only event in the local session log. The log stores a stream of
 * these and a separate ack map tracks which events have been acknowledged by
 * the server.
 */
public record SessionEvent(
    String id,
    String ts,
    Type type,
    String playerUuid,
    String playerName,
    List<String> kinds // present for session_start, null for end events
) {
    /**
     * wireName is the lowercase form that matches the event names used in the log text.
     */
    public enum Type {
        SESSION_START("session_start"),
        SESSION_END("session_end"),
        DISCONNECT_END("disconnect_end");

        public final String wireName;
        Type(String wireName) { this.wireName = wireName; }
    }

    /**
     * Each call gets a fresh random id, which serves as the ack key in SessionLogStore.
     */
    public static SessionEvent start(String playerUuid, String playerName, List<String> kinds, String ts) {
        return new SessionEvent(
            UUID.randomUUID().toString(),
            ts,
            Type.SESSION_START,
            playerUuid,
            playerName,
            kinds != null && !kinds.isEmpty() ? kinds : null
        );
    }

    public static SessionEvent end(String playerUuid, String playerName, String ts, boolean disconnect) {
        return new SessionEvent(
            UUID.randomUUID().toString(),
            ts,
            disconnect ? Type.DISCONNECT_END : Type.SESSION_END,
            playerUuid,
            playerName,
            null
        );
    }
}
