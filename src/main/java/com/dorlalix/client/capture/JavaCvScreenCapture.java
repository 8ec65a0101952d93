package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

import java.nio.ByteBuffer;
import java.util.Locale;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * JavaCV FFmpeg-based screen capture for Linux (x11grab) and macOS (avfoundation).
 * <p>
 * <b>macOS note:</b> the AVFoundation grabber requests BGR0 output
 * (4 bytes per pixel), which {@link #frameToBgr} converts to packed BGR24;
 * a frame that is already BGR24 is accepted as well.
 * </p>
 * <p>
 * Must only be instantiated after {@link JavaCvNativeLoader#ensureLoaded}
 * has succeeded.
 * </p>
 */
public class JavaCvScreenCapture implements ScreenCapture {

    private static final int MAX_OUT_W = 1920;
    private static final int MAX_OUT_H = 1080;

    private FFmpegFrameGrabber grabber;
    private int lastX = -1, lastY = -1, lastW = -1, lastH = -1;
    private final boolean isMac;
    private final boolean isWayland;
    private int fullScreenWidth;
    private int fullScreenHeight;
    private boolean formatLogged;

    /**
     * Wayland detection mirrors CaptureFactory: a Wayland session without DISPLAY.
     */
    public JavaCvScreenCapture() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        this.isMac = os.contains("mac");
        String sessionType = System.getenv("XDG_SESSION_TYPE");
        String display = System.getenv("DISPLAY");
        this.isWayland = !isMac && "wayland".equalsIgnoreCase(sessionType) && (display == null || display.isEmpty());
    }

    /**
     * The non-Wayland case always returns one fixed 1920x1080 entry; the real size is known only
     * after the macOS grabber starts.
     */
    @Override
    public MonitorInfo[] enumerateMonitors() {
        if (isWayland) {
            DorlaLixClient.LOGGER.warn("Screen capture unavailable on Wayland (X11 required)");
            return new MonitorInfo[0];
        }
        return new MonitorInfo[]{
                new MonitorInfo(0, "Primary Display", 0, 0, 1920, 1080)
        };
    }

    /**
     * Null until a macOS grabber has started and reported a positive size; the Linux path never
     * sets it.
     */
    @Override
    public MonitorInfo getDiscoveredMonitor() {
        if (fullScreenWidth > 0 && fullScreenHeight > 0) {
            return new MonitorInfo(0, "Primary Display", 0, 0, fullScreenWidth, fullScreenHeight);
        }
        return null;
    }

    /**
     * Create a new AVFoundation screen-capture grabber for the first screen,
     * requesting BGR0 pixels at 30 fps. The output size is set by the caller.
     */
    private FFmpegFrameGrabber newMacGrabber() {
        // AVFoundation input string selecting screen device 0 and no audio device.
        FFmpegFrameGrabber g = new FFmpegFrameGrabber("Capture screen 0:none");
        g.setFormat("avfoundation");
        g.setPixelFormat(avutil.AV_PIX_FMT_BGR0);
        g.setFrameRate(30);
        return g;
    }

    /**
     * Returns null on any failure. Exceptions also drop the grabber, so the next call rebuilds it.
     */
    @Override
    public byte[] captureRegion(int x, int y, int width, int height) {
        try {
            ensureGrabber(x, y, width, height);
            if (grabber == null) return null;

            Frame frame = grabber.grab();
            if (frame == null || frame.image == null || frame.image.length == 0) return null;

            return frameToBgr(frame, x, y, width, height);
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Screen capture failed", e);
            releaseGrabber();
            return null;
        }
    }

    @Override
    public void close() {
        releaseGrabber();
        lastX = lastY = lastW = lastH = -1;
    }

    /**
     * macOS keeps a single full-screen grabber for any region and crops later; Linux rebuilds
     * whenever the region changes because x11grab captures a fixed offset and size.
     */
    private void ensureGrabber(int x, int y, int w, int h) throws Exception {
        if (isMac) {
            if (grabber != null) return;
            grabber = newMacGrabber();
            // Output is scaled to 1920x1080 by the grabber; fullScreenWidth/Height then hold that
            // output size, not the native display size.
            grabber.setImageWidth(MAX_OUT_W);
            grabber.setImageHeight(MAX_OUT_H);
            grabber.start();

            fullScreenWidth = grabber.getImageWidth();
            fullScreenHeight = grabber.getImageHeight();
            lastX = x; lastY = y; lastW = w; lastH = h;
            DorlaLixClient.LOGGER.info("AVFoundation grabber started (native→{}x{}, BGR0, libswscale)",
                    fullScreenWidth, fullScreenHeight);
            return;
        }
        if (grabber != null && lastX == x && lastY == y && lastW == w && lastH == h) return;
        releaseGrabber();

        // x11grab input of the form ":display+x,y", e.g. ":0.0+100,200".
        grabber = new FFmpegFrameGrabber(":" + getDisplay() + "+" + x + "," + y);
        grabber.setFormat("x11grab");
        grabber.setOption("video_size", w + "x" + h);
        grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
        grabber.setFrameRate(30);
        grabber.start();

        lastX = x; lastY = y; lastW = w; lastH = h;
        DorlaLixClient.LOGGER.info("Screen grabber started ({}x{} at {},{}, {})",
                w, h, x, y, isMac ? "avfoundation" : "x11grab");
    }

    /**
     * Convert an AVFoundation / FFmpeg frame to a tightly-packed BGR24 byte array.
     *
     * <p>On macOS a BGR0 frame ({@code width × height × 4} bytes) is converted to
     * {@code width × height × 3} BGR24, then cropped to the requested region
     * (scaled to frame pixels) unless the region is the whole frame. On Linux
     * the frame already covers the requested region and is copied row by row.</p>
     */
    private byte[] frameToBgr(Frame frame, int regionX, int regionY, int regionW, int regionH) {
        ByteBuffer srcBuffer = (ByteBuffer) frame.image[0];
        int frameW = frame.imageWidth;
        int frameH = frame.imageHeight;
        int frameStride = frame.imageStride;

        if (isMac) {
            srcBuffer.rewind();
            // Infers the pixel layout from the buffer size rather than trusting the requested
            // format.
            int bufferSize = srcBuffer.remaining();
            int expectedBgr0 = frameW * frameH * 4;
            int expectedBgr = frameW * frameH * 3;
            // Size slack of one BGR0 row. At 1920x1080, BGR0 is 8,294,400 bytes and BGR24
            // 6,220,800, far more than 7,680 apart, so the two tests cannot both match.
            int tolerance = frameW * 4;

            if (!formatLogged) {
                DorlaLixClient.LOGGER.info("Screen capture format: bufSize={}, expected BGR0={}, BGR24={}, stride={}",
                        bufferSize, expectedBgr0, expectedBgr, frameStride);
                formatLogged = true;
            }

            // Step 1: convert BGR0 (4 bytes/pixel) → BGR24 (3 bytes/pixel, tightly packed)
            byte[] bgrData;

            if (Math.abs(bufferSize - expectedBgr0) < tolerance) {
                bgrData = new byte[frameW * frameH * 3];
                // Uses the frame stride when given, so row padding is skipped; the fourth byte of
                // each pixel is dropped.
                int srcStride = frameStride > 0 ? frameStride : frameW * 4;
                for (int row = 0; row < frameH; row++) {
                    int srcRowOffset = row * srcStride;
                    int dstRowOffset = row * frameW * 3;
                    for (int col = 0; col < frameW; col++) {
                        int srcIdx = srcRowOffset + col * 4;
                        int dstIdx = dstRowOffset + col * 3;
                        bgrData[dstIdx]     = srcBuffer.get(srcIdx);     // B
                        bgrData[dstIdx + 1] = srcBuffer.get(srcIdx + 1); // G
                        bgrData[dstIdx + 2] = srcBuffer.get(srcIdx + 2); // R
                    }
                }
            } else if (Math.abs(bufferSize - expectedBgr) < tolerance) {
                // Fallback: already BGR24 — just handle stride
                bgrData = new byte[frameW * frameH * 3];
                int bgrStride = frameW * 3;
                if (frameStride == bgrStride) {
                    srcBuffer.get(bgrData, 0, Math.min(bgrData.length, srcBuffer.remaining()));
                } else {
                    for (int row = 0; row < frameH; row++) {
                        srcBuffer.position(row * frameStride);
                        srcBuffer.get(bgrData, row * bgrStride, Math.min(bgrStride, srcBuffer.remaining()));
                    }
                }
            } else {
                DorlaLixClient.LOGGER.warn("Screen capture: unexpected format (bufSize={}, frameW={}, frameH={}, stride={})",
                        bufferSize, frameW, frameH, frameStride);
                return null;
            }

            // Step 2: crop to requested region unless it is the whole frame
            if (regionX == 0 && regionY == 0 && regionW == frameW && regionH == frameH) {
                return bgrData;
            }

            // Compute source rectangle in frame pixel space
            double scaleX = (double) frameW / fullScreenWidth;
            double scaleY = (double) frameH / fullScreenHeight;
            int srcX = (int)(regionX * scaleX);
            int srcY = (int)(regionY * scaleY);
            // Clamped so rows never run past the right or bottom edge; e.g. x=1800, w=400 in a
            // 1920-wide frame gives 120 columns.
            int srcW = Math.min((int)(regionW * scaleX), frameW - srcX);
            int srcH = Math.min((int)(regionH * scaleY), frameH - srcY);
            byte[] cropped = new byte[srcW * srcH * 3];
            for (int row = 0; row < srcH; row++) {
                int srcOffset = ((srcY + row) * frameW * 3) + (srcX * 3);
                int dstOffset = row * srcW * 3;
                System.arraycopy(bgrData, srcOffset, cropped, dstOffset, srcW * 3);
            }
            return cropped;
        }

        // Linux x11grab: the frame already covers the requested region
        byte[] pixels = new byte[regionW * regionH * 3];
        if (frameStride == regionW * 3) {
            srcBuffer.position(0);
            srcBuffer.get(pixels, 0, Math.min(pixels.length, srcBuffer.remaining()));
        } else {
            // Copies at most frameH rows; rows beyond that stay zero, as do short rows when the
            // buffer runs out.
            for (int row = 0; row < regionH && row < frameH; row++) {
                srcBuffer.position(row * frameStride);
                srcBuffer.get(pixels, row * regionW * 3, Math.min(regionW * 3, srcBuffer.remaining()));
            }
        }
        return pixels;
    }

    private String getDisplay() {
        String display = System.getenv("DISPLAY");
        // Strips the leading colon from DISPLAY, e.g. ":1" gives "1"; falls back to "0.0" when
        // unset or of another form.
        if (display != null && display.startsWith(":")) return display.substring(1);
        return "0.0";
    }

    private void releaseGrabber() {
        if (grabber != null) {
            try {
                // Stop errors are only logged at debug, and the reference is cleared either way so
                // a new grabber can be made.
                grabber.stop();
                grabber.release();
            } catch (Exception e) {
                DorlaLixClient.LOGGER.debug("Error releasing screen grabber: {}", e.getMessage());
            }
            grabber = null;
        }
    }
}
