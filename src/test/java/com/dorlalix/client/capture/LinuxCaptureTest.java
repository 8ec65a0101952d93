package com.dorlalix.client.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import com.dorlalix.testutil.XRoot;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Capture on the stand-in devices (Xvfb on $DISPLAY, ALSA's null device), after the natives are set up as C5 does. */
class LinuxCaptureTest {

    @BeforeAll
    static void loadNatives() {
        // Extraction must reach DONE and the JavaCV natives must load before any test runs; the
        // failure messages carry the recorded reason.
        NativeDownloader.extractFromJar(NativeDownloader.currentExpectedBundleVersion(NativeDownloader.currentPlatform()));
        assertEquals(NativeDownloadState.Stage.DONE, NativeDownloadState.getStage(), NativeDownloadState.getErrorMessage());
        assertTrue(JavaCvNativeLoader.isLoaded(), JavaCvNativeLoader.getFailureReason());
    }

    /** B, G, R of pixel (px, py) in a packed BGR24 frame of the given width. */
    static int[] bgr(byte[] frame, int width, int px, int py) {
        // Three bytes per pixel, with rows packed: in a 4-wide frame, pixel (1, 2) starts at (2 ×
        // 4 + 1) × 3 = 27.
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

            // Two colours are painted, so a frame stuck on the first paint fails on the second.
            for (int rgb : new int[] {0xff0000, 0x0040c0}) {
                x.paint(rgb);
                byte[] frame = capture.captureMonitor(monitor);
                assertNotNull(frame, "no frame");
                assertEquals(w * h * 3, frame.length);
                // The expected bytes are B,G,R of the painted colour: 0x0040c0 gives "192,64,0".
                String expected = (rgb & 0xFF) + "," + (rgb >> 8 & 0xFF) + "," + (rgb >> 16);
                // Checking the corners and the centre catches row-order or stride errors that a
                // single pixel would miss.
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
            // Polls for up to 5 s, since drainPcmBuffer returns null until samples have arrived.
            long deadline = System.nanoTime() + 5_000_000_000L;
            while (pcm == null && System.nanoTime() < deadline) {
                Thread.sleep(20);
                pcm = audio.drainPcmBuffer();
            }
            assertNotNull(pcm, "no audio within 5 s");
            // Only whole float32 frames are accepted: four bytes per sample times the channel
            // count.
            assertTrue(pcm.length > 0 && pcm.length % (4 * audio.getChannels()) == 0, "length " + pcm.length);
            ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            while (samples.hasRemaining()) assertEquals(0f, samples.getFloat());
        } finally {
            audio.stop();
        }
        assertFalse(audio.isRunning());
        // Leaves time for any sample still in flight to show up before the buffer is checked.
        Thread.sleep(100);
        assertNull(audio.drainPcmBuffer(), "samples arrived after stop");
        // The capture thread is found by name, so renaming it breaks this check.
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
