package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import livekit.proto.RoomProto;

/**
 * Routes RoomEvents to registered listeners, such as {@link LiveKitClient}.
 */
public final class RoomEventDispatcher {

    /**
     * The copy-on-write list lets listeners be added or removed while dispatch is iterating,
     * without a ConcurrentModificationException.
     */
    private final List<RoomEventListener> listeners = new CopyOnWriteArrayList<>();

    /** Listener interface for room events. */
    public interface RoomEventListener {
        void onRoomEvent(RoomProto.RoomEvent event);
    }

    public void addListener(RoomEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RoomEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Dispatches a room event to all registered listeners.
     */
    public void dispatch(RoomProto.RoomEvent event) {
        for (RoomEventListener listener : listeners) {
            // Each listener is isolated, so one failing listener cannot stop the others from
            // receiving the event. Errors are only logged, never rethrown.
            try {
                listener.onRoomEvent(event);
            } catch (Exception e) {
                DorlaLixClient.LOGGER.error("Error in room event listener", e);
            }
        }
    }

    public void clearListeners() {
        listeners.clear();
    }
}
