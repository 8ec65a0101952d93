package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.AudioCapture;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.MonitorInfo;
import com.dorlalix.client.render.StreamTextureManager;

import java.nio.ByteBuffer;

import livekit.proto.FfiProto;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Master facade that owns all media subsystems using LiveKit FFI.
 * Single entry point for the rest of the DorlaLix codebase.
 *
 * <p><b>Tick integration:</b> Each client tick, call {@link #tick()} to
 * process all pending FFI events, capture frames, and flush dirty textures.</p>
 */
public final class DorlaLixMedia {

    private static volatile boolean initialized = false;

    // === Core components ===
    private static FfiClient ffiClient;
    private static HandleRegistry handles;
    private static RoomEventDispatcher dispatcher;
    private static LiveKitClient liveKitClient;
    private static VideoStreamManager videoStreamManager;
    private static VideoPublisher videoPublisher;
    private static AudioPublisher audioPublisher;
    private static AudioStreamManager audioStreamManager;

    /** Stats polling counter — poll every N ticks. */
    private static int statsTickCounter = 0;

    private DorlaLixMedia() {
    }

    // ===== Lifecycle =====

    /**
     * Ensure the media layer is initialized (FFI loaded, components ready).
     *
     * @return true if the media layer is ready
     */
    public static boolean ensureInitialized() {
        if (initialized) return true;
        return initialize();
    }

    /**
     * Initialize the FFI client and all media components.
     *
     * @return true on success
     */
    private static synchronized boolean initialize() {
        // Checked again under the lock because ensureInitialized reads the flag without
        // synchronization; two threads can both pass that first check, and only one may build the
        // components.
        if (initialized) return true;

        // On failure no fields are assigned and the flag stays false, so a later call tries the
        // whole initialization again.
        if (!FfiClient.initialize()) {
            DorlaLixClient.LOGGER.warn("LiveKit FFI initialization failed");
            return false;
        }

        ffiClient = FfiClient.get();
        handles = new HandleRegistry();
        dispatcher = new RoomEventDispatcher();
        liveKitClient = new LiveKitClient(ffiClient, handles, dispatcher);
        videoStreamManager = new VideoStreamManager(ffiClient, handles);
        videoPublisher = new VideoPublisher(ffiClient, handles, liveKitClient);
        audioPublisher = new AudioPublisher(ffiClient, handles, liveKitClient);
        audioStreamManager = new AudioStreamManager(ffiClient, handles);

        // Both stream managers receive room events through the dispatcher; a listener added here
        // is removed again only by clearListeners in destroy.
        dispatcher.addListener(videoStreamManager);
        dispatcher.addListener(audioStreamManager);

        // Set only after every component exists and the listeners are registered, so callers that
        // see initialized as true can use all the fields without null checks.
        initialized = true;
        DorlaLixClient.LOGGER.info("DorlaLix media layer initialized (LiveKit FFI)");
        return true;
    }

    private static boolean devicesInitialized = false;

    /**
     * One-time initialization of video capture devices.
     */
    public static void ensureDevicesInitialized() {
        if (devicesInitialized) return;
        // A null publisher means the media layer is not initialized yet; the method returns
        // without setting the flag so it can run again after initialization.
        if (videoPublisher == null) return;

        // Skip when capture isn't supported on this platform
        if (!CaptureFactory.isCaptureSupported()) return;

        videoPublisher.initializeDevices();
        // Set after initializeDevices returns, so an exception there leaves the flag false and a
        // later call retries.
        devicesInitialized = true;
    }

    /**
     * Check if the media layer is initialized.
     *
     * @return true if components are ready
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Master tick — call once per client tick (20×/sec).
     *
     * <p>Processes all pending FFI events, pushes webcam frames and desktop
     * audio, uploads local loopback frames, and flushes dirty remote textures
     * to the GPU.</p>
     */
    public static void tick() {
        // Checking ffiClient as well keeps the tick from running during destroy, which nulls the
        // fields before it clears the flag.
        if (!initialized || ffiClient == null) return;

        // Poll events
        for (FfiProto.FfiEvent event : ffiClient.pollEvents()) {
            processEvent(event);
        }

        // Push webcam frame and desktop audio
        if (DorlaLixClientState.isCameraOn()) {
            videoPublisher.pushWebcamFrame();
        }
        if (DorlaLixClientState.isScreenSharing()
                && audioPublisher.isDesktopAudioEnabled()) {
            audioPublisher.pushAudioFrames();
        }

        // Consume screen loopback → upload to GPU
        if (DorlaLixClientState.isScreenSharing()) {
            ByteBuffer loopback = videoPublisher.consumeLoopbackFrame();
            if (loopback != null) {
                int w = videoPublisher.getLoopbackWidth();
                int h = videoPublisher.getLoopbackHeight();
                LocalPlayer player = Minecraft.getInstance().player;
                if (player != null) {
                    // The local preview uses the same track id format, "screen-" followed by the
                    // player UUID, for its texture. No preview is uploaded while the player is
                    // null, such as when no world is loaded.
                    String trackId = "screen-" + player.getUUID().toString();
                    StreamTextureManager.uploadFrame(trackId, loopback, w, h);
                }
            }
        }

        // Consume webcam loopback → upload to GPU
        if (DorlaLixClientState.isCameraOn()) {
            ByteBuffer loopback = videoPublisher.consumeWebcamLoopbackFrame();
            if (loopback != null) {
                int w = videoPublisher.getWebcamLoopbackWidth();
                int h = videoPublisher.getWebcamLoopbackHeight();
                LocalPlayer player = Minecraft.getInstance().player;
                if (player != null) {
                    // Same scheme as the screen preview, with a "camera-" prefix, so the two local
                    // previews go to separate textures.
                    String trackId = "camera-" + player.getUUID().toString();
                    StreamTextureManager.uploadFrame(trackId, loopback, w, h);
                }
            }
        }

        // Flush dirty remote textures to GPU
        videoStreamManager.flushFrames();

        // Periodic stats polling (every ~30 seconds)
        if (liveKitClient != null && liveKitClient.isConnected()) {
            // 600 ticks at the nominal 20 ticks per second is one stats request about every 30
            // seconds; the counter only advances while connected.
            if (++statsTickCounter >= 600) {
                statsTickCounter = 0;
                liveKitClient.requestSessionStats();
            }
        } else {
            // Resetting while disconnected means the first stats request after a new connection
            // comes a full 600 ticks in, not at whatever count was left over.
            statsTickCounter = 0;
        }
    }

    /**
     * Process a single FFI event by routing to the correct handler.
     */
    private static void processEvent(FfiProto.FfiEvent event) {
        // The checks are an if/else chain, so each event goes to at most one handler; event kinds
        // not listed here are dropped without a log entry.
        if (event.hasRoomEvent()) {
            dispatcher.dispatch(event.getRoomEvent());
        } else if (event.hasVideoStreamEvent()) {
            videoStreamManager.onVideoStreamEvent(event.getVideoStreamEvent());
        } else if (event.hasAudioStreamEvent()) {
            audioStreamManager.onAudioStreamEvent(event.getAudioStreamEvent());
        } else if (event.hasConnect()) {
            liveKitClient.handleConnectCallback(event.getConnect());
        } else if (event.hasPublishTrack()) {
            liveKitClient.handlePublishTrackCallback(event.getPublishTrack());
        } else if (event.hasGetSessionStats()) {
            liveKitClient.handleGetSessionStatsCallback(event.getGetSessionStats());
        } else if (event.hasPanic()) {
            // A panic is only logged; the media state does not change.
            DorlaLixClient.LOGGER.error("LiveKit FFI PANIC: {}", event.getPanic().getMessage());
        }
    }

    /**
     * No-op — always returns 0.
     */
    public static long drainMaxTickMs() {
        return 0;
    }

    /**
     * Get the FFI client instance.
     *
     * @return the FFI client, or null if not initialized
     */
    public static FfiClient getFfiClient() {
        return ffiClient;
    }

    /**
     * Get the audio stream manager for mixing.
     *
     * @return the audio stream manager, or null
     */
    public static AudioStreamManager getAudioStreamManager() {
        return audioStreamManager;
    }

    /**
     * Poll FFI events and flush video frames only.
     *
     * <p>Can be called at a higher frequency than {@link #tick()} so that
     * remote video frames are processed promptly.</p>
     */
    public static void pollAndFlushVideo() {
        // This shares the event queue with tick(), so any event is processed by whichever of the
        // two methods polls first.
        if (!initialized || ffiClient == null) return;

        // Process all pending FFI events
        for (FfiProto.FfiEvent event : ffiClient.pollEvents()) {
            processEvent(event);
        }

        // Upload dirty video frames to GPU textures
        videoStreamManager.flushFrames();
    }

    // ===== Connection =====

    /**
     * Connect to a LiveKit room.
     */
    public static void connect(String serverUrl, String token) {
        if (!initialized) {
            DorlaLixClient.LOGGER.warn("Cannot connect — media layer not initialized");
            return;
        }
        liveKitClient.connect(serverUrl, token, new LiveKitClient.ConnectionCallback() {
            @Override
            public void onConnected(long room, long localParticipantHandle) {
                DorlaLixClient.LOGGER.info("LiveKit room connected — ready to publish/subscribe");
                // Auto-publish camera/screen if enabled before connecting
                if (DorlaLixClientState.isCameraOn()) {
                    publishCamera();
                }
                if (DorlaLixClientState.isScreenSharing()) {
                    publishScreen();
                }
            }

            @Override
            public void onError(String error) {
                DorlaLixClient.LOGGER.error("LiveKit connection failed: {}", error);
            }
        });
    }

    // ===== Disconnection =====

    /**
     * Disconnect from the LiveKit room and clean up all resources.
     */
    public static void disconnect() {
        if (!initialized) return;

        // Publishers and stream managers are cleaned up before the room disconnect.
        videoPublisher.cleanup();
        audioPublisher.cleanup();
        videoStreamManager.cleanup();
        audioStreamManager.cleanup();

        if (liveKitClient != null) {
            liveKitClient.disconnect();
        }

        DorlaLixClient.LOGGER.info("DorlaLix media disconnected");
    }

    // ===== Publishing toggles =====

    /**
     * Enable camera publishing.
     */
    public static void publishCamera() {
        if (!initialized) return;
        // The camera always publishes at a fixed 640x480, whatever webcam is selected.
        videoPublisher.publishCamera(640, 480);
    }

    /**
     * Disable camera publishing.
     */
    public static void unpublishCamera() {
        if (!initialized) return;
        videoPublisher.unpublishCamera();
    }

    /**
     * Enable screen sharing.
     */
    public static void publishScreen() {
        if (!initialized) return;
        MonitorInfo monitor = videoPublisher.getSelectedMonitor();
        // Without a selected monitor the screen track falls back to 1920x1080.
        int w = monitor != null ? monitor.width() : 1920;
        int h = monitor != null ? monitor.height() : 1080;
        videoPublisher.publishScreen(w, h);
        // Desktop audio starts only when its flag is already set; setDesktopAudioEnabled takes
        // care of changes made while sharing.
        if (audioPublisher.isDesktopAudioEnabled()) {
            startAudioCapture();
        }
    }

    /**
     * Disable screen sharing.
     */
    public static void unpublishScreen() {
        if (!initialized) return;
        // Audio is unpublished first, then the screen it belongs to.
        audioPublisher.unpublishDesktopAudio();
        videoPublisher.unpublishScreen();
    }

    /**
     * Enable desktop audio publishing.
     */
    public static void startAudioCapture() {
        if (!initialized) return;
        // The defaults of 48000 Hz stereo are used only when there is no capture object; otherwise
        // the track uses the capture's own rate and channel count.
        int sampleRate = 48000;
        int channels = 2;
        AudioCapture ac = audioPublisher.getAudioCapture();
        if (ac != null) {
            sampleRate = ac.getSampleRate();
            channels = ac.getChannels();
        }

        audioPublisher.publishDesktopAudio(sampleRate, channels);
    }

    /**
     * Disable desktop audio publishing.
     */
    public static void stopAudioCapture() {
        if (!initialized) return;
        audioPublisher.unpublishDesktopAudio();
    }

    /**
     * Check if desktop audio is enabled.
     *
     * @return true if the publisher desktop audio flag is set
     */
    public static boolean isDesktopAudioEnabled() {
        return audioPublisher != null && audioPublisher.isDesktopAudioEnabled();
    }

    /**
     * Set desktop audio enabled state.
     *
     * @param enabled true to enable, false to disable
     */
    public static void setDesktopAudioEnabled(boolean enabled) {
        // Unlike the publish methods this checks the field, not the flag, so it also works in a
        // half-destroyed state.
        if (audioPublisher == null) return;
        audioPublisher.setDesktopAudioEnabled(enabled);

        if (DorlaLixClientState.isScreenSharing()) {
            // The isCapturing check keeps a second desktop audio publish from starting while one
            // is already running.
            if (enabled && !audioPublisher.isCapturing()) {
                startAudioCapture();
            } else if (!enabled) {
                stopAudioCapture();
            }
        }
    }

    /**
     * Get the audio capture instance.
     *
     * @return the desktop audio capture, or null
     */
    public static AudioCapture getAudioCapture() {
        return audioPublisher != null ? audioPublisher.getAudioCapture() : null;
    }

    /**
     * Check if the room is currently connected.
     *
     * @return true if connected
     */
    public static boolean isConnected() {
        return initialized && liveKitClient != null && liveKitClient.isConnected();
    }

    /**
     * Start webcam capture. No-op; webcam frames are pushed from
     * {@link #tick()} while the camera is on.
     */
    public static void startWebcamCapture() {
    }

    /**
     * Stop webcam capture.
     */
    public static void stopWebcamCapture() {
        if (videoPublisher != null) {
            videoPublisher.unpublishCamera();
        }
    }

    /**
     * Select a screen by index for capture.
     *
     * @param index the screen index (0-based)
     */
    public static void selectScreen(int index) {
        if (videoPublisher != null) {
            videoPublisher.selectScreen(index);
        }
    }

    /**
     * Get number of available screen captures.
     *
     * @return number of screens, or 0 if not initialized
     */
    public static int getScreenCount() {
        return videoPublisher != null ? videoPublisher.getScreenCount() : 0;
    }

    /**
     * Get selected screen index.
     *
     * @return the selected screen index
     */
    public static int getSelectedScreenIndex() {
        return videoPublisher != null ? videoPublisher.getSelectedScreenIndex() : 0;
    }

    /**
     * Get screen name by index.
     *
     * @param index the screen index
     * @return display name
     */
    public static String getScreenName(int index) {
        return videoPublisher != null ? videoPublisher.getScreenName(index) : "Unknown";
    }

    /**
     * Select a webcam by index for capture.
     *
     * @param index the camera index (0-based)
     */
    public static void selectWebcam(int index) {
        if (videoPublisher != null) {
            videoPublisher.selectWebcam(index);
        }
    }

    /**
     * Get number of available webcam devices.
     *
     * @return number of webcams, or 0 if not initialized
     */
    public static int getWebcamCount() {
        return videoPublisher != null ? videoPublisher.getWebcamCount() : 0;
    }

    /**
     * Get selected webcam index.
     *
     * @return the selected webcam index
     */
    public static int getSelectedWebcamIndex() {
        return videoPublisher != null ? videoPublisher.getSelectedWebcamIndex() : 0;
    }

    /**
     * Get webcam name by index.
     *
     * @param index the camera index
     * @return display name
     */
    public static String getWebcamName(int index) {
        return videoPublisher != null ? videoPublisher.getWebcamName(index) : "Unknown";
    }

    /**
     * Toggle subscription for a remote participant.
     *
     * @param participantId the participant identity
     * @param subscribe     true to subscribe, false to unsubscribe
     */
    public static void setSubscription(String participantId, boolean subscribe) {
        if (liveKitClient != null) {
            liveKitClient.setSubscribed(0, subscribe);
        }
    }

    // ===== Cleanup =====

    /**
     * Full shutdown of all media components.
     * Call this when the client-side mod is unloading.
     */
    public static void destroy() {
        if (!initialized) return;

        // Disconnect has to run while the flag is still true, because it returns early when the
        // layer is not initialized.
        disconnect();

        dispatcher.clearListeners();
        // The FFI is disposed only after disconnect has released the room and tracks.
        FfiClient.dispose();

        ffiClient = null;
        handles = null;
        dispatcher = null;
        liveKitClient = null;
        videoStreamManager = null;
        videoPublisher = null;
        audioPublisher = null;
        audioStreamManager = null;

        initialized = false;
        // Both flags are reset so that a later ensureInitialized and ensureDevicesInitialized run
        // setup again from scratch.
        devicesInitialized = false;

        DorlaLixClient.LOGGER.info("DorlaLix media layer destroyed");
    }
}
