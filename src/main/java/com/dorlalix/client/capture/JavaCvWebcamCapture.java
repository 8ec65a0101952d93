package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bytedeco.ffmpeg.avutil.LogCallback;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;

/**
 * JavaCV FFmpeg-based webcam capture for Linux (video4linux2) and macOS (avfoundation).
 * <p>
 * Frames are handed out as tightly packed top-down BGR24, the same layout
 * {@link WindowsWebcamCapture} produces. The grabber runs on its own daemon thread, which owns it
 * from start to release.
 * </p>
 * <p>
 * Must only be instantiated after {@link JavaCvNativeLoader#ensureLoaded}
 * has succeeded.
 * </p>
 */
public class JavaCvWebcamCapture implements WebcamCapture {

    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    private static final int DEFAULT_FPS = 30;

    private static final Pattern V4L2_NODE = Pattern.compile("video(\\d+)");
    /** A device line of FFmpeg's avfoundation listing, e.g. "[AVFoundation indev @ 0x..] [0] FaceTime HD Camera". */
    private static final Pattern AVF_DEVICE = Pattern.compile("\\[(\\d+)\\] (.+)$");

    /** Serializes use of the process-wide FFmpeg log callback during device listing. */
    private static final Object LOG_LOCK = new Object();
    /** Held statically so the native callback stays alive for as long as FFmpeg may call it. */
    private static LineCollector avfCollector;

    private final boolean isMac;

    /**
     * Null until the first frame arrives and again after stop(); callers must handle null.
     */
    private volatile byte[] latestBgrPixels;
    private volatile int frameWidth = DEFAULT_WIDTH;
    private volatile int frameHeight = DEFAULT_HEIGHT;
    private volatile boolean running;
    /**
     * Reset in start() before the thread exists, then written only by the capture thread, so the
     * non-atomic increment has a single writer.
     */
    private volatile long frameCounter;
    private Thread captureThread;

    public JavaCvWebcamCapture() {
        this.isMac = CaptureFactory.getPlatform() == CaptureFactory.Platform.MACOS;
    }

    @Override
    public WebcamDevice[] enumerateDevices() {
        List<WebcamDevice> devices = isMac ? enumerateAvFoundation() : enumerateV4l2();
        return devices.toArray(new WebcamDevice[0]);
    }

    /**
     * Same contract as {@link WindowsWebcamCapture#start}: the first argument is the device
     * index from {@link #enumerateDevices()}, the second the capture interval in milliseconds,
     * which sets the requested frame rate.
     */
    @Override
    public void start(int deviceIndex, int captureIntervalMs) {
        // stop() waits up to 3 seconds for the old thread before a new one is started.
        if (running) stop();
        // Set before the thread starts, so captureLoop does not exit at once and isRunning reads
        // true while the device is still opening.
        running = true;
        frameCounter = 0;

        // E.g. 33 ms gives round(30.3) = 30 fps, 5000 ms gives round(0.2) = 0, raised to 1; zero
        // or negative intervals use 30 fps.
        int fps = captureIntervalMs > 0 ? Math.max(1, Math.round(1000f / captureIntervalMs)) : DEFAULT_FPS;
        captureThread = new Thread(() -> captureLoop(deviceIndex, fps), "DorlaLix-Webcam");
        // Daemon, so a thread blocked in grabImage never holds up JVM shutdown.
        captureThread.setDaemon(true);
        captureThread.start();
    }

    @Override
    public void stop() {
        running = false;
        if (captureThread != null) {
            try {
                // If the join times out, the thread still exits and releases its grabber once the
                // blocked grab returns, because running is already false.
                captureThread.join(3000);
            } catch (InterruptedException ignored) {
            }
            captureThread = null;
        }
        // Cleared so getLatestFrame returns null after stop instead of a stale frame.
        latestBgrPixels = null;
    }

    @Override
    public byte[] getLatestFrame() {
        return latestBgrPixels;
    }

    @Override
    public int getFrameWidth() {
        return frameWidth;
    }

    @Override
    public int getFrameHeight() {
        return frameHeight;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public long getFrameCounter() {
        return frameCounter;
    }

    // ── Capture loop ──────────────────────────────────────────────────

    private void captureLoop(int deviceIndex, int fps) {
        FFmpegFrameGrabber grabber = null;
        try {
            grabber = openGrabber(deviceIndex, fps);
            if (grabber == null) {
                // Clearing running here is how a failed open shows through isRunning.
                running = false;
                return;
            }
            DorlaLixClient.LOGGER.info("Webcam capture started (device {}, {}x{}, ~{}fps, {})",
                    deviceIndex, grabber.getImageWidth(), grabber.getImageHeight(), fps,
                    isMac ? "avfoundation" : "video4linux2");

            // grabImage blocks until the device delivers the next frame, so the loop is paced by
            // the camera itself.
            while (running) {
                Frame frame = grabber.grabImage();
                // A null frame means the stream ended; the loop stops and the finally block
                // releases the grabber.
                if (frame == null) {
                    DorlaLixClient.LOGGER.warn("Webcam stream ended (device {})", deviceIndex);
                    break;
                }
                byte[] pixels = frameToBgr(frame);
                if (pixels != null) {
                    // Dimensions are published before the pixels they describe.
                    frameWidth = frame.imageWidth;
                    frameHeight = frame.imageHeight;
                    latestBgrPixels = pixels;
                    frameCounter++;
                }
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Webcam capture loop failed", e);
        } finally {
            if (grabber != null) {
                try {
                    // Stop comes before release, both on this thread, which owns the grabber.
                    grabber.stop();
                    grabber.release();
                } catch (Exception e) {
                    DorlaLixClient.LOGGER.debug("Error releasing webcam grabber: {}", e.getMessage());
                }
            }
            // Reached however the loop ends, including on an exception, so isRunning always turns
            // false.
            running = false;
            DorlaLixClient.LOGGER.info("Webcam capture stopped");
        }
    }

    /**
     * Tries 640x480 first, then the device's own default size, since AVFoundation rejects sizes
     * the camera does not offer. Returns null when neither starts.
     */
    private FFmpegFrameGrabber openGrabber(int deviceIndex, int fps) {
        // {0, 0} leaves the size unset, letting the device pick its own (see newGrabber).
        int[][] sizes = {{DEFAULT_WIDTH, DEFAULT_HEIGHT}, {0, 0}};
        Exception lastError = null;
        for (int[] size : sizes) {
            FFmpegFrameGrabber g = newGrabber(deviceIndex, fps, size[0], size[1]);
            try {
                g.start();
                return g;
            } catch (Exception e) {
                lastError = e;
                DorlaLixClient.LOGGER.debug("Webcam grabber start failed ({}x{}): {}",
                        size[0], size[1], e.getMessage());
                try {
                    // A grabber that failed to start is released before the next attempt.
                    g.release();
                } catch (Exception ignored) {
                }
            }
        }
        DorlaLixClient.LOGGER.error("Failed to open webcam device {}", deviceIndex, lastError);
        return null;
    }

    private FFmpegFrameGrabber newGrabber(int deviceIndex, int fps, int width, int height) {
        FFmpegFrameGrabber g;
        if (isMac) {
            // AVFoundation input string selecting video device N and no audio device.
            g = new FFmpegFrameGrabber(deviceIndex + ":none");
            g.setFormat("avfoundation");
        } else {
            g = new FFmpegFrameGrabber("/dev/video" + deviceIndex);
            g.setFormat("video4linux2");
        }
        // BGR24 is requested so frames normally arrive with 3 channels; frameToBgr also accepts 4.
        g.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
        g.setFrameRate(fps);
        if (width > 0 && height > 0) {
            g.setImageWidth(width);
            g.setImageHeight(height);
        }
        return g;
    }

    /**
     * Copies a grabbed frame into a tightly packed BGR24 array, dropping row padding. A 4-channel
     * frame (BGR0) has its fourth byte dropped; any other layout returns null.
     */
    private static byte[] frameToBgr(Frame frame) {
        if (frame.image == null || frame.image.length == 0 || !(frame.image[0] instanceof ByteBuffer src)) {
            return null;
        }
        int w = frame.imageWidth;
        int h = frame.imageHeight;
        int channels = frame.imageChannels;
        if (w <= 0 || h <= 0 || (channels != 3 && channels != 4)) return null;
        // A stride of 0 means rows are packed: 640 wide with 3 channels gives 1920 bytes per row.
        int stride = frame.imageStride > 0 ? frame.imageStride : w * channels;
        // The last row needs only its pixel bytes, not its padding: 640x480 BGR with stride 1920
        // needs 479*1920 + 1920 = 921600 bytes.
        if (src.limit() < (h - 1) * stride + w * channels) return null;

        // Output is always packed: 640x480 gives 921600 bytes whatever the source stride.
        byte[] pixels = new byte[w * h * 3];
        int rowBytes = w * 3;
        for (int row = 0; row < h; row++) {
            int srcRow = row * stride;
            int dstRow = row * rowBytes;
            if (channels == 3) {
                // The absolute bulk get leaves the buffer's position unchanged.
                src.get(srcRow, pixels, dstRow, rowBytes);
            } else {
                for (int col = 0; col < w; col++) {
                    int s = srcRow + col * 4;
                    int d = dstRow + col * 3;
                    pixels[d]     = src.get(s);     // B
                    pixels[d + 1] = src.get(s + 1); // G
                    pixels[d + 2] = src.get(s + 2); // R
                }
            }
        }
        return pixels;
    }

    // ── Device enumeration ────────────────────────────────────────────

    /**
     * Lists /dev/videoN nodes in numeric order. Metadata nodes (sysfs index other than 0, which
     * UVC cameras add beside each capture node) are skipped; names come from sysfs when readable.
     */
    private static List<WebcamDevice> enumerateV4l2() {
        List<Integer> numbers = new ArrayList<>();
        try (Stream<Path> nodes = Files.list(Paths.get("/dev"))) {
            nodes.forEach(p -> {
                Matcher m = V4L2_NODE.matcher(p.getFileName().toString());
                if (m.matches()) numbers.add(Integer.parseInt(m.group(1)));
            });
        } catch (IOException | NumberFormatException e) {
            DorlaLixClient.LOGGER.warn("Could not list /dev for webcams: {}", e.getMessage());
            return List.of();
        }
        // Sorted as numbers, so video10 comes after video9, not after video1.
        Collections.sort(numbers);

        List<WebcamDevice> devices = new ArrayList<>();
        for (int n : numbers) {
            Path sys = Paths.get("/sys/class/video4linux/video" + n);
            String nodeIndex = readSysfs(sys.resolve("index"));
            // A missing or unreadable index file keeps the node rather than dropping it.
            if (nodeIndex != null && !"0".equals(nodeIndex)) continue;
            String name = readSysfs(sys.resolve("name"));
            if (name == null || name.isEmpty()) name = "Video device " + n;
            // The device index is the node number itself, so indices can have gaps (video0,
            // video2), and start() maps it back to "/dev/videoN".
            devices.add(new WebcamDevice(n, name, "/dev/video" + n));
        }
        return devices;
    }

    private static String readSysfs(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8).trim();
        } catch (IOException | RuntimeException e) {
            // Any failure reads as absent, so callers fall back to defaults.
            return null;
        }
    }

    /**
     * Asks FFmpeg's avfoundation input for its device list, which it only writes to the log:
     * the FFmpeg log is routed to a collector for the duration of one listing, then handed back
     * to JavaCV's logger. Screen-capture entries ("Capture screen N") are not webcams and are
     * skipped.
     */
    private static List<WebcamDevice> enumerateAvFoundation() {
        List<String> lines = captureAvFoundationListing();
        List<WebcamDevice> devices = new ArrayList<>();
        boolean inVideoSection = false;
        for (String line : lines) {
            // Section headers switch parsing on and off, so audio device lines are never taken as
            // cameras.
            if (line.contains("video devices:")) {
                inVideoSection = true;
                continue;
            }
            if (line.contains("audio devices:")) {
                inVideoSection = false;
                continue;
            }
            if (!inVideoSection) continue;
            Matcher m = AVF_DEVICE.matcher(line.trim());
            if (!m.find()) continue;
            String name = m.group(2).trim();
            if (name.startsWith("Capture screen")) continue;
            // The avfoundation index is kept as listed, so skipped screen entries leave gaps;
            // start() turns it back into "N:none".
            devices.add(new WebcamDevice(Integer.parseInt(m.group(1)), name, "avfoundation"));
        }
        return devices;
    }

    private static List<String> captureAvFoundationListing() {
        synchronized (LOG_LOCK) {
            if (avfCollector == null) avfCollector = new LineCollector();
            // Cleared under LOG_LOCK so each listing sees only its own lines.
            avfCollector.lines.clear();

            // Saved so the INFO level set below does not outlive the listing.
            int previousLevel = avutil.av_log_get_level();
            FFmpegFrameGrabber probe = new FFmpegFrameGrabber("");
            try {
                avutil.setLogCallback(avfCollector);
                // The listing is written at INFO, which the usual ERROR level would filter out.
                avutil.av_log_set_level(avutil.AV_LOG_INFO);
                probe.setFormat("avfoundation");
                probe.setOption("list_devices", "true");
                try {
                    probe.start();
                } catch (Exception expected) {
                    // With list_devices set, avfoundation prints the list and then refuses to
                    // open, so this failure is the normal outcome.
                }
            } finally {
                avutil.av_log_set_level(previousLevel);
                // Always installs JavaCV's callback rather than whatever was set before the
                // listing.
                FFmpegLogCallback.set();
                try {
                    probe.release();
                } catch (Exception ignored) {
                }
            }
            // The copy iterates the synchronized list, which must be done while holding its lock.
            synchronized (avfCollector.lines) {
                return new ArrayList<>(avfCollector.lines);
            }
        }
    }

    /** Collects formatted FFmpeg log lines. */
    private static final class LineCollector extends LogCallback {
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void call(int level, BytePointer msg) {
            if (msg != null) lines.add(msg.getString());
        }
    }
}
