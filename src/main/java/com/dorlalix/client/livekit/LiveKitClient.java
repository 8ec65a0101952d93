/*
 * Drives a LiveKit room session through FfiClient requests whose results arrive later as callbacks
 * matched by async id. connect and publishTrack send a request, then store the caller's callback
 * under the async id from the immediate response; the matching handle...Callback method removes
 * that entry and completes it. Room, local-participant and remote-participant handles are kept in
 * the shared HandleRegistry under string keys, and later requests read them back, with 0 treated
 * as absent. The constructor subscribes to the dispatcher so participant events keep the registry
 * current, and disconnect drops all handles and clears pending callbacks. Session stats requests
 * end in one log line per transport describing its active ICE candidate pair.
 */
package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import livekit.proto.FfiProto;
import livekit.proto.ParticipantProto;
import livekit.proto.RoomProto;
import livekit.proto.StatsProto;
import livekit.proto.TrackProto;
import livekit.proto.VideoFrameProto;

/**
 * LiveKit room lifecycle manager.
 * <p>
 * Handles connecting/disconnecting to a LiveKit room via the FFI layer,
 * and provides methods for publishing/unpublishing tracks.
 * </p>
 */
public final class LiveKitClient implements RoomEventDispatcher.RoomEventListener {

    /** Callback invoked when the room connection succeeds or fails. */
    public interface ConnectionCallback {
        /**
         * Called only after the room and participant handles have been registered, so callers can
         * read them from the registry immediately.
         */
        void onConnected(long roomHandle, long localParticipantHandle);
        /**
         * Receives either the error text from the FFI connect callback or "Unexpected FFI
         * response"; in the latter case it runs synchronously inside connect.
         */
        void onError(String error);
    }

    private final FfiClient ffiClient;
    /**
     * Keys used here are "room", "local-participant" and "participant-<identity>"; a get returning
     * 0 is treated as "not present".
     */
    private final HandleRegistry handles;
    private final RoomEventDispatcher dispatcher;

    /** Maps async_id → callback for connect requests. */
    private final Map<Long, ConnectionCallback> pendingConnects = new ConcurrentHashMap<>();

    /** Maps async_id → callback for publish requests. */
    private final Map<Long, BiConsumer<Long, String>> pendingPublishes = new ConcurrentHashMap<>();

    /**
     * Set true only in the success branch of handleConnectCallback and cleared in disconnect; it
     * guards connect and disconnect against repeated calls.
     */
    private boolean connected = false;

    public LiveKitClient(FfiClient ffiClient, HandleRegistry handles, RoomEventDispatcher dispatcher) {
        this.ffiClient = ffiClient;
        this.handles = handles;
        this.dispatcher = dispatcher;
        // Registers before any connect so participant events routed by the dispatcher reach
        // onRoomEvent; this class does not remove the listener.
        dispatcher.addListener(this);
    }

    /**
     * Connects to a LiveKit room.
     */
    public void connect(String url, String token, ConnectionCallback callback) {
        if (connected) {
            DorlaLixClient.LOGGER.warn("Already connected to LiveKit room");
            return;
        }

        // With auto-subscribe on, remote tracks are subscribed by the FFI layer itself, which is
        // why setSubscribed only logs.
        RoomProto.RoomOptions options = RoomProto.RoomOptions.newBuilder()
            .setAutoSubscribe(true)
            .setAdaptiveStream(false)
            .setDynacast(true)
            .build();

        RoomProto.ConnectRequest connectReq = RoomProto.ConnectRequest.newBuilder()
            .setUrl(url)
            .setToken(token)
            .setOptions(options)
            .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
            .setConnect(connectReq)
            .build();

        // The immediate response only carries an async id; the actual connection outcome arrives
        // later through handleConnectCallback.
        FfiProto.FfiResponse response = ffiClient.request(request);

        if (response.hasConnect()) {
            long asyncId = response.getConnect().getAsyncId();
            // The callback must be stored under this id, because handleConnectCallback finds it
            // only by the async id echoed in the callback.
            pendingConnects.put(asyncId, callback);
            DorlaLixClient.LOGGER.info("Connect request sent (async_id={})", asyncId);
        } else {
            DorlaLixClient.LOGGER.error("Unexpected response to ConnectRequest");
            callback.onError("Unexpected FFI response");
        }
    }

    /**
     * Handles a ConnectCallback.
     */
    public void handleConnectCallback(RoomProto.ConnectCallback cb) {
        // Removed before checking the outcome so the entry is cleared on both error and success;
        // null when the id is unknown, e.g. after disconnect cleared the map, in which case the
        // result is still processed but nobody is notified.
        ConnectionCallback callback = pendingConnects.remove(cb.getAsyncId());

        if (cb.hasError()) {
            String error = cb.getError();
            DorlaLixClient.LOGGER.error("LiveKit connect failed: {}", error);
            if (callback != null) {
                callback.onError(error);
            }
            // On error no handles are registered and connected stays unchanged, so connect can be
            // called again.
            return;
        }

        // A callback with neither error nor result does nothing further, and its already-removed
        // callback is never invoked.
        if (cb.hasResult()) {
            RoomProto.ConnectCallback.Result result = cb.getResult();

            long roomHandle = result.getRoom().getHandle().getId();
            long localParticipantHandle = result.getLocalParticipant().getHandle().getId();

            // Store handles
            handles.register("room", roomHandle, HandleRegistry.HandleType.ROOM);
            handles.register("local-participant", localParticipantHandle,
                HandleRegistry.HandleType.LOCAL_PARTICIPANT);

            // Register existing participants
            for (RoomProto.ConnectCallback.ParticipantWithTracks pwt : result.getParticipantsList()) {
                ParticipantProto.OwnedParticipant oParticipant = pwt.getParticipant();
                String identity = oParticipant.getInfo().getIdentity();
                // Uses the same "participant-" + identity key as onRoomEvent, so identity "alice"
                // becomes "participant-alice" and a later disconnect event for "alice" drops this
                // handle.
                handles.register("participant-" + identity, oParticipant.getHandle().getId(),
                    HandleRegistry.HandleType.PARTICIPANT);

                // Log existing publications
                for (TrackProto.OwnedTrackPublication oPub : pwt.getPublicationsList()) {
                    DorlaLixClient.LOGGER.info("Existing publication: {} ({}) from {}",
                        oPub.getInfo().getSid(), oPub.getInfo().getSource(), identity);
                }
            }

            // Set only after the handles are stored, so isConnected returning true means the room
            // handle is in the registry.
            connected = true;
            DorlaLixClient.LOGGER.info("Connected to LiveKit room (room_handle={}, local_participant={})",
                roomHandle, localParticipantHandle);

            if (callback != null) {
                callback.onConnected(roomHandle, localParticipantHandle);
            }
        }
    }

    /**
     * Disconnects from the room.
     */
    public void disconnect() {
        if (!connected) return;

        // A value of 0 means no room handle is registered, so no disconnect request is sent, but
        // local state is still reset below.
        long roomHandle = handles.get("room");
        if (roomHandle != 0L) {
            RoomProto.DisconnectRequest disconnectReq = RoomProto.DisconnectRequest.newBuilder()
                .setRoomHandle(roomHandle)
                .build();

            FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setDisconnect(disconnectReq)
                .build();

            // A failed request is only logged; cleanup continues so local state resets even when
            // the native side rejects the disconnect.
            try {
                ffiClient.request(request);
            } catch (Exception e) {
                DorlaLixClient.LOGGER.error("Error sending disconnect request", e);
            }
        }

        // Drops every registered handle, participants included, and clears both pending maps, so
        // any late connect or publish callback finds no entry.
        handles.dropAll();
        pendingConnects.clear();
        pendingPublishes.clear();
        connected = false;
        DorlaLixClient.LOGGER.info("Disconnected from LiveKit room");
    }

    /**
     * Publishes a video track to the room.
     */
    public void publishTrack(long trackHandle, TrackProto.TrackSource source,
                              BiConsumer<Long, String> onPublished) {
        // Checks the room handle instead of the connected flag; the local-participant handle read
        // below is not checked and is 0 if absent.
        long roomHandle = handles.get("room");
        if (roomHandle == 0L) {
            DorlaLixClient.LOGGER.warn("Cannot publish track — not connected");
            return;
        }

        // Screen share is encoded as VP8, while every other source, including camera, uses H264.
        VideoFrameProto.VideoCodec codec = source == TrackProto.TrackSource.SOURCE_SCREENSHARE
            ? VideoFrameProto.VideoCodec.VP8 : VideoFrameProto.VideoCodec.H264;

        RoomProto.TrackPublishOptions.Builder optionsBuilder = RoomProto.TrackPublishOptions.newBuilder()
            .setSource(source)
            .setVideoCodec(codec)
            .setSimulcast(false);

        // Video encoding options based on track type
        if (source == TrackProto.TrackSource.SOURCE_SCREENSHARE) {
            // Screen share is capped at 5 Mbps and 60 fps, and camera at 1.5 Mbps and 30 fps;
            // other sources get no explicit encoding and use the FFI defaults.
            optionsBuilder.setVideoEncoding(RoomProto.VideoEncoding.newBuilder()
                .setMaxBitrate(5_000_000)
                .setMaxFramerate(60.0)
                .build());
        } else if (source == TrackProto.TrackSource.SOURCE_CAMERA) {
            optionsBuilder.setVideoEncoding(RoomProto.VideoEncoding.newBuilder()
                .setMaxBitrate(1_500_000)
                .setMaxFramerate(30.0)
                .build());
        }

        RoomProto.PublishTrackRequest publishReq = RoomProto.PublishTrackRequest.newBuilder()
            .setLocalParticipantHandle(handles.get("local-participant"))
            .setTrackHandle(trackHandle)
            .setOptions(optionsBuilder.build())
            .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
            .setPublishTrack(publishReq)
            .build();

        FfiProto.FfiResponse response = ffiClient.request(request);

        // If the response has no publishTrack field, nothing is logged and onPublished is never
        // called.
        if (response.hasPublishTrack()) {
            long asyncId = response.getPublishTrack().getAsyncId();
            if (onPublished != null) {
                // A null onPublished is not stored, so the later callback only logs the
                // publication.
                pendingPublishes.put(asyncId, onPublished);
            }
            DorlaLixClient.LOGGER.info("Publish track request sent (async_id={})", asyncId);
        }
    }

    /**
     * Handles a PublishTrackCallback.
     */
    public void handlePublishTrackCallback(RoomProto.PublishTrackCallback cb) {
        BiConsumer<Long, String> callback = pendingPublishes.remove(cb.getAsyncId());

        if (cb.hasError()) {
            // The stored callback was already removed above and is not invoked on error, so the
            // caller gets no failure notice.
            DorlaLixClient.LOGGER.error("Publish track failed: {}", cb.getError());
            return;
        }

        if (cb.hasPublication()) {
            long pubHandle = cb.getPublication().getHandle().getId();
            String sid = cb.getPublication().getInfo().getSid();
            DorlaLixClient.LOGGER.info("Track published (publication_handle={}, sid={})",
                pubHandle, sid);

            if (callback != null) {
                callback.accept(pubHandle, sid);
            }
        }
    }

    /**
     * Fires an async GetSessionStats request. The result arrives in
     * {@link #handleGetSessionStatsCallback}.
     */
    public void requestSessionStats() {
        long roomHandle = handles.get("room");
        // Silently skips when not connected; the stats reply, if any, arrives later through
        // handleGetSessionStatsCallback.
        if (roomHandle == 0L) return;

        RoomProto.GetSessionStatsRequest req = RoomProto.GetSessionStatsRequest.newBuilder()
            .setRoomHandle(roomHandle)
            .build();
        try {
            // Failures are logged at debug level and swallowed, so a stats poll never throws to
            // its caller.
            ffiClient.request(FfiProto.FfiRequest.newBuilder().setGetSessionStats(req).build());
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("requestSessionStats failed: {}", e.getMessage());
        }
    }

    /**
     * Handles a GetSessionStatsCallback. Walks LocalCandidate/RemoteCandidate/
     * CandidatePair entries to reconstruct and log the active ICE pair.
     */
    public void handleGetSessionStatsCallback(RoomProto.GetSessionStatsCallback cb) {
        if (cb.hasError()) {
            DorlaLixClient.LOGGER.debug("[ICE] stats error: {}", cb.getError());
            return;
        }
        if (!cb.hasResult()) return;

        RoomProto.GetSessionStatsCallback.Result result = cb.getResult();
        // Publisher and subscriber transports are reported separately; each yields null when it
        // has no nominated pair, and that line is skipped.
        String pubLine = describeActivePair(result.getPublisherStatsList(), "publisher");
        String subLine = describeActivePair(result.getSubscriberStatsList(), "subscriber");
        if (pubLine != null) DorlaLixClient.LOGGER.info("[ICE] {}", pubLine);
        if (subLine != null) DorlaLixClient.LOGGER.info("[ICE] {}", subLine);
    }

    /**
     * Indexes the RtcStats list and returns a human-readable line describing
     * the currently active (nominated) candidate pair, or null if none found.
     */
    private static String describeActivePair(List<StatsProto.RtcStats> stats, String label) {
        // Candidates are indexed by their RTC stats id so the chosen pair's candidate ids can be
        // resolved after a single pass, whatever order the entries arrive in.
        Map<String, StatsProto.IceCandidateStats> localCands = new HashMap<>();
        Map<String, StatsProto.IceCandidateStats> remoteCands = new HashMap<>();
        StatsProto.CandidatePairStats best = null;

        for (StatsProto.RtcStats s : stats) {
            if (s.hasLocalCandidate()) {
                localCands.put(s.getLocalCandidate().getRtc().getId(), s.getLocalCandidate().getCandidate());
            } else if (s.hasRemoteCandidate()) {
                remoteCands.put(s.getRemoteCandidate().getRtc().getId(), s.getRemoteCandidate().getCandidate());
            } else if (s.hasCandidatePair()) {
                var cp = s.getCandidatePair().getCandidatePair();
                // Among nominated pairs, the one with the most packets sent wins, and ties keep
                // the earlier one; e.g. nominated pairs with 120 and 4500 packets sent select the
                // 4500 pair.
                if (cp.getNominated() && (best == null || cp.getPacketsSent() > best.getPacketsSent())) {
                    best = cp;
                }
            }
        }
        if (best == null) return null;

        var local = localCands.get(best.getLocalCandidateId());
        var remote = remoteCands.get(best.getRemoteCandidateId());
        // Falls back to "?" when the referenced candidate was not in the list or has no candidate
        // type.
        String localStr = local != null && local.hasCandidateType() ? formatCandidate(local) : "?";
        String remoteStr = remote != null && remote.hasCandidateType() ? formatCandidate(remote) : "?";
        // The transport protocol is taken from the local candidate only.
        String protocol = local != null ? local.getProtocol() : "?";
        // RTT is reported in seconds and truncated to whole milliseconds, e.g. 0.0427 becomes 42.
        int rttMs = (int) (best.getCurrentRoundTripTime() * 1000);
        return String.format("%s active: %s→%s %s rtt=%dms sent=%d recv=%d",
            label, localStr, remoteStr, protocol, rttMs,
            best.getPacketsSent(), best.getPacketsReceived());
    }

    /**
     * Appends the relay protocol, minus any "TRANSPORT_" prefix, only for RELAY candidates that
     * carry one; all other candidates show just the type name.
     */
    private static String formatCandidate(StatsProto.IceCandidateStats c) {
        String type = c.getCandidateType().name();
        if (c.getCandidateType() == StatsProto.IceCandidateType.RELAY && c.hasRelayProtocol()) {
            return type + ":" + c.getRelayProtocol().name().replace("TRANSPORT_", "");
        }
        return type;
    }

    /**
     * Unpublishes a track. Takes the publication SID rather than the handle,
     * since the unpublish request is keyed by sid.
     */
    public void unpublishTrack(String trackSid) {
        long localParticipant = handles.get("local-participant");
        // Both guards return silently, so unpublishing while disconnected or with an empty sid is
        // a no-op.
        if (localParticipant == 0L) return;
        if (trackSid == null || trackSid.isEmpty()) return;

        // stopOnUnpublish asks the FFI layer to also stop the underlying track, not just remove
        // the publication.
        RoomProto.UnpublishTrackRequest req = RoomProto.UnpublishTrackRequest.newBuilder()
            .setLocalParticipantHandle(localParticipant)
            .setTrackSid(trackSid)
            .setStopOnUnpublish(true)
            .build();

        try {
            // The response is ignored; request failures are logged at debug level and swallowed.
            ffiClient.request(FfiProto.FfiRequest.newBuilder().setUnpublishTrack(req).build());
            DorlaLixClient.LOGGER.debug("Unpublish sent for sid={}", trackSid);
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Unpublish failed (sid={}): {}", trackSid, e.getMessage());
        }
    }

    /**
     * Enables/disables subscription to a remote publication.
     * Subscription is handled by autoSubscribe in the room options,
     * so this only logs the request.
     */
    public void setSubscribed(long publicationHandle, boolean subscribe) {
        // Only logs; subscription state is never changed here.
        DorlaLixClient.LOGGER.debug("setSubscribed(handle={}, subscribe={})",
            publicationHandle, subscribe);
    }

    /**
     * Handles room events relevant to connection management.
     */
    @Override
    public void onRoomEvent(RoomProto.RoomEvent event) {
        // Only participant connect, participant disconnect and connection-state events are
        // handled; all other room events are ignored.
        if (event.hasParticipantConnected()) {
            RoomProto.ParticipantConnected pc = event.getParticipantConnected();
            ParticipantProto.OwnedParticipant oParticipant = pc.getInfo();
            String identity = oParticipant.getInfo().getIdentity();

            long existingHandle = handles.get("participant-" + identity);
            // On reconnect the old handle is dropped before the new one is registered, so one
            // identity never holds two live handles.
            if (existingHandle != 0L) {
                DorlaLixClient.LOGGER.info("Participant reconnected: {} (replacing handle)", identity);
                handles.removeAndDrop("participant-" + identity);
            } else {
                DorlaLixClient.LOGGER.info("Participant connected: {}", identity);
            }
            handles.register("participant-" + identity,
                oParticipant.getHandle().getId(), HandleRegistry.HandleType.PARTICIPANT);
        } else if (event.hasParticipantDisconnected()) {
            RoomProto.ParticipantDisconnected pd = event.getParticipantDisconnected();
            String identity = pd.getParticipantIdentity();
            DorlaLixClient.LOGGER.info("Participant disconnected: {}", identity);
            // Drops by identity key even if no handle was registered for it.
            handles.removeAndDrop("participant-" + identity);
        } else if (event.hasConnectionStateChanged()) {
            DorlaLixClient.LOGGER.info("Connection state: {}", event.getConnectionStateChanged().getState());
        }
    }

    public boolean isConnected() {
        // Reflects only a successful connect callback, not a connect request that is still
        // pending.
        return connected;
    }

    public HandleRegistry getHandles() {
        return handles;
    }

    public RoomEventDispatcher getDispatcher() {
        return dispatcher;
    }
}
