package com.dorlalix.client.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Capture on the stand-in devices (Xvfb on $DISPLAY, ALSA's null device), after the natives are set up as C5 does. */
class LinuxCaptureTest {

    @BeforeAll
    static void loadNatives() {
        NativeDownloader.extractFromJar(NativeDownloader.currentExpectedBundleVersion(NativeDownloader.currentPlatform()));
        assertEquals(NativeDownloadState.Stage.DONE, NativeDownloadState.getStage(), NativeDownloadState.getErrorMessage());
        assertTrue(JavaCvNativeLoader.isLoaded(), JavaCvNativeLoader.getFailureReason());
    }

    /**
     * A minimal X11 client on the display's local socket, as xsetroot draws: paints the root
     * window's background. While it stays connected Xvfb keeps what was drawn (it resets the root
     * when its last client leaves).
     */
    static final class XRoot implements AutoCloseable {
        final SocketChannel ch;
        final int root, width, height;

        XRoot(String display) throws Exception {
            Matcher m = Pattern.compile("^:(\\d+)").matcher(display);
            assertTrue(m.find(), "DISPLAY=" + display);
            ch = SocketChannel.open(UnixDomainSocketAddress.of("/tmp/.X11-unix/X" + m.group(1)));
            ch.configureBlocking(false);
            send(le(12).put((byte) 'l').put((byte) 0).putShort((short) 11).putShort((short) 0).putInt(0).putShort((short) 0));
            ByteBuffer head = read(8);
            assertEquals(1, head.get(0), "X connection refused");
            ByteBuffer setup = read(4 * (head.getShort(6) & 0xFFFF));
            int screen = 32 + ((setup.getShort(16) + 3) & ~3) + 8 * (setup.get(21) & 0xFF);
            root = setup.getInt(screen);
            width = setup.getShort(screen + 20) & 0xFFFF;
            height = setup.getShort(screen + 22) & 0xFFFF;
        }

        /** ChangeWindowAttributes(root, background-pixel), ClearArea(root), then a round trip. */
        void paint(int rgb) throws Exception {
            send(le(36).put((byte) 2).put((byte) 0).putShort((short) 4).putInt(root).putInt(2).putInt(rgb)
                .put((byte) 61).put((byte) 0).putShort((short) 4).putInt(root).putInt(0).putInt(0)
                .put((byte) 43).put((byte) 0).putShort((short) 1));
            assertEquals(1, read(32).get(0), "X error");
        }

        static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

        void send(ByteBuffer b) throws Exception { b.flip(); while (b.hasRemaining()) ch.write(b); }

        ByteBuffer read(int n) throws Exception {
            ByteBuffer b = le(n);
            long deadline = System.nanoTime() + 10_000_000_000L;
            while (b.hasRemaining()) {
                assertTrue(ch.read(b) >= 0 && System.nanoTime() < deadline, "no answer from the X server");
                if (b.hasRemaining()) Thread.sleep(5);
            }
            return b;
        }

        @Override public void close() throws Exception { ch.close(); }
    }

    /** B, G, R of pixel (px, py) in a packed BGR24 frame of the given width. */
    static int[] bgr(byte[] frame, int width, int px, int py) {
        int i = (py * width + px) * 3;
        return new int[] {frame[i] & 0xFF, frame[i + 1] & 0xFF, frame[i + 2] & 0xFF};
    }

    @Test
    void screenCaptureGrabsWhatTheXDisplayShows() throws Exception {
        assertTrue(CaptureFactory.isScreenCaptureAvailable());
        ScreenCapture capture = CaptureFactory.createScreenCapture();
        assertInstanceOf(JavaCvScreenCapture.class, capture);
        try (XRoot x = new XRoot(System.getenv("DISPLAY"))) {
            int w = x.width, h = x.height;
            MonitorInfo monitor = capture.enumerateMonitors()[0];
            assertEquals(w + "x" + h, monitor.width() + "x" + monitor.height());

            for (int rgb : new int[] {0xff0000, 0x0040c0}) {
                x.paint(rgb);
                byte[] frame = capture.captureMonitor(monitor);
                assertNotNull(frame, "no frame");
                assertEquals(w * h * 3, frame.length);
                String expected = (rgb & 0xFF) + "," + (rgb >> 8 & 0xFF) + "," + (rgb >> 16);
                for (int[] p : new int[][] {{0, 0}, {w / 2, h / 2}, {w - 1, h - 1}}) {
                    assertEquals(expected, Arrays.toString(bgr(frame, w, p[0], p[1])).replaceAll("[\\[\\] ]", ""),
                        Integer.toHexString(rgb) + " at " + p[0] + "," + p[1]);
                }
            }
        } finally {
            capture.close();
        }
    }

    @Test
    void audioCaptureDeliversFloat32SilenceFromTheNullDeviceAndStops() throws Exception {
        AudioCapture audio = CaptureFactory.createAudioCapture();
        assertInstanceOf(JavaSoundAudioCapture.class, audio);
        audio.start();
        try {
            assertTrue(audio.isRunning(), "no capture line opened");
            byte[] pcm = null;
            long deadline = System.nanoTime() + 5_000_000_000L;
            while (pcm == null && System.nanoTime() < deadline) {
                Thread.sleep(20);
                pcm = audio.drainPcmBuffer();
            }
            assertNotNull(pcm, "no audio within 5 s");
            assertTrue(pcm.length > 0 && pcm.length % (4 * audio.getChannels()) == 0, "length " + pcm.length);
            ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            while (samples.hasRemaining()) assertEquals(0f, samples.getFloat());
        } finally {
            audio.stop();
        }
        assertFalse(audio.isRunning());
        Thread.sleep(100);
        assertNull(audio.drainPcmBuffer(), "samples arrived after stop");
        assertFalse(Thread.getAllStackTraces().keySet().stream()
            .anyMatch(t -> t.getName().equals("DorlaLix-AudioCapture") && t.isAlive()), "capture thread still running");
    }

    @Test
    void webcamEnumerationFindsNoCamera() {
        WebcamCapture webcam = CaptureFactory.createWebcamCapture();
        assertInstanceOf(JavaCvWebcamCapture.class, webcam);
        assertEquals(0, webcam.enumerateDevices().length);
    }
}
