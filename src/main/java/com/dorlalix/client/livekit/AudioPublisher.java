/*
 * Publishes this machine's desktop audio into a LiveKit room through native FFI requests.
 * publishDesktopAudio creates a native audio source, builds a track on it, asks LiveKitClient to
 * publish that track and starts capture; each handle is registered under a fixed key.
 * pushAudioFrames is called repeatedly: it drains captured float32 PCM, converts it to int16 in a
 * reusable direct buffer and hands the buffer's native address to the source.
 * unpublishDesktopAudio reverses setup, and its zeroing of audioSourceHandle is what stops later
 * pushes.
 */
package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.AudioCapture;
import com.dorlalix.client.capture.CaptureFactory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import livekit.proto.AudioFrameProto;
import livekit.proto.FfiProto;
import livekit.proto.TrackProto;

/**
 * Captures and publishes desktop audio to a LiveKit room.
 */
public final class AudioPublisher {

    private final FfiClient ffiClient;
    private final HandleRegistry handles;
    private final LiveKitClient liveKitClient;

    /**
     * Non-null only between a successful publish and unpublish; pushAudioFrames and isCapturing
     * both gate on it running.
     */
    private AudioCapture audioCapture;
    /**
     * Zero means no source; pushAudioFrames returns early while it is zero.
     */
    private long audioSourceHandle = 0;
    private volatile String desktopAudioSid;
    private boolean desktopAudioEnabled = true;
    private int audioPushCount = 0;

    /**
     * Direct so it has a stable native address; it only grows, and its capacity is tracked in
     * int16BufferCapacity.
     */
    private ByteBuffer int16Buffer;
    private int int16BufferCapacity = 0;

    public AudioPublisher(FfiClient ffiClient, HandleRegistry handles, LiveKitClient liveKitClient) {
        this.ffiClient = ffiClient;
        this.handles = handles;
        this.liveKitClient = liveKitClient;
    }

    /**
     * Returns early if capture is unsupported or already running. If the source is created but
     * track creation fails, the source stays registered and capture never starts, so pushes stay
     * off until unpublishDesktopAudio drops it.
     */
    public void publishDesktopAudio(int sampleRate, int channels) {
        if (!CaptureFactory.isCaptureSupported()) return;
        if (audioCapture != null && audioCapture.isRunning()) return;

        AudioFrameProto.NewAudioSourceRequest sourceReq = AudioFrameProto.NewAudioSourceRequest.newBuilder()
                .setType(AudioFrameProto.AudioSourceType.AUDIO_SOURCE_NATIVE)
                .setSampleRate(sampleRate)
                .setNumChannels(channels)
                .build();
        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setNewAudioSource(sourceReq)
                .build();
        FfiProto.FfiResponse response = ffiClient.request(request);

        if (!response.hasNewAudioSource()) {
            DorlaLixClient.LOGGER.error("Failed to create audio source");
            return;
        }

        // HandleRegistry.register ignores a zero id, and a zero here also keeps pushAudioFrames
        // disabled.
        audioSourceHandle = response.getNewAudioSource().getSource().getHandle().getId();
        handles.register("desktop-audio-source", audioSourceHandle, HandleRegistry.HandleType.AUDIO_SOURCE);

        TrackProto.CreateAudioTrackRequest trackReq = TrackProto.CreateAudioTrackRequest.newBuilder()
                .setName("desktop_audio")
                .setSourceHandle(audioSourceHandle)
                .build();
        FfiProto.FfiRequest trackRequest = FfiProto.FfiRequest.newBuilder()
                .setCreateAudioTrack(trackReq)
                .build();
        FfiProto.FfiResponse trackResponse = ffiClient.request(trackRequest);

        if (!trackResponse.hasCreateAudioTrack()) {
            DorlaLixClient.LOGGER.error("Failed to create audio track");
            return;
        }

        long trackHandle = trackResponse.getCreateAudioTrack().getTrack().getHandle().getId();
        handles.register("desktop-audio-track", trackHandle, HandleRegistry.HandleType.TRACK);

        // The sid arrives asynchronously, so unpublishing before this callback runs skips
        // unpublishTrack; a publication arriving after its track was dropped is undone here.
        liveKitClient.publishTrack(trackHandle, TrackProto.TrackSource.SOURCE_SCREENSHARE_AUDIO, (pubHandle, sid) -> {
            // HandleRegistry.get returns 0 for a missing key, so this also fires when
            // unpublishDesktopAudio has already removed the track. In that case the late
            // publication is undone and never recorded.
            if (handles.get("desktop-audio-track") != trackHandle) {
                liveKitClient.unpublishTrack(sid);
                ffiClient.dropHandle(pubHandle);
                return;
            }
            handles.register("desktop-audio-publication", pubHandle, HandleRegistry.HandleType.TRACK_PUBLICATION);
            desktopAudioSid = sid;
            DorlaLixClient.LOGGER.info("Desktop audio track published (sid={})", sid);
        });

        // Capture starts without waiting for the sid. Pushes only need audioSourceHandle, so
        // frames can flow before the publication is recorded.
        audioCapture = CaptureFactory.createAudioCapture();
        audioCapture.start();
        audioPushCount = 0;
        DorlaLixClient.LOGGER.info("Desktop audio capture started ({}Hz, {}ch)", sampleRate, channels);
    }

    public void unpublishDesktopAudio() {
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture = null;
        }

        if (desktopAudioSid != null) {
            liveKitClient.unpublishTrack(desktopAudioSid);
            desktopAudioSid = null;
        }

        // Publication first, then track, then source: the reverse of creation. Each removeAndDrop
        // does nothing when its key is absent, so calling this after a partial publish or twice is
        // harmless.
        handles.removeAndDrop("desktop-audio-publication");
        handles.removeAndDrop("desktop-audio-track");
        handles.removeAndDrop("desktop-audio-source");
        audioSourceHandle = 0;
        audioPushCount = 0;
        DorlaLixClient.LOGGER.info("Desktop audio stopped");
    }

    /**
     * Each call sends everything captured since the previous drain as one frame. Its size
     * therefore depends on how often this is called.
     */
    public void pushAudioFrames() {
        if (audioCapture == null || !audioCapture.isRunning()) return;
        if (audioSourceHandle == 0) return;

        byte[] float32Pcm = audioCapture.drainPcmBuffer();
        if (float32Pcm == null || float32Pcm.length == 0) return;

        int sampleRate = audioCapture.getSampleRate();
        int channels = audioCapture.getChannels();

        // Convert float32 PCM to int16 PCM (LiveKit FFI expects int16)
        int sampleCount = float32Pcm.length / 4; // 4 bytes per float32
        // Example: 3840 float32 bytes give 960 samples and 1920 int16 bytes. With 2 channels that
        // is 480 samples per channel. Trailing bytes that do not fill a whole float are dropped by
        // the integer division.
        int int16Size = sampleCount * 2; // 2 bytes per int16

        // Reallocated only when a chunk is larger than any before. The little-endian order set
        // here persists because clear and flip do not reset byte order.
        if (int16Buffer == null || int16BufferCapacity < int16Size) {
            int16Buffer = ByteBuffer.allocateDirect(int16Size);
            int16Buffer.order(ByteOrder.LITTLE_ENDIAN);
            int16BufferCapacity = int16Size;
        }
        // Resets position to 0 and limit to full capacity; flip below then limits reads to the
        // bytes just written.
        int16Buffer.clear();

        ByteBuffer float32Buf = ByteBuffer.wrap(float32Pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < sampleCount; i++) {
            float sample = float32Buf.getFloat();
            // Clamped first so the cast cannot wrap. Example: 1.5 becomes 1.0 and then 32767; 0.5
            // gives 16383.5, which truncates to 16383; -1.0 gives -32767.
            sample = Math.max(-1.0f, Math.min(1.0f, sample));
            short int16Sample = (short) (sample * Short.MAX_VALUE);
            int16Buffer.putShort(int16Sample);
        }
        int16Buffer.flip();

        // The request carries only this address, not the bytes. The same buffer is overwritten on
        // the next call.
        long dataPtr = Pointer.nativeValue(
                Native.getDirectBufferPointer(int16Buffer));

        // Samples are interleaved, so frames per channel equal the total divided by the channel
        // count.
        int numFrames = sampleCount / channels;
        AudioFrameProto.AudioFrameBufferInfo bufferInfo = AudioFrameProto.AudioFrameBufferInfo.newBuilder()
                .setDataPtr(dataPtr)
                .setNumChannels(channels)
                .setSampleRate(sampleRate)
                .setSamplesPerChannel(numFrames)
                .build();

        AudioFrameProto.CaptureAudioFrameRequest captureReq =
                AudioFrameProto.CaptureAudioFrameRequest.newBuilder()
                        .setSourceHandle(audioSourceHandle)
                        .setBuffer(bufferInfo)
                        .build();
        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setCaptureAudioFrame(captureReq)
                .build();

        // Failures from FfiClient.request are logged at debug and that chunk is lost. The counter
        // counts only successful pushes.
        try {
            ffiClient.request(request);
            audioPushCount++;
            // Logs on pushes 1, 101, 201 and so on; the size reported is the float32 input of the
            // current chunk.
            if (audioPushCount % 100 == 1) {
                DorlaLixClient.LOGGER.info("Audio: {} chunks pushed ({}KB)",
                        audioPushCount, float32Pcm.length / 1024);
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Audio frame capture failed: {}", e.getMessage());
        }
    }

    public boolean isDesktopAudioEnabled() { return desktopAudioEnabled; }
    public void setDesktopAudioEnabled(boolean enabled) { this.desktopAudioEnabled = enabled; }

    public AudioCapture getAudioCapture() { return audioCapture; }
    public boolean isCapturing() { return audioCapture != null && audioCapture.isRunning(); }

    public void cleanup() {
        unpublishDesktopAudio();
    }
}
