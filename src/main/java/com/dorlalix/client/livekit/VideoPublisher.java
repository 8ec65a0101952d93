/*
 * Captures the screen and a webcam as BGR pixels, converts them to RGBA and feeds them to LiveKit
 * native video sources through FFI requests, keeping a full-resolution copy of each frame for a
 * local preview. initializeDevices fills the monitor and webcam lists that the publish, select and
 * capture methods index into. publishScreen and publishCamera each create a source, a track on it
 * and a publication, registering every handle in the HandleRegistry under fixed names that
 * unpublishScreen and unpublishCamera later remove and drop. Screen frames are pulled by one
 * daemon thread every 33 ms, deduplicated by a sampled CRC32 and downscaled to fit 1920x1080.
 * Webcam frames are sent only when a caller invokes pushWebcamFrame, deduplicated by the capture's
 * frame counter, and the preview side polls the consume methods.
 */
package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.MonitorInfo;
import com.dorlalix.client.capture.ScreenCapture;
import com.dorlalix.client.capture.WebcamCapture;
import com.dorlalix.client.capture.WebcamDevice;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import livekit.proto.FfiProto;
import livekit.proto.TrackProto;
import livekit.proto.VideoFrameProto;

/**
 * Manages screen share and webcam video capture and publishing via LiveKit.
 * 
 * Screen capture uses {@link ScreenCapture} on a background thread at ~30fps
 * and skips duplicate frames.
 * 
 * Webcam capture uses {@link WebcamCapture}.
 */
public final class VideoPublisher {

    // ── LiveKit capture resolution limits ─────────────────────────────
    // Frames larger than this are downscaled before sending to LiveKit.
    // Local preview uses full native resolution.
    private static final int MAX_CAPTURE_WIDTH = 1920;
    /**
     * Together with MAX_CAPTURE_WIDTH this bounds the box a screen frame must fit; the scale
     * factor keeps aspect ratio, so 2560x1440 becomes 1920x1080.
     */
    private static final int MAX_CAPTURE_HEIGHT = 1080;
    /**
     * Period of the screen capture task and the interval handed to the webcam capture; the startup
     * log shows 1000 / 33 = 30 fps by integer division.
     */
    private static final int CAPTURE_INTERVAL_MS = 33; // ~30fps

    // Dependencies
    private final FfiClient ffiClient;
    /**
     * Holds every native handle this class creates under fixed string keys, which is how the
     * unpublish methods find what to drop.
     */
    private final HandleRegistry handles;
    private final LiveKitClient liveKitClient;

    // ── Screen state ──────────────────────────────────────────────────
    private MonitorInfo[] monitors;
    /**
     * Read on every capture tick, so changing it through selectScreen redirects the next frame
     * without restarting the share.
     */
    private int selectedScreenIndex = 0;
    /**
     * Created per share in publishScreen and nulled in unpublishScreen after shutdown.
     */
    private ScheduledExecutorService screenCaptureExecutor;
    /**
     * Guards publishScreen against a second start and tells cleanup whether a screen share needs
     * stopping; it is set only after the capture task exists.
     */
    private final AtomicBoolean screenCapturing = new AtomicBoolean(false);

    // Frame deduplication
    private long previousFrameHash = 0;
    /**
     * Counts pushed screen frames only to throttle the progress log.
     */
    private int screenFrameCount = 0;
    /**
     * Zero means no source exists; the capture task returns early while it is zero, and
     * unpublishScreen resets it before the native handle is gone.
     */
    private long screenSourceHandle = 0;
    /**
     * Written from the publish callback and read by unpublishScreen on another thread, hence
     * volatile; null until LiveKit confirms the publication.
     */
    private volatile String screenSid;
    /**
     * Created lazily and kept across shares, so the same backend serves enumeration, the macOS
     * warmup and the capture loop.
     */
    private ScreenCapture screenCapture;

    // ── Webcam state ──────────────────────────────────────────────────
    private WebcamDevice[] webcamDevices;
    /**
     * Index into webcamDevices, not the device's own index; the device's index() value is what
     * start receives.
     */
    private int selectedWebcamIndex = 0;
    private WebcamCapture webcamCapture;
    /**
     * Last frame counter already sent; reset to -1 whenever a capture starts so the first frame of
     * a new capture goes through.
     */
    private long lastWebcamFrameCounter = -1;
    private int webcamFrameCount = 0;
    /**
     * Zero means no webcam source; pushWebcamFrame does nothing while it is zero.
     */
    private long webcamSourceHandle = 0;
    /**
     * Volatile for the same reason as screenSid: set in the publish callback, read in
     * unpublishCamera.
     */
    private volatile String webcamSid;

    // ── Reusable buffers ──────────────────────────────────────────────
    // Full-res for local preview
    private ByteBuffer screenRgbaBuffer;
    /**
     * Capacity only grows, so switching to a smaller monitor reuses the larger buffer.
     */
    private int screenRgbaBufferCapacity = 0;
    // Downscaled for LiveKit (only sized to the downscaled resolution)
    private ByteBuffer screenDownscaledBuffer;
    /**
     * Reused each downscaled frame; its native address is what captureVideoFrame hands to LiveKit.
     */
    private int screenDownscaledBufferCapacity = 0;
    // Webcam buffer
    private ByteBuffer webcamRgbaBuffer;
    /**
     * Separate from the screen buffer so webcam and screen conversions never write into the same
     * memory.
     */
    private int webcamRgbaBufferCapacity = 0;

    // Loopback preview frame (full native resolution)
    private volatile ByteBuffer loopbackFrame;
    /**
     * Written after loopbackFrame, so a reader should take the frame first and then these
     * dimensions.
     */
    private volatile int loopbackWidth;
    private volatile int loopbackHeight;

    // Webcam preview frame
    private volatile ByteBuffer webcamLoopbackFrame;
    /**
     * Same handoff pattern as the screen loopback, filled by pushWebcamFrame.
     */
    private volatile int webcamLoopbackWidth;
    private volatile int webcamLoopbackHeight;

    /**
     * Only stores the collaborators; initializeDevices must run before publishing, since both
     * publish paths depend on the device arrays it fills.
     */
    public VideoPublisher(FfiClient ffiClient, HandleRegistry handles,
                          LiveKitClient liveKitClient) {
        this.ffiClient = ffiClient;
        this.handles = handles;
        this.liveKitClient = liveKitClient;
    }

    // ══════════════════════════════════════════════════════════════════
    //  Device Discovery
    // ══════════════════════════════════════════════════════════════════

    public void initializeDevices() {
        // On unsupported platforms both lists become empty rather than null, so the count
        // accessors return 0 and publishCamera refuses to start.
        if (!CaptureFactory.isCaptureSupported()) {
            DorlaLixClient.LOGGER.info("Capture not supported on this platform yet — devices unavailable");
            monitors = new MonitorInfo[0];
            webcamDevices = new WebcamDevice[0];
            return;
        }

        // Screen devices
        try {
            // Kept in the field so publishScreen and the capture task reuse this instance instead
            // of creating another backend.
            if (screenCapture == null) {
                screenCapture = CaptureFactory.createScreenCapture();
            }
            monitors = screenCapture.enumerateMonitors();
            for (MonitorInfo m : monitors) {
                DorlaLixClient.LOGGER.info("Monitor {}: {} ({}x{} at {},{})",
                    m.index(), m.name(), m.width(), m.height(), m.x(), m.y());
            }
        } catch (Throwable e) {
            DorlaLixClient.LOGGER.error("Failed to enumerate monitors", e);
            monitors = new MonitorInfo[0];
        }

        // Webcam devices
        try {
            // A throwaway instance used only to list devices; publishCamera and selectWebcam
            // create their own capture objects to start streaming.
            var enumProbe = CaptureFactory.createWebcamCapture();
            webcamDevices = enumProbe.enumerateDevices();
            for (WebcamDevice d : webcamDevices) {
                DorlaLixClient.LOGGER.info("Webcam {}: {} ({})",
                    d.index(), d.name(), d.version());
            }
        } catch (Throwable e) {
            DorlaLixClient.LOGGER.error("Failed to enumerate webcam devices", e);
            webcamDevices = new WebcamDevice[0];
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  Screen Capture + Publishing
    // ══════════════════════════════════════════════════════════════════

    public void publishScreen(int width, int height) {
        // A second call while a share runs is ignored, so only one capture task and one set of
        // screen handles exist at a time.
        if (screenCapturing.get()) return;

        // Create capture backend
        if (screenCapture == null) {
            screenCapture = CaptureFactory.createScreenCapture();
        }

        // ── Warmup (macOS): one capture off-thread to discover the real
        // monitor dimensions, bounded by a timeout ──────────────────────
        if (CaptureFactory.getPlatform() == CaptureFactory.Platform.MACOS) {
            // Copies taken because the lambda below needs effectively final values while width and
            // height may be reassigned after the probe.
            int initialW = width;
            int initialH = height;
            // The probe runs on another thread so a hung first capture cannot block this caller
            // for more than the three-second wait below.
            CompletableFuture<MonitorInfo> probe = CompletableFuture.supplyAsync(() -> {
                try {
                    screenCapture.captureRegion(0, 0, initialW, initialH);
                    return screenCapture.getDiscoveredMonitor();
                } catch (Throwable t) {
                    DorlaLixClient.LOGGER.warn("Screen warmup capture failed: {}", t.getMessage());
                    return null;
                }
            });

            try {
                // If the result arrives in time, it replaces the caller's placeholder dimensions
                // and the selected entry in monitors, which the capture loop reads for its region.
                MonitorInfo discovered = probe.get(3, TimeUnit.SECONDS);
                if (discovered != null && discovered.width() > 0 && discovered.height() > 0) {
                    // The bounds check keeps a stale or empty monitor list from throwing here; the
                    // discovered size still updates width and height below.
                    if (monitors != null && selectedScreenIndex >= 0 && selectedScreenIndex < monitors.length) {
                        monitors[selectedScreenIndex] = discovered;
                    }
                    if (discovered.width() != width || discovered.height() != height) {
                        DorlaLixClient.LOGGER.info("Screen dims discovered: {}x{} (placeholder was {}x{})",
                            discovered.width(), discovered.height(), width, height);
                        width = discovered.width();
                        height = discovered.height();
                    }
                }
            } catch (TimeoutException te) {
                DorlaLixClient.LOGGER.warn("Screen warmup timed out — using placeholder {}x{}",
                    width, height);
            } catch (Throwable e) {
                DorlaLixClient.LOGGER.warn("Screen warmup error — using placeholder {}x{}: {}",
                    width, height, e.getMessage());
            }
        }

        // 1. Create video source (LiveKit native source — no OS capture)
        VideoFrameProto.NewVideoSourceRequest sourceReq =
                VideoFrameProto.NewVideoSourceRequest.newBuilder()
                        .setType(VideoFrameProto.VideoSourceType.VIDEO_SOURCE_NATIVE)
                        .setResolution(VideoFrameProto.VideoSourceResolution.newBuilder()
                                .setWidth(Math.min(width, MAX_CAPTURE_WIDTH))
                                .setHeight(Math.min(height, MAX_CAPTURE_HEIGHT))
                                .build())
                        .build();

        // The resolution set above clamps each dimension separately, so a 2560x1440 screen
        // declares 1920x1080, matching what the capture loop downscales it to.
        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setNewVideoSource(sourceReq)
                .build();
        FfiProto.FfiResponse response = ffiClient.request(request);

        // On this failure, and on the track failure below, the method returns without starting
        // capture, leaving screenCapturing false so a later call can retry.
        if (!response.hasNewVideoSource()) {
            DorlaLixClient.LOGGER.error("Failed to create screen video source");
            return;
        }

        // Stored before the capture task starts because the task skips every tick while this is
        // zero.
        screenSourceHandle = response.getNewVideoSource().getSource().getHandle().getId();
        handles.register("screen-video-source", screenSourceHandle,
                HandleRegistry.HandleType.VIDEO_SOURCE);

        // 2. Create video track from source
        TrackProto.CreateVideoTrackRequest trackReq =
                TrackProto.CreateVideoTrackRequest.newBuilder()
                        .setName("screen_share")
                        .setSourceHandle(screenSourceHandle)
                        .build();

        FfiProto.FfiRequest trackRequest = FfiProto.FfiRequest.newBuilder()
                .setCreateVideoTrack(trackReq)
                .build();
        FfiProto.FfiResponse trackResponse = ffiClient.request(trackRequest);

        if (!trackResponse.hasCreateVideoTrack()) {
            DorlaLixClient.LOGGER.error("Failed to create screen video track");
            return;
        }

        // Captured by the publish callback below to check whether this share is still the current
        // one when LiveKit answers.
        long trackHandle = trackResponse.getCreateVideoTrack().getTrack().getHandle().getId();
        handles.register("screen-video-track", trackHandle, HandleRegistry.HandleType.TRACK);

        // 3. Publish via LiveKitClient; a publication arriving after its track was dropped (the
        // share stopped first) is undone.
        liveKitClient.publishTrack(trackHandle, TrackProto.TrackSource.SOURCE_SCREENSHARE,
                (pubHandle, sid) -> {
                    // If unpublishScreen already removed the track entry, or a later share
                    // registered a different track, this publication belongs to nobody and is
                    // undone instead of recorded.
                    if (handles.get("screen-video-track") != trackHandle) {
                        liveKitClient.unpublishTrack(sid);
                        ffiClient.dropHandle(pubHandle);
                        return;
                    }
                    handles.register("screen-publication", pubHandle,
                            HandleRegistry.HandleType.TRACK_PUBLICATION);
                    screenSid = sid;
                    DorlaLixClient.LOGGER.info("Screen share track published (sid={})", sid);
                });

        // 4. Start background capture loop
        screenCaptureExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DorlaLix-ScreenCapture");
            t.setDaemon(true);
            return t;
        });
        // Set only after the executor exists, so a concurrent publishScreen call that sees true
        // can rely on a capture task being in place.
        screenCapturing.set(true);
        screenFrameCount = 0;
        // Reset so the new share's first frame is compared against a fresh value rather than the
        // last frame of an earlier share.
        previousFrameHash = 0;

        // Starts immediately, then every 33 ms; with a single thread, a tick that runs long delays
        // the following ones instead of overlapping them.
        screenCaptureExecutor.scheduleAtFixedRate(
                this::captureAndPushScreenFrame,
                0, CAPTURE_INTERVAL_MS, TimeUnit.MILLISECONDS);

        DorlaLixClient.LOGGER.info("Screen capture started ({}x{} @ ~{}fps, monitor {})",
            width, height, 1000 / CAPTURE_INTERVAL_MS, selectedScreenIndex);
    }

    /**
     * Stops the capture task first and waits up to one second for it, so no frame is pushed to a
     * source whose handle is being dropped; then unpublishes and frees handles.
     */
    public void unpublishScreen() {
        screenCapturing.set(false);

        if (screenCaptureExecutor != null) {
            // shutdownNow interrupts but does not wait, so the wait lets an in-flight capture
            // finish its push before the handles below are dropped.
            screenCaptureExecutor.shutdownNow();
            try {
                screenCaptureExecutor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            screenCaptureExecutor = null;
        }

        // Null when LiveKit has not yet confirmed the publication; in that case the callback's
        // track check undoes it once it arrives.
        if (screenSid != null) {
            liveKitClient.unpublishTrack(screenSid);
            screenSid = null;
        }

        // Dropped publication first, then track, then source, the reverse of the order
        // publishScreen registered them.
        handles.removeAndDrop("screen-publication");
        handles.removeAndDrop("screen-video-track");
        handles.removeAndDrop("screen-video-source");

        // Clearing the preview frame stops the preview from showing a last still image after the
        // share ends.
        screenSourceHandle = 0;
        screenFrameCount = 0;
        previousFrameHash = 0;
        loopbackFrame = null;

        DorlaLixClient.LOGGER.info("Screen share stopped");
    }

    // ── Loopback preview ──────────────────────────────────────────────

    public ByteBuffer consumeLoopbackFrame() {
        // Read-and-clear handoff: each captured frame is returned once, and later calls return
        // null until the capture task stores a new copy.
        ByteBuffer frame = loopbackFrame;
        loopbackFrame = null;
        return frame;
    }

    /**
     * Dimensions of the most recent loopback frame, which can be larger than what LiveKit receives
     * because the preview is never downscaled.
     */
    public int getLoopbackWidth() {
        return loopbackWidth;
    }

    public int getLoopbackHeight() {
        return loopbackHeight;
    }

    // ── Webcam Loopback preview ──────────────────────────────────────

    public ByteBuffer consumeWebcamLoopbackFrame() {
        // Same once-only handoff as consumeLoopbackFrame, for the webcam preview.
        ByteBuffer frame = webcamLoopbackFrame;
        webcamLoopbackFrame = null;
        return frame;
    }

    public int getWebcamLoopbackWidth() {
        return webcamLoopbackWidth;
    }

    public int getWebcamLoopbackHeight() {
        return webcamLoopbackHeight;
    }

    /**
     * Background thread: captures a full-resolution screen frame via
     * {@link ScreenCapture} and pushes it to the LiveKit video source.
     * Skips identical frames.
     *
     * Frame pipeline:
     *   BGR capture → RGBA at full native resolution → loopback (preview)
     *   → downscale if >1080p → RGBA downscaled → LiveKit video source
     */
    private void captureAndPushScreenFrame() {
        // Returns quietly when there are no monitors, so the task keeps running but pushes
        // nothing.
        if (monitors == null || monitors.length == 0) return;
        // Zero after unpublishScreen, so a tick that starts during shutdown does nothing.
        if (screenSourceHandle == 0) return;

        try {
            // The region comes from the monitor entry, not from the width and height passed to
            // publishScreen, so the macOS warmup result is what sizes each frame.
            MonitorInfo mon = monitors[selectedScreenIndex];
            int width = mon.width();
            int height = mon.height();

            if (screenCapture == null) {
                screenCapture = CaptureFactory.createScreenCapture();
            }

            // Capture the selected monitor's region
            byte[] bgrPixels = screenCapture.captureRegion(mon.x(), mon.y(), width, height);
            // A null capture skips this tick without touching the hash, so the next successful
            // frame is still compared against the last one sent.
            if (bgrPixels == null) return;

            // Frame deduplication — skip if identical to last frame
            long hash = sampleHash(bgrPixels);
            // Identical sampled hashes mean the frame is treated as unchanged: no preview update
            // and no push, which spares conversion and network work for a static screen.
            if (hash == previousFrameHash) {
                return;
            }
            previousFrameHash = hash;

            // Convert to RGBA at full native resolution
            ByteBuffer rgba = bgrToRgba(bgrPixels, width, height, true);

            // Loopback: copy full-res RGBA for preview
            rgba.rewind();
            // A fresh buffer per frame because screenRgbaBuffer is overwritten on the next tick
            // while the preview may still be reading this copy.
            ByteBuffer loopbackCopy = ByteBuffer.allocateDirect(rgba.remaining());
            loopbackCopy.put(rgba);
            loopbackCopy.flip();
            loopbackFrame  = loopbackCopy;
            loopbackWidth  = width;
            loopbackHeight = height;

            // Downscale for LiveKit if needed
            boolean needsDownscale = width > MAX_CAPTURE_WIDTH || height > MAX_CAPTURE_HEIGHT;
            if (needsDownscale) {
                // The smaller ratio fits both caps: 3840x1600 gives min(0.5, 0.675) = 0.5, so the
                // output is 1920x800 and the aspect ratio is kept.
                double scale = Math.min(
                    (double) MAX_CAPTURE_WIDTH / width,
                    (double) MAX_CAPTURE_HEIGHT / height);
                // Casting truncates, so the output never exceeds the caps; 2560x1440 scaled by
                // 0.75 gives exactly 1920x1080 and 8,294,400 bytes of RGBA.
                int outW = (int) (width * scale);
                int outH = (int) (height * scale);
                int downscaledSize = outW * outH * 4;

                // Grows only; a smaller later frame reuses the larger buffer, and clear with flip
                // limits each push to the bytes written.
                if (screenDownscaledBuffer == null || screenDownscaledBufferCapacity < downscaledSize) {
                    screenDownscaledBuffer = ByteBuffer.allocateDirect(downscaledSize);
                    screenDownscaledBufferCapacity = downscaledSize;
                }
                // Downscaling reads the original BGR bytes rather than the RGBA copy, so
                // conversion and resampling happen in one pass.
                screenDownscaledBuffer.clear();
                fillRgbaDownscaled(screenDownscaledBuffer, bgrPixels, width, height, outW, outH);
                screenDownscaledBuffer.flip();

                // The frame sent here is the downscaled one, while the preview keeps the
                // full-resolution copy made above.
                captureVideoFrame(screenSourceHandle, screenDownscaledBuffer, outW, outH);
            } else {
                // The copy above consumed rgba's position, so it is rewound before its native
                // memory is handed to LiveKit.
                rgba.rewind();
                captureVideoFrame(screenSourceHandle, rgba, width, height);
            }

            screenFrameCount++;
            // Logs on frames 1, 61, 121 and so on, about every two seconds at 30 fps.
            if (screenFrameCount % 60 == 1) {
                DorlaLixClient.LOGGER.info("Screen capture: {} frames pushed ({}x{}, monitor {})",
                    screenFrameCount, width, height, selectedScreenIndex);
            }

        } catch (Throwable e) {
            // Catching everything keeps the scheduled task alive, since an exception escaping a
            // scheduleAtFixedRate task would cancel every later run.
            DorlaLixClient.LOGGER.error("Screen capture failed", e);
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  Webcam Capture + Publishing
    // ══════════════════════════════════════════════════════════════════

    public void publishCamera(int width, int height) {
        // Silently does nothing where capture is unsupported, unlike the logged warning for an
        // empty device list below.
        if (!CaptureFactory.isCaptureSupported()) {
            return;
        }

        // Requires initializeDevices to have found at least one webcam; selectedWebcamIndex
        // indexes this array when the capture starts.
        if (webcamDevices == null || webcamDevices.length == 0) {
            DorlaLixClient.LOGGER.warn("No webcam devices available");
            return;
        }

        // 1. Create video source
        VideoFrameProto.NewVideoSourceRequest sourceReq =
                VideoFrameProto.NewVideoSourceRequest.newBuilder()
                        .setType(VideoFrameProto.VideoSourceType.VIDEO_SOURCE_NATIVE)
                        .setResolution(VideoFrameProto.VideoSourceResolution.newBuilder()
                                .setWidth(width)
                                .setHeight(height)
                                .build())
                        .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setNewVideoSource(sourceReq)
                .build();
        FfiProto.FfiResponse response = ffiClient.request(request);

        if (!response.hasNewVideoSource()) {
            DorlaLixClient.LOGGER.error("Failed to create webcam video source");
            return;
        }

        // Unlike the screen path, the declared source size is the caller's width and height with
        // no clamp, while each pushed frame uses the camera's own reported size.
        webcamSourceHandle = response.getNewVideoSource().getSource().getHandle().getId();
        handles.register("webcam-video-source", webcamSourceHandle,
                HandleRegistry.HandleType.VIDEO_SOURCE);

        // 2. Create video track
        TrackProto.CreateVideoTrackRequest trackReq =
                TrackProto.CreateVideoTrackRequest.newBuilder()
                        .setName("camera")
                        .setSourceHandle(webcamSourceHandle)
                        .build();

        FfiProto.FfiRequest trackRequest = FfiProto.FfiRequest.newBuilder()
                .setCreateVideoTrack(trackReq)
                .build();
        FfiProto.FfiResponse trackResponse = ffiClient.request(trackRequest);

        if (!trackResponse.hasCreateVideoTrack()) {
            DorlaLixClient.LOGGER.error("Failed to create webcam video track");
            return;
        }

        long trackHandle = trackResponse.getCreateVideoTrack().getTrack().getHandle().getId();
        handles.register("webcam-video-track", trackHandle, HandleRegistry.HandleType.TRACK);

        // 3. Publish
        liveKitClient.publishTrack(trackHandle, TrackProto.TrackSource.SOURCE_CAMERA,
                (pubHandle, sid) -> {
                    // Records the publication whenever LiveKit answers, so unpublishCamera can
                    // drop it by the fixed key.
                    handles.register("webcam-publication", pubHandle,
                            HandleRegistry.HandleType.TRACK_PUBLICATION);
                    webcamSid = sid;
                    DorlaLixClient.LOGGER.info("Webcam track published (sid={})", sid);
                });

        // 4. Start capture
        webcamCapture = CaptureFactory.createWebcamCapture();
        // Passing the device's own index, not the list position, and the 33 ms interval as the
        // capture period.
        webcamCapture.start(webcamDevices[selectedWebcamIndex].index(), CAPTURE_INTERVAL_MS);
        // Reset so the new capture's first frame counter is not mistaken for one already sent.
        lastWebcamFrameCounter = -1;
        webcamFrameCount = 0;

        DorlaLixClient.LOGGER.info("Webcam capture started (device {}, {}x{})",
            selectedWebcamIndex, width, height);
    }

    /**
     * Stops the device before unpublishing so no new frames arrive for a track being removed; then
     * drops publication, track and source in reverse creation order.
     */
    public void unpublishCamera() {
        if (webcamCapture != null) {
            webcamCapture.stop();
            webcamCapture = null;
        }

        if (webcamSid != null) {
            liveKitClient.unpublishTrack(webcamSid);
            webcamSid = null;
        }

        // Each removeAndDrop call uses the same keys publishCamera registered under.
        handles.removeAndDrop("webcam-publication");
        handles.removeAndDrop("webcam-video-track");
        handles.removeAndDrop("webcam-video-source");

        webcamSourceHandle = 0;
        webcamFrameCount = 0;
        webcamLoopbackFrame = null;

        DorlaLixClient.LOGGER.info("Webcam stopped");
    }

    /**
     * Grabs the latest webcam frame and pushes it to the LiveKit video source.
     *
     * Frame pipeline:
     *   BGR capture → RGBA → LiveKit video source → loopback preview.
     */
    public void pushWebcamFrame() {
        // A no-op until publishCamera has started the capture, so callers can invoke it on every
        // tick unconditionally.
        if (webcamCapture == null || !webcamCapture.isRunning()) return;
        if (webcamSourceHandle == 0) return;

        // Skip duplicate frames
        long counter = webcamCapture.getFrameCounter();
        // The counter is recorded before the frame is read, so a null frame for that counter is
        // not retried on the next call.
        if (counter == lastWebcamFrameCounter) return;
        lastWebcamFrameCounter = counter;

        // Returns quietly when the capture has no frame yet.
        byte[] bgrPixels = webcamCapture.getLatestFrame();
        if (bgrPixels == null) return;

        // Size comes from the capture itself, so it follows whatever resolution the device
        // delivers.
        int w = webcamCapture.getFrameWidth();
        int h = webcamCapture.getFrameHeight();

        try {
            // Converted into the webcam buffer, which is reused on every call and grows when the
            // camera resolution grows.
            ByteBuffer rgba = bgrToRgba(bgrPixels, w, h, false);
            captureVideoFrame(webcamSourceHandle, rgba, w, h);

            // Loopback: copy for preview
            rgba.rewind();
            // A separate copy because webcamRgbaBuffer is refilled on the next push while the
            // preview may still hold this frame.
            ByteBuffer loopbackCopy = ByteBuffer.allocateDirect(rgba.remaining());
            loopbackCopy.put(rgba);
            loopbackCopy.flip();
            webcamLoopbackFrame  = loopbackCopy;
            webcamLoopbackWidth  = w;
            webcamLoopbackHeight = h;

            webcamFrameCount++;
            if (webcamFrameCount % 60 == 1) {
                DorlaLixClient.LOGGER.info("Webcam: {} frames pushed ({}x{})",
                    webcamFrameCount, w, h);
            }

        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Webcam frame push failed", e);
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  Internal
    // ══════════════════════════════════════════════════════════════════

    /**
     * Builds a CaptureVideoFrameRequest from an RGBA direct ByteBuffer.
     *
     * The RGBA buffer's native pointer is extracted directly — no copies.
     */
    private void captureVideoFrame(long sourceHandle, ByteBuffer rgbaData, int width, int height) {
        // Passes the address of the direct buffer's memory, so the buffer must be direct and the
        // caller reuses it for the next frame after this request returns.
        long dataPtr = Pointer.nativeValue(Native.getDirectBufferPointer(rgbaData));

        VideoFrameProto.VideoBufferInfo bufferInfo =
                VideoFrameProto.VideoBufferInfo.newBuilder()
                        .setType(VideoFrameProto.VideoBufferType.RGBA)
                        .setWidth(width)
                        .setHeight(height)
                        .setDataPtr(dataPtr)
                        .setStride(width * 4)
                        .build();

        VideoFrameProto.CaptureVideoFrameRequest captureReq =
                VideoFrameProto.CaptureVideoFrameRequest.newBuilder()
                        .setSourceHandle(sourceHandle)
                        .setBuffer(bufferInfo)
                        .setTimestampUs(System.nanoTime() / 1000)
                        .setRotation(VideoFrameProto.VideoRotation.VIDEO_ROTATION_0)
                        .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setCaptureVideoFrame(captureReq)
                .build();

        // A failed push is logged at debug level only and the frame is dropped, so one bad frame
        // does not stop either capture pipeline.
        try {
            ffiClient.request(request);
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Frame capture request failed: {}", e.getMessage());
        }
    }

    /**
     * Converts BGR byte array to RGBA at the given dimensions (full resolution).
     * Uses a reusable direct ByteBuffer, auto-grown if resolution changes.
     */
    private ByteBuffer bgrToRgba(byte[] bgr, int width, int height, boolean isScreen) {
        // For 1920x1080 this needs 8,294,400 bytes; later frames of that size or smaller reuse the
        // same buffer.
        int pixelCount = width * height;
        int requiredCapacity = pixelCount * 4;

        ByteBuffer buf;
        if (isScreen) {
            // The flag chooses which reusable buffer to fill, keeping the screen and webcam
            // pipelines apart.
            if (screenRgbaBuffer == null || screenRgbaBufferCapacity < requiredCapacity) {
                screenRgbaBuffer = ByteBuffer.allocateDirect(requiredCapacity);
                screenRgbaBufferCapacity = requiredCapacity;
            }
            buf = screenRgbaBuffer;
        } else {
            if (webcamRgbaBuffer == null || webcamRgbaBufferCapacity < requiredCapacity) {
                webcamRgbaBuffer = ByteBuffer.allocateDirect(requiredCapacity);
                webcamRgbaBufferCapacity = requiredCapacity;
            }
            buf = webcamRgbaBuffer;
        }

        // clear resets the position before filling and flip sets the limit to the bytes written,
        // so the returned buffer covers exactly one frame.
        buf.clear();
        fillRgba(buf, bgr, pixelCount);
        buf.flip();
        return buf;
    }

    /**
     * Fills an RGBA ByteBuffer from BGR source at full resolution.
     */
    private static void fillRgba(ByteBuffer dest, byte[] bgr, int pixelCount) {
        // Pixel i starts at byte 3i in the source; the bytes are written in reverse order with an
        // opaque alpha, so bgr must hold at least 3 bytes per pixel.
        for (int i = 0; i < pixelCount; i++) {
            int srcIdx = i * 3;
            dest.put(bgr[srcIdx + 2]); // R
            dest.put(bgr[srcIdx + 1]); // G
            dest.put(bgr[srcIdx]);     // B
            dest.put((byte) 0xFF);     // A
        }
    }

    /**
     * Fills an RGBA ByteBuffer from BGR source, simultaneously downscaling
     * to the target width/height using nearest-neighbor (fast enough for real-time).
     */
    private static void fillRgbaDownscaled(ByteBuffer dest, byte[] bgr,
                                            int srcW, int srcH, int outW, int outH) {
        for (int y = 0; y < outH; y++) {
            // Nearest-neighbour row choice by integer division; for 1440 rows scaled to 1080,
            // output row 3 reads source row 4.
            int srcY = (y * srcH) / outH;
            int srcRowOffset = srcY * srcW * 3;
            for (int x = 0; x < outW; x++) {
                int srcX = (x * srcW) / outW;
                int srcIdx = srcRowOffset + srcX * 3;
                dest.put(bgr[srcIdx + 2]); // R
                dest.put(bgr[srcIdx + 1]); // G
                dest.put(bgr[srcIdx]);     // B
                dest.put((byte) 0xFF);     // A
            }
        }
    }

    /**
     * Fast frame hash by sampling pixels across the frame.
     * Used for frame deduplication.
     */
    private static long sampleHash(byte[] pixels) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // About 1024 evenly spaced bytes are hashed: a 1920x1080 BGR frame of 6,220,800 bytes
        // gives step 6075; arrays shorter than 1024 bytes are hashed in full.
        int step = Math.max(pixels.length / 1024, 1);
        for (int i = 0; i < pixels.length; i += step) {
            crc.update(pixels[i]);
        }
        return crc.getValue();
    }

    // ══════════════════════════════════════════════════════════════════
    //  Accessors
    // ══════════════════════════════════════════════════════════════════

    /**
     * Switch the active monitor for screen capture. If screen share is
     * active, the next frame push will capture from the new monitor.
     * 
     * @param index the monitor index (0-based)
     */
    public void selectScreen(int index) {
        // Out-of-range or pre-initialization indices are ignored, so selectedScreenIndex stays
        // valid for any monitor list it was checked against.
        if (monitors == null || index < 0 || index >= monitors.length) return;

        selectedScreenIndex = index;
        DorlaLixClient.LOGGER.info("Selected monitor {}: {}",
            index, monitors[index].name());
    }

    public int getScreenCount() {
        return monitors != null ? monitors.length : 0;
    }

    public int getSelectedScreenIndex() {
        return selectedScreenIndex;
    }

    public String getScreenName(int index) {
        if (monitors != null && index >= 0 && index < monitors.length) {
            MonitorInfo m = monitors[index];
            return m.name() + " (" + m.width() + "x" + m.height() + ")";
        }
        return "Unknown";
    }

    /**
     * Null when no monitors are known, otherwise the entry the capture loop will read, including
     * any size the macOS warmup wrote back.
     */
    public MonitorInfo getSelectedMonitor() {
        if (monitors == null || monitors.length == 0) return null;
        return monitors[selectedScreenIndex];
    }

    public void selectWebcam(int index) {
        if (webcamDevices == null || index < 0 || index >= webcamDevices.length) return;

        selectedWebcamIndex = index;
        DorlaLixClient.LOGGER.info("Selected webcam {}: {}",
            index, webcamDevices[index].name());

        // When a webcam is streaming, it is restarted on the new device; the LiveKit source and
        // track are kept, so frames from the new device flow into the same publication.
        if (CaptureFactory.isCaptureSupported() && webcamCapture != null && webcamCapture.isRunning()) {
            webcamCapture.stop();
            webcamCapture = CaptureFactory.createWebcamCapture();
            webcamCapture.start(webcamDevices[selectedWebcamIndex].index(), CAPTURE_INTERVAL_MS);
            lastWebcamFrameCounter = -1;
        }
    }

    public int getWebcamCount() {
        return webcamDevices != null ? webcamDevices.length : 0;
    }

    public int getSelectedWebcamIndex() {
        return selectedWebcamIndex;
    }

    public String getWebcamName(int index) {
        if (webcamDevices != null && index >= 0 && index < webcamDevices.length) {
            return webcamDevices[index].name();
        }
        return "Unknown";
    }

    public void cleanup() {
        // getAndSet clears the flag and reports whether a share was running, so unpublishScreen
        // runs only once and an idle screen side is left alone.
        if (screenCapturing.getAndSet(false)) {
            unpublishScreen();
        }
        // A non-null capture object is what marks the webcam as active, since unpublishCamera sets
        // it back to null.
        if (webcamCapture != null) {
            unpublishCamera();
        }
    }
}
