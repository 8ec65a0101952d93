package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.render.StreamTextureManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import livekit.proto.FfiProto;
import livekit.proto.RoomProto;
import livekit.proto.TrackProto;
import livekit.proto.VideoFrameProto;

/**
 * Manages LiveKit video stream subscriptions and frame routing.
 *
 * - onTrackSubscribed() / onTrackUnsubscribed(): create and drop native video streams.
 * - onVideoStreamEvent(): stores the latest frame per track in the pendingFrames map.
 * - flushFrames(): uploads the stored frames to their textures.
 *
 * The handoff uses a ConcurrentHashMap keyed by trackId so the flushing side always grabs
 * the most recent frame without blocking the event side.
 */
public final class VideoStreamManager implements RoomEventDispatcher.RoomEventListener {

    private final FfiClient ffiClient;
    private final HandleRegistry handles;

    // Maps streamHandle → trackId for routing VideoStreamEvents
    private final Map<Long, String> streamToTrackId = new ConcurrentHashMap<>();
    // Maps track sid → trackId for handling unsubscribe by sid
    private final Map<String, String> sidToTrackId = new ConcurrentHashMap<>();

    /** Snapshot of a frame waiting to be flushed to the GPU texture. */
    private record PendingFrame(long dataPtr, int width, int height, long bufferHandleId) {}

    // Holds the most recent unflushed frame per trackId.
    private final Map<String, PendingFrame> pendingFrames = new ConcurrentHashMap<>();

    // --- Telemetry ---
    private long telemetryStart = System.nanoTime();
    /**
     * These counters are plain fields, not atomics; they are reset together every 5 seconds in
     * flushFrames.
     */
    private int framesReceived = 0;
    private int framesDropped = 0;
    private int framesFlushed = 0;
    private long uploadNanos = 0;

    public VideoStreamManager(FfiClient ffiClient, HandleRegistry handles) {
        this.ffiClient = ffiClient;
        this.handles = handles;
    }

    /**
     * Called when a remote track is subscribed.
     * If its a video track, create a native video stream and store it.
     * @param participantIdentity identity string from the track event
     * @param track the OwnedTrack wrapper containing TrackInfo and handle
     */
    public void onTrackSubscribed(String participantIdentity, TrackProto.OwnedTrack track) {
        TrackProto.TrackInfo trackInfo = track.getInfo();

        if (trackInfo.getKind() != TrackProto.TrackKind.KIND_VIDEO) {
            return;
        }

        // Only "screen" or "camera" plus identity, so two video tracks of one participant with the
        // same kind share a trackId and the later subscription replaces the earlier one.
        String trackId = buildTrackId(participantIdentity, trackInfo.getName());
        long trackHandle = track.getHandle().getId();

        DorlaLixClient.LOGGER.info("Subscribing to video stream: {} (handle={}, sid={})",
            trackId, trackHandle, trackInfo.getSid());

        // Clean up any existing subscription for this track
        long existingStream = handles.get("video-stream-" + trackId);
        // Zero is the no-handle value; the old stream mapping, handle and pending frame go first
        // so late events from the replaced stream are ignored and its buffer is not leaked.
        if (existingStream != 0) {
            DorlaLixClient.LOGGER.info("Replacing existing subscription for {}", trackId);
            streamToTrackId.remove(existingStream);
            handles.removeAndDrop("video-stream-" + trackId);
            dropPendingFrame(trackId);
        }

        // Recorded before the stream request, so an unsubscribe still cleans up the texture and
        // pending frame even when stream creation fails. The replaced track's sid is unmapped
        // first, so its later unsubscribe leaves the newer stream alone.
        sidToTrackId.values().remove(trackId);
        sidToTrackId.put(trackInfo.getSid(), trackId);

        // Request a native video stream for this track
        VideoFrameProto.NewVideoStreamRequest streamReq =
            VideoFrameProto.NewVideoStreamRequest.newBuilder()
                .setTrackHandle(trackHandle)
                .setType(VideoFrameProto.VideoStreamType.VIDEO_STREAM_NATIVE)
                .setFormat(VideoFrameProto.VideoBufferType.RGBA)
                .setNormalizeStride(true)
                .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
            .setNewVideoStream(streamReq)
            .build();

        try {
            FfiProto.FfiResponse response = ffiClient.request(request);
            // A response without a new video stream leaves no handle registered; frames for this
            // track are then ignored by onVideoStreamEvent.
            if (response.hasNewVideoStream()) {
                long streamHandle = response.getNewVideoStream().getStream().getHandle().getId();
                handles.register("video-stream-" + trackId, streamHandle, HandleRegistry.HandleType.VIDEO_STREAM);
                streamToTrackId.put(streamHandle, trackId);
                DorlaLixClient.LOGGER.info("Video stream created: {} (stream_handle={})", trackId, streamHandle);
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Failed to create video stream for {}", trackId, e);
        }
    }

    /**
     * Called when a remote track is unsubscribed.
     * Drops the video stream handle and any pending frame.
     * @param participantIdentity identity of the participant
     * @param trackSid sid of the unsubscribed track (from TrackUnsubscribed proto)
     */
    public void onTrackUnsubscribed(String participantIdentity, String trackSid) {
        // Removing here makes a repeated unsubscribe for the same sid a no-op.
        String trackId = sidToTrackId.remove(trackSid);
        if (trackId == null) {
            DorlaLixClient.LOGGER.debug("No trackId found for unsubscribed sid: {}", trackSid);
            return;
        }

        DorlaLixClient.LOGGER.info("Unsubscribing from video stream: {}", trackId);

        long streamHandle = handles.remove("video-stream-" + trackId);
        if (streamHandle != 0) {
            streamToTrackId.remove(streamHandle);
            ffiClient.dropHandle(streamHandle);
        }

        dropPendingFrame(trackId);
        // The texture is removed last, after the stream mapping is gone, so no new frame is stored
        // for this track afterwards.
        StreamTextureManager.removeTrack(trackId);
    }

    /**
     * Called when a VideoStreamEvent arrives.
     * Stores the latest frame for flushFrames() — does NOT upload to GPU here.
     */
    public void onVideoStreamEvent(VideoFrameProto.VideoStreamEvent event) {
        long streamHandle = event.getStreamHandle();
        String trackId = streamToTrackId.get(streamHandle);
        // Also covers events still arriving from a stream that was replaced or unsubscribed; a
        // frame of such a stream is not stored, but its buffer handle is still dropped.
        if (trackId == null) {
            if (event.hasFrameReceived() && event.getFrameReceived().getBuffer().hasHandle()) {
                ffiClient.dropHandle(event.getFrameReceived().getBuffer().getHandle().getId());
            }
            return; // stream handle not mapped to a known track — ignore
        }

        if (event.hasFrameReceived()) {
            VideoFrameProto.VideoFrameReceived frameReceived = event.getFrameReceived();
            VideoFrameProto.OwnedVideoBuffer buffer = frameReceived.getBuffer();
            VideoFrameProto.VideoBufferInfo bufferInfo = buffer.getInfo();

            int width = bufferInfo.getWidth();
            int height = bufferInfo.getHeight();
            long dataPtr = bufferInfo.getDataPtr();

            // An invalid frame is never stored, but its buffer handle is still dropped so it does
            // not leak.
            if (width <= 0 || height <= 0 || dataPtr == 0) {
                // Drop buffer handle if frame data is invalid
                if (buffer.hasHandle()) {
                    ffiClient.dropHandle(buffer.getHandle().getId());
                }
                return;
            }

            // -1 marks a frame with no owned buffer; every drop path checks for >= 0.
            long bufferHandleId = buffer.hasHandle() ? buffer.getHandle().getId() : -1;

            // Store the latest frame to flush.
            // If there was a previous unflushed frame, drop its buffer handle now.
            PendingFrame old = pendingFrames.put(trackId,
                new PendingFrame(dataPtr, width, height, bufferHandleId));
            // Only the newest frame per track is kept; e.g. three frames between flushes count as
            // two dropped and one flushed, and each overwritten buffer is dropped here.
            if (old != null) {
                framesDropped++;
                if (old.bufferHandleId() >= 0) {
                    ffiClient.dropHandle(old.bufferHandleId());
                }
            }

            framesReceived++;
        } else if (event.hasEos()) {
            DorlaLixClient.LOGGER.info("Video stream EOS: {}", trackId);
            dropPendingFrame(trackId);
        }
    }

    /**
     * Flush all pending frames to GPU textures.
     */
    public void flushFrames() {
        // Each buffer handle is dropped only after its pixels are uploaded, since dataPtr points
        // into that buffer.
        for (Map.Entry<String, PendingFrame> entry : pendingFrames.entrySet()) {
            PendingFrame frame = entry.getValue();
            if (frame != null) {
                long t0 = System.nanoTime();
                StreamTextureManager.uploadFrameDirect(
                    entry.getKey(), frame.dataPtr(), frame.width(), frame.height());
                uploadNanos += (System.nanoTime() - t0);
                framesFlushed++;

                // Drop the buffer handle now that we've uploaded the pixel data
                if (frame.bufferHandleId() >= 0) {
                    ffiClient.dropHandle(frame.bufferHandleId());
                }
            }
        }
        // A frame stored during the loop and not visited would be cleared without its handle being
        // dropped.
        pendingFrames.clear();

        // Log telemetry every 5 seconds
        long now = System.nanoTime();
        long elapsed = now - telemetryStart;
        // Five seconds in nanoseconds; rates are averaged over the actual elapsed time, e.g. 150
        // frames over 5.0 s gives 30.0 fps.
        if (elapsed >= 5_000_000_000L) {
            double secs = elapsed / 1_000_000_000.0;
            double recvFps = framesReceived / secs;
            double flushFps = framesFlushed / secs;
            // Guards division by zero when nothing was flushed in the window.
            double avgUploadMs = framesFlushed > 0 ? (uploadNanos / 1_000_000.0) / framesFlushed : 0;

            DorlaLixClient.LOGGER.info("[DorlaLix Viewer] recv={}fps flush={}fps dropped={} avgUpload={}ms",
                String.format("%.1f", recvFps),
                String.format("%.1f", flushFps),
                framesDropped,
                String.format("%.2f", avgUploadMs));

            telemetryStart = now;
            framesReceived = 0;
            framesFlushed = 0;
            framesDropped = 0;
            uploadNanos = 0;
        }
    }

    /** Build a track ID from participant identity and track name. */
    private static String buildTrackId(String participantIdentity, String trackName) {
        String prefix = (trackName != null && trackName.contains("screen")) ? "screen" : "camera";
        return prefix + "-" + participantIdentity;
    }

    private void dropPendingFrame(String trackId) {
        PendingFrame frame = pendingFrames.remove(trackId);
        if (frame != null && frame.bufferHandleId() >= 0) {
            ffiClient.dropHandle(frame.bufferHandleId());
        }
    }

    /**
     * Called for each LiveKit room event.
     */
    @Override
    public void onRoomEvent(RoomProto.RoomEvent event) {
        if (event.hasTrackSubscribed()) {
            RoomProto.TrackSubscribed sub = event.getTrackSubscribed();
            onTrackSubscribed(sub.getParticipantIdentity(), sub.getTrack());
        } else if (event.hasTrackUnsubscribed()) {
            RoomProto.TrackUnsubscribed unsub = event.getTrackUnsubscribed();
            onTrackUnsubscribed(unsub.getParticipantIdentity(), unsub.getTrackSid());
        } else if (event.hasTrackPublished()) {
            RoomProto.TrackPublished pub = event.getTrackPublished();
            TrackProto.TrackPublicationInfo info = pub.getPublication().getInfo();
            DorlaLixClient.LOGGER.info("Track published by {}: {} (sid={}, source={})",
                pub.getParticipantIdentity(), info.getName(), info.getSid(), info.getSource());
        } else if (event.hasTrackUnpublished()) {
            RoomProto.TrackUnpublished unpub = event.getTrackUnpublished();
            DorlaLixClient.LOGGER.info("Track unpublished by {}: sid={}",
                unpub.getParticipantIdentity(), unpub.getPublicationSid());
        }
    }

    /**
     * Stream handles registered in the handle registry are not dropped here; only pending frame
     * buffers are.
     */
    public void cleanup() {
        // Drop all pending frame handles
        for (PendingFrame frame : pendingFrames.values()) {
            if (frame != null && frame.bufferHandleId() >= 0) {
                ffiClient.dropHandle(frame.bufferHandleId());
            }
        }
        pendingFrames.clear();
        streamToTrackId.clear();
        sidToTrackId.clear();
    }
}
