/*
 * Plays remote participants' audio on local Java Sound lines. onRoomEvent routes subscribe and
 * unsubscribe events. A subscription opens a native 48 kHz stereo audio stream plus a matching
 * SourceDataLine; an unsubscription closes the line and drops the stream. onAudioStreamEvent
 * receives frames tagged by stream handle, copies each frame's PCM out of native memory into that
 * stream's line and drops the frame handle. State is shared across three concurrent maps and the
 * registry key "audio-stream-" plus the track sid.
 */
package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import livekit.proto.AudioFrameProto;
import livekit.proto.FfiProto;
import livekit.proto.RoomProto;
import livekit.proto.TrackProto;

/**
 * Manages audio stream subscription and playback for remote participants.
 */
public final class AudioStreamManager implements RoomEventDispatcher.RoomEventListener {

    /**
     * Requested both from the native stream and for the line format, so received PCM is written to
     * the line unconverted.
     */
    private static final int PLAYBACK_SAMPLE_RATE = 48000;
    private static final int PLAYBACK_CHANNELS = 2;

    private final FfiClient ffiClient;
    private final HandleRegistry handles;

    private record AudioPlayback(SourceDataLine dataLine, long streamHandle) {}
    /**
     * Keyed by native stream handle; an entry exists only once the line has opened and started.
     */
    private final Map<Long, AudioPlayback> activePlaybacks = new ConcurrentHashMap<>();
    private final Map<Long, String> streamToParticipant = new ConcurrentHashMap<>();
    /**
     * An entry marks a sid as subscribed; onTrackUnsubscribed does nothing for sids not present.
     */
    private final Map<String, String> sidToParticipant = new ConcurrentHashMap<>();
    /**
     * Frames skipped because the line lacked room, reset by drainStallCount.
     */
    private final AtomicLong audioStallCount = new AtomicLong();

    public AudioStreamManager(FfiClient ffiClient, HandleRegistry handles) {
        this.ffiClient = ffiClient;
        this.handles = handles;
    }

    /**
     * Subscribe to a remote audio track and start playback.
     */
    public void onTrackSubscribed(String participantIdentity, TrackProto.OwnedTrack track) {
        TrackProto.TrackInfo trackInfo = track.getInfo();
        // Non-audio tracks are ignored entirely.
        if (trackInfo.getKind() != TrackProto.TrackKind.KIND_AUDIO) return;

        String sid = trackInfo.getSid();
        DorlaLixClient.LOGGER.info("Subscribing to audio stream from: {} (sid={})", participantIdentity, sid);

        // Check for existing subscription
        long existingStream = handles.get("audio-stream-" + sid);
        // A second subscription to the same sid closes the old line and drops the old stream
        // before opening a new one.
        if (existingStream != 0) {
            DorlaLixClient.LOGGER.info("Replacing existing audio subscription for sid={}", sid);
            AudioPlayback oldPlayback = activePlaybacks.remove(existingStream);
            if (oldPlayback != null) {
                try {
                    oldPlayback.dataLine.stop();
                    oldPlayback.dataLine.close();
                } catch (Exception ignored) {}
            }
            streamToParticipant.remove(existingStream);
            handles.removeAndDrop("audio-stream-" + sid);
        }

        // Recorded before the request so the failure path's onTrackUnsubscribed can find this sid
        // and release whatever was registered.
        sidToParticipant.put(sid, participantIdentity);

        // Create audio stream from remote track
        AudioFrameProto.NewAudioStreamRequest streamReq = AudioFrameProto.NewAudioStreamRequest.newBuilder()
                .setTrackHandle(track.getHandle().getId())
                .setType(AudioFrameProto.AudioStreamType.AUDIO_STREAM_NATIVE)
                .setSampleRate(PLAYBACK_SAMPLE_RATE)
                .setNumChannels(PLAYBACK_CHANNELS)
                .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setNewAudioStream(streamReq)
                .build();

        SourceDataLine dataLine = null;
        try {
            FfiProto.FfiResponse response = ffiClient.request(request);
            // If the response lacks a stream, nothing is registered and no line is opened, but the
            // sid stays in sidToParticipant.
            if (response.hasNewAudioStream()) {
                long streamHandle = response.getNewAudioStream().getStream().getHandle().getId();
                handles.register("audio-stream-" + sid, streamHandle, HandleRegistry.HandleType.AUDIO_STREAM);
                streamToParticipant.put(streamHandle, participantIdentity);

                // Create playback line
                AudioFormat format = new AudioFormat(PLAYBACK_SAMPLE_RATE, 16, PLAYBACK_CHANNELS, true, false);
                DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, format);
                dataLine = (SourceDataLine) AudioSystem.getLine(lineInfo);
                // 19200 bytes = 4800 frames of 4 bytes = 100 ms at 48 kHz.
                dataLine.open(format, 19200);
                dataLine.start();

                // Until this entry exists, frames for the stream take the no-playback branch in
                // onAudioStreamEvent.
                activePlaybacks.put(streamHandle, new AudioPlayback(dataLine, streamHandle));
                DorlaLixClient.LOGGER.info("Audio playback started for {} (stream_handle={})", participantIdentity, streamHandle);
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Failed to create audio stream for {}", participantIdentity, e);
            // A line that failed to open or start is closed, and the stream it was for is released
            // as an unsubscribe releases it.
            if (dataLine != null) dataLine.close();
            // The stream handle was registered before the line opened, so this drops it. If the
            // request itself threw, nothing was registered and only the sid mapping is removed.
            onTrackUnsubscribed(participantIdentity, sid);
        }
    }

    /**
     * Unsubscribe from a remote audio track.
     */
    public void onTrackUnsubscribed(String participantIdentity, String trackSid) {
        // Removing first makes a repeated unsubscribe for the same sid a no-op.
        String storedParticipant = sidToParticipant.remove(trackSid);
        if (storedParticipant == null) return;

        DorlaLixClient.LOGGER.info("Unsubscribing from audio stream: {} (sid={})", storedParticipant, trackSid);

        // Taken out of the registry without dropping, so the line is closed before the stream
        // handle is dropped.
        long streamHandle = handles.remove("audio-stream-" + trackSid);
        if (streamHandle != 0) {
            AudioPlayback playback = activePlaybacks.remove(streamHandle);
            if (playback != null) {
                playback.dataLine.stop();
                playback.dataLine.close();
            }
            streamToParticipant.remove(streamHandle);
            ffiClient.dropHandle(streamHandle);
        }
    }

    /**
     * Process an audio stream event.
     */
    public void onAudioStreamEvent(AudioFrameProto.AudioStreamEvent event) {
        long streamHandle = event.getStreamHandle();

        AudioPlayback playback = activePlaybacks.get(streamHandle);
        if (playback == null) {
            // No playback for this stream (its line never opened, or it was unsubscribed): the
            // frame is not played, but its buffer handle is still dropped.
            if (event.hasFrameReceived() && event.getFrameReceived().getFrame().hasHandle()) {
                ffiClient.dropHandle(event.getFrameReceived().getFrame().getHandle().getId());
            }
            return;
        }

        if (event.hasFrameReceived()) {
            AudioFrameProto.AudioFrameReceived frameReceived = event.getFrameReceived();
            AudioFrameProto.OwnedAudioFrameBuffer frame = frameReceived.getFrame();
            AudioFrameProto.AudioFrameBufferInfo info = frame.getInfo();

            long dataPtr = info.getDataPtr();
            int samplesPerChannel = info.getSamplesPerChannel();
            int numChannels = info.getNumChannels();
            int totalSamples = samplesPerChannel * numChannels;
            // Example: 480 samples per channel times 2 channels is 960 samples, or 1920 bytes.
            int dataSize = totalSamples * 2; // 16-bit samples

            if (dataPtr != 0 && dataSize > 0) {
                // available() is the bytes writable without waiting. A frame that does not fit is
                // skipped whole and counted as a stall, so the write below never waits for space.
                int available = playback.dataLine.available();
                if (available < dataSize) {
                    audioStallCount.incrementAndGet();
                } else {
                    Pointer nativePtr = new Pointer(dataPtr);
                    // The copy is taken here, before the frame handle is dropped below.
                    byte[] pcmData = nativePtr.getByteArray(0, dataSize);
                    playback.dataLine.write(pcmData, 0, pcmData.length);
                }
            }

            // Drop frame handle
            if (frame.hasHandle()) {
                ffiClient.dropHandle(frame.getHandle().getId());
            }
        } else if (event.hasEos()) {
            // End of stream is only logged; the line stays open until an unsubscribe.
            String participant = streamToParticipant.get(streamHandle);
            DorlaLixClient.LOGGER.info("Audio stream EOS: {}", participant);
        }
    }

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
            if (info.getKind() == TrackProto.TrackKind.KIND_AUDIO) {
                DorlaLixClient.LOGGER.info("Audio track published by {}: {} (sid={})",
                        pub.getParticipantIdentity(), info.getName(), info.getSid());
            }
        } else if (event.hasTrackUnpublished()) {
            RoomProto.TrackUnpublished unpub = event.getTrackUnpublished();
            DorlaLixClient.LOGGER.debug("Track unpublished by {}: sid={}",
                    unpub.getParticipantIdentity(), unpub.getPublicationSid());
        }
    }

    public int getActiveLineCount() { return activePlaybacks.size(); }
    /**
     * Returns the stalls since the last call and resets the count atomically.
     */
    public long drainStallCount() { return audioStallCount.getAndSet(0); }

    /**
     * Closes every line and clears all three maps. Stream handles and their registry entries are
     * left as they are.
     */
    public void cleanup() {
        for (AudioPlayback playback : activePlaybacks.values()) {
            try {
                playback.dataLine.stop();
                playback.dataLine.close();
            } catch (Exception e) {
                DorlaLixClient.LOGGER.debug("Error closing audio line: {}", e.getMessage());
            }
        }
        activePlaybacks.clear();
        streamToParticipant.clear();
        sidToParticipant.clear();
    }
}
