package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Captures webcam frames on Windows via the Video for Windows (VfW) API.
 *
 * <p>Uses {@code avicap32.dll} to open an off-screen capture window, grabs a
 * frame at the configured interval, copies it to the clipboard as a DIB and
 * extracts the BGR pixel data from it.
 */
public class WindowsWebcamCapture implements WebcamCapture {

    // ── VfW constants ─────────────────────────────────────────────────
    private static final int WM_CAP_START              = WinUser.WM_USER;
    private static final int WM_CAP_DRIVER_CONNECT     = WM_CAP_START + 10;
    private static final int WM_CAP_DRIVER_DISCONNECT  = WM_CAP_START + 11;
    // WM_CAP_EDIT_COPY = WM_CAP_START + 30 — copies current frame to clipboard
    private static final int WM_CAP_EDIT_COPY          = WM_CAP_START + 30;
    private static final int WM_CAP_GET_VIDEOFORMAT    = WM_CAP_START + 44;
    private static final int WM_CAP_GRAB_FRAME         = WM_CAP_START + 60;
    private static final int PM_REMOVE = 0x0001;

    // ── JNA bindings for avicap32.dll ─────────────────────────────────

    /**
     * Minimal JNA bindings for the VfW capture window API in {@code avicap32.dll}.
     */
    public interface Avicap32 extends StdCallLibrary {
        Avicap32 INSTANCE = Native.load("avicap32", Avicap32.class);

        WinDef.HWND capCreateCaptureWindowA(
                String lpszWindowName,
                int dwStyle,
                int x, int y,
                int nWidth, int nHeight,
                WinDef.HWND hwndParent,
                int nID);

        boolean capGetDriverDescriptionA(
                int wDriverIndex,
                byte[] lpszName,
                int cchName,
                byte[] lpszVer,
                int cchVer);
    }

    /**
     * JNA bindings for {@code user32.dll} clipboard operations.
     */
    public interface ClipboardUser32 extends StdCallLibrary {
        ClipboardUser32 INSTANCE = Native.load("user32", ClipboardUser32.class);
        boolean OpenClipboard(WinDef.HWND hWndNewOwner);
        boolean CloseClipboard();
        Pointer GetClipboardData(int uFormat);
    }

    /**
     * JNA bindings for {@code kernel32.dll} global memory operations.
     */
    public interface ClipboardKernel32 extends StdCallLibrary {
        ClipboardKernel32 INSTANCE = Native.load("kernel32", ClipboardKernel32.class);
        Pointer GlobalLock(Pointer hMem);
        boolean GlobalUnlock(Pointer hMem);
    }

    // ── State ─────────────────────────────────────────────────────────
    private volatile byte[] latestBgrPixels;
    private volatile int frameWidth = 640;
    private volatile int frameHeight = 480;
    private volatile boolean running;
    private volatile long frameCounter;
    private Thread captureThread;

    @Override
    public WebcamDevice[] enumerateDevices() {
        List<WebcamDevice> devices = new ArrayList<>();
        byte[] name = new byte[256];
        byte[] ver = new byte[256];

        // Only driver indexes 0 to 9 are probed, and a gap in that range does not stop the scan.
        // The index stored is the driver index that WM_CAP_DRIVER_CONNECT later expects.
        for (int i = 0; i < 10; i++) {
            // The buffers are reused across indexes, so they are zeroed first, or a shorter name
            // could pick up bytes from the previous driver.
            Arrays.fill(name, (byte) 0);
            Arrays.fill(ver, (byte) 0);
            if (Avicap32.INSTANCE.capGetDriverDescriptionA(i, name, name.length, ver, ver.length)) {
                String nameStr = Native.toString(name).trim();
                String verStr = Native.toString(ver).trim();
                if (!nameStr.isEmpty()) {
                    devices.add(new WebcamDevice(i, nameStr, verStr));
                }
            }
        }
        return devices.toArray(new WebcamDevice[0]);
    }

    @Override
    public void start(int deviceIndex, int captureIntervalMs) {
        // Restarting first stops the previous thread and clears its frame, so only one capture
        // loop ever owns the capture window and the shared fields.
        if (running) stop();
        running = true;
        frameCounter = 0;

        // The loop runs on its own daemon thread because it blocks in sleep and pumps messages for
        // a window it creates itself, and the window's messages arrive only on the thread that
        // created it.
        captureThread = new Thread(() -> captureLoop(deviceIndex, captureIntervalMs),
                "DorlaLix-Webcam");
        captureThread.setDaemon(true);
        captureThread.start();
    }

    @Override
    public void stop() {
        // Clearing the flag asks the loop to exit at its next iteration, and the interrupt wakes it
        // from its sleep between frames; the join waits at most 3 seconds. If a frame grab is
        // slower, this method returns while the old thread may still hold the device.
        running = false;
        if (captureThread != null) {
            captureThread.interrupt();
            try {
                captureThread.join(3000);
            } catch (InterruptedException ignored) {
            }
            captureThread = null;
        }
        // This clears the frame even if the join timed out, so callers see null right after stop.
        // A still-running loop can then store one more frame.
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

    private void captureLoop(int deviceIndex, int captureIntervalMs) {
        // Create an off-screen capture window
        WinDef.HWND captureHwnd = null;
        try {
            // The window is created far off-screen at -4000,-4000, so it exists to receive capture
            // messages but is not visible to the user.
            captureHwnd = Avicap32.INSTANCE.capCreateCaptureWindowA(
                    "DorlaLix Webcam",
                    WinUser.WS_POPUP,
                    -4000, -4000, 640, 480,
                    null, 0);

            if (captureHwnd == null) {
                DorlaLixClient.LOGGER.error("capCreateCaptureWindowA returned null");
                running = false;
                return;
            }

            // Connect to the selected device
            WinDef.LRESULT result = User32.INSTANCE.SendMessage(
                    captureHwnd, WM_CAP_DRIVER_CONNECT,
                    new WinDef.WPARAM(deviceIndex), new WinDef.LPARAM(0));
            if (result.intValue() == 0) {
                DorlaLixClient.LOGGER.error("Failed to connect to webcam device {}", deviceIndex);
                User32.INSTANCE.DestroyWindow(captureHwnd);
                running = false;
                return;
            }

            // Query the video format to get resolution
            queryVideoFormat(captureHwnd);

            // An interval of 0 (capture as fast as possible) is logged as at most 1000 fps.
            DorlaLixClient.LOGGER.info("Webcam capture started (device {}, {}x{}, ~{}fps, clipboard mode)",
                    deviceIndex, frameWidth, frameHeight, 1000 / Math.max(1, captureIntervalMs));

            WinUser.MSG msg = new WinUser.MSG();
            // Each pass grabs a frame, copies it to the clipboard and reads it back. These three
            // steps must stay in this order, or the read returns the previous frame or some other
            // clipboard content.
            while (running) {
                // Pump Windows messages to keep the capture window alive
                while (User32.INSTANCE.PeekMessage(msg, captureHwnd, 0, 0, PM_REMOVE)) {
                    User32.INSTANCE.TranslateMessage(msg);
                    User32.INSTANCE.DispatchMessage(msg);
                }

                // Grab a frame (decodes current frame into the capture buffer)
                User32.INSTANCE.SendMessage(captureHwnd, WM_CAP_GRAB_FRAME,
                        new WinDef.WPARAM(0), new WinDef.LPARAM(0));

                // Copy the current buffer to the clipboard as DIB
                User32.INSTANCE.SendMessage(captureHwnd, WM_CAP_EDIT_COPY,
                        new WinDef.WPARAM(0), new WinDef.LPARAM(0));

                // Read the clipboard data
                byte[] pixels = readClipboardDIB();
                // A null result keeps the previous frame and leaves the counter unchanged, so
                // consumers can use the counter to tell when a new frame has arrived.
                if (pixels != null) {
                    latestBgrPixels = pixels;
                    frameCounter++;
                }

                Thread.sleep(captureIntervalMs);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Webcam capture loop failed", e);
        } finally {
            if (captureHwnd != null) {
                User32.INSTANCE.SendMessage(captureHwnd, WM_CAP_DRIVER_DISCONNECT,
                        new WinDef.WPARAM(0), new WinDef.LPARAM(0));
                User32.INSTANCE.DestroyWindow(captureHwnd);
            }
            running = false;
            DorlaLixClient.LOGGER.info("Webcam capture stopped");
        }
    }

    /**
     * Reads the current clipboard DIB data and converts it to a top-down BGR byte array.
     * Returns null when the clipboard holds no usable 24- or 32-bit DIB.
     */
    private byte[] readClipboardDIB() {
        // The clipboard is shared with the whole system. If another process holds it open, this
        // frame is skipped and not retried.
        if (!ClipboardUser32.INSTANCE.OpenClipboard(null)) return null;
        try {
            Pointer hGlobal = ClipboardUser32.INSTANCE.GetClipboardData(WinUser.CF_DIB);
            if (hGlobal == null) return null;

            // The handle stays locked only inside the inner try. It is unlocked before
            // CloseClipboard runs in the outer finally, so the order is unlock first, then close.
            Pointer hData = ClipboardKernel32.INSTANCE.GlobalLock(hGlobal);
            if (hData == null) return null;

            try {
                // Read BITMAPINFOHEADER
                int biSize = hData.getInt(0);
                int biWidth = hData.getInt(4);
                int biHeight = hData.getInt(8); // negative = top-down
                int biBitCount = hData.getShort(14) & 0xFFFF;

                // Handle top-down: negative height means origin is top-left
                boolean topDown = biHeight < 0;
                int absHeight = Math.abs(biHeight);

                // Update frame dimensions if they changed
                if (biWidth > 0 && absHeight > 0) {
                    frameWidth = biWidth;
                    frameHeight = absHeight;
                }

                // Calculate row stride (DIB rows are padded to 4-byte boundary)
                int bytesPerPixel = biBitCount / 8;
                // Formats of 16 bits or fewer are rejected. Any bit count from 24 to 31 gives 3
                // bytes per pixel, and 32 or more gives 4.
                if (bytesPerPixel < 3) return null; // Unsupported format

                // Each row is rounded up to a multiple of 4 bytes. For example, width 641 at 3
                // bytes per pixel is 1923 bytes, padded to 1924.
                int rowStride = ((biWidth * bytesPerPixel + 3) & ~3);
                // Pixels are read directly after the header, so any color masks or color table
                // between the header and the pixels would shift every row.
                int pixelDataOffset = biSize; // Pixel data starts right after header

                // Copy pixel data, converting to top-down BGR
                byte[] pixels = new byte[biWidth * absHeight * 3];
                for (int y = 0; y < absHeight; y++) {
                    // Source row: either top-down or bottom-up
                    int srcRow = topDown ? y : (absHeight - 1 - y);

                    long srcOffset = pixelDataOffset + (long) srcRow * rowStride;
                    int dstOffset = y * biWidth * 3;

                    // Pixels of 5 bytes or more pass the earlier check but match neither branch,
                    // so they produce an all-zero frame.
                    if (bytesPerPixel == 3) {
                        // Already BGR — direct copy
                        hData.read(srcOffset, pixels, dstOffset, biWidth * 3);
                    } else if (bytesPerPixel == 4) {
                        // BGRA — strip alpha
                        for (int x = 0; x < biWidth; x++) {
                            pixels[dstOffset + x * 3] = hData.getByte(srcOffset + x * 4);     // B
                            pixels[dstOffset + x * 3 + 1] = hData.getByte(srcOffset + x * 4 + 1); // G
                            pixels[dstOffset + x * 3 + 2] = hData.getByte(srcOffset + x * 4 + 2); // R
                        }
                    }
                }
                return pixels;
            } finally {
                ClipboardKernel32.INSTANCE.GlobalUnlock(hGlobal);
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Clipboard DIB read failed: {}", e.getMessage());
            return null;
        } finally {
            ClipboardUser32.INSTANCE.CloseClipboard();
        }
    }

    private void queryVideoFormat(WinDef.HWND hwnd) {
        // Get the required buffer size
        WinDef.LRESULT size = User32.INSTANCE.SendMessage(hwnd, WM_CAP_GET_VIDEOFORMAT,
                new WinDef.WPARAM(0), new WinDef.LPARAM(0));
        int formatSize = size.intValue();
        // A size of 0 or less keeps the constructor defaults of 640x480.
        if (formatSize <= 0) {
            DorlaLixClient.LOGGER.warn("Could not query webcam video format, using defaults");
            return;
        }

        // Get the actual format data
        Memory formatBuf = new Memory(formatSize);
        User32.INSTANCE.SendMessage(hwnd, WM_CAP_GET_VIDEOFORMAT,
                new WinDef.WPARAM(formatSize), new WinDef.LPARAM(Pointer.nativeValue(formatBuf)));

        // BITMAPINFO is: BITMAPINFOHEADER (40 bytes) followed by color table
        // BITMAPINFOHEADER fields: biSize at 0, biWidth at 4, biHeight at 8, biPlanes at 12, biBitCount at 14
        int biWidth = formatBuf.getInt(4);
        int biHeight = formatBuf.getInt(8);
        int biBitCount = formatBuf.getShort(14) & 0xFFFF;

        // Both values are clamped to at least 1, so later size-based calculations never see zero.
        // A negative top-down height is turned positive with abs.
        frameWidth = Math.max(biWidth, 1);
        frameHeight = Math.max(Math.abs(biHeight), 1);

        DorlaLixClient.LOGGER.info("Webcam format: {}x{}, {} bits", frameWidth, frameHeight, biBitCount);
    }
}
