package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry for tracking native FFI handles with labels.
 */
public final class HandleRegistry {

    public enum HandleType {
        ROOM,
        LOCAL_PARTICIPANT,
        PARTICIPANT,
        TRACK,
        TRACK_PUBLICATION,
        VIDEO_SOURCE,
        AUDIO_SOURCE,
        VIDEO_STREAM,
        AUDIO_STREAM
    }

    private record HandleEntry(long handleId, HandleType type, String label) {}

    private final Map<String, HandleEntry> handles = new ConcurrentHashMap<>();

    /**
     * Register a handle by key.
     */
    public void register(String key, long handleId, HandleType type) {
        // Zero is never stored, so get() and remove() can use 0 to mean absent.
        if (handleId == 0) return;
        // A re-register under the same key replaces the entry without dropping the earlier handle.
        handles.put(key, new HandleEntry(handleId, type, key));
        DorlaLixClient.LOGGER.debug("Handle registered: {} = {} ({})", key, handleId, type);
    }

    /**
     * Get a handle value by key. Returns 0 if not found.
     */
    public long get(String key) {
        HandleEntry entry = handles.get(key);
        return entry != null ? entry.handleId : 0;
    }

    /**
     * Remove a handle by key without dropping it. Returns 0 if not found.
     */
    public long remove(String key) {
        HandleEntry entry = handles.remove(key);
        return entry != null ? entry.handleId : 0;
    }

    /**
     * Remove and drop a handle by key, also calling the FFI drop.
     */
    public void removeAndDrop(String key) {
        HandleEntry entry = handles.remove(key);
        if (entry != null) {
            // This needs an initialized FfiClient; get() returns null after dispose.
            FfiClient.get().dropHandle(entry.handleId);
            DorlaLixClient.LOGGER.debug("Handle dropped: {} = {} ({})", entry.label, entry.handleId, entry.type);
        }
    }

    /**
     * Check if a key exists.
     */
    public boolean has(String key) {
        return handles.containsKey(key);
    }

    /**
     * Drop all handles and clear the registry.
     */
    public void dropAll() {
        FfiClient ffiClient = FfiClient.get();
        // With no FfiClient the entries are only cleared, not dropped natively.
        if (ffiClient != null) {
            for (HandleEntry entry : handles.values()) {
                try {
                    ffiClient.dropHandle(entry.handleId);
                } catch (Exception e) {
                    DorlaLixClient.LOGGER.debug("Failed to drop handle {}: {}", entry.label, e.getMessage());
                }
            }
        }
        int count = handles.size();
        handles.clear();
        if (count > 0) {
            DorlaLixClient.LOGGER.info("Dropped {} FFI handles", count);
        }
    }

    /**
     * Get the number of registered handles.
     */
    public int size() {
        return handles.size();
    }
}
