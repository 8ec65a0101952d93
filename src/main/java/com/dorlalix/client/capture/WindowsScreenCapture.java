package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Windows screen capture through GDI: monitors come from {@code EnumDisplayMonitors}, and each
 * region is copied from the screen DC with {@code BitBlt} and read back as a top-down 32-bit DIB,
 * which is packed into BGR24.
 */
public class WindowsScreenCapture implements ScreenCapture {

    // ── Win32 constants ───────────────────────────────────────────────
    // Includes layered windows in the copy, as java.awt.Robot does.
    private static final int CAPTUREBLT = 0x40000000;

    /** Reused across frames; grows when a larger region is requested. */
    private Memory pixelBuffer;

    /**
     * The primary monitor comes first, so the default selection (index 0) is the primary; the
     * rest follow left to right, then top to bottom.
     */
    @Override
    public MonitorInfo[] enumerateMonitors() {
        record Found(int x, int y, int width, int height, boolean primary) {}
        List<Found> found = new ArrayList<>();
        // A monitor for which GetMonitorInfo fails is left out, so the array can be shorter than
        // the monitor count.
        User32.INSTANCE.EnumDisplayMonitors(null, null, (hMonitor, hdc, rect, data) -> {
            WinUser.MONITORINFOEX info = new WinUser.MONITORINFOEX();
            if (User32.INSTANCE.GetMonitorInfo(hMonitor, info).booleanValue()) {
                WinDef.RECT r = info.rcMonitor;
                // The right and bottom edges of rcMonitor are exclusive, so a monitor spanning
                // left -1920 to right 0 is 1920 wide.
                found.add(new Found(r.left, r.top, r.right - r.left, r.bottom - r.top,
                        (info.dwFlags & WinUser.MONITORINFOF_PRIMARY) != 0));
            }
            return 1; // continue enumeration
        }, new WinDef.LPARAM(0));

        // !primary sorts false first, which puts the primary ahead; ties break on x, then on y.
        found.sort(Comparator.comparing((Found f) -> !f.primary())
                .thenComparingInt(Found::x)
                .thenComparingInt(Found::y));

        MonitorInfo[] monitors = new MonitorInfo[found.size()];
        for (int index = 0; index < monitors.length; index++) {
            Found f = found.get(index);
            // Names follow the sorted order, e.g. "Display 1 (Primary)", "Display 2", and index
            // equals the array position.
            String name = "Display " + (index + 1) + (f.primary() ? " (Primary)" : "");
            monitors[index] = new MonitorInfo(index, name, f.x(), f.y(), f.width(), f.height());
        }
        return monitors;
    }

    /**
     * Returns tightly packed BGR24 ({@code width × height × 3} bytes, top row first), or null on
     * any GDI failure.
     */
    @Override
    public synchronized byte[] captureRegion(int x, int y, int width, int height) {
        // A non-positive size returns null before any GDI handle is taken.
        if (width <= 0 || height <= 0) return null;

        WinDef.HDC screenDc = null;
        WinDef.HDC memDc = null;
        WinDef.HBITMAP bitmap = null;
        WinNT.HANDLE previous = null;
        try {
            screenDc = User32.INSTANCE.GetDC(null);
            if (screenDc == null) return null;
            memDc = GDI32.INSTANCE.CreateCompatibleDC(screenDc);
            if (memDc == null) return null;
            bitmap = GDI32.INSTANCE.CreateCompatibleBitmap(screenDc, width, height);
            if (bitmap == null) return null;

            // BitBlt draws into whatever bitmap is selected into memDc; previous holds the object
            // to put back.
            previous = GDI32.INSTANCE.SelectObject(memDc, bitmap);
            // Source coordinates are virtual-desktop coordinates, so monitors left of or above
            // the primary (negative x or y) work as well.
            if (!GDI32.INSTANCE.BitBlt(memDc, 0, 0, width, height, screenDc, x, y,
                    GDI32.SRCCOPY | CAPTUREBLT)) {
                DorlaLixClient.LOGGER.debug("BitBlt failed for region {}x{} at {},{}", width, height, x, y);
                return null;
            }
            // GetDIBits requires the bitmap not to be selected into a DC.
            GDI32.INSTANCE.SelectObject(memDc, previous);
            // Cleared so the finally block does not restore the old object a second time.
            previous = null;

            WinGDI.BITMAPINFO bmi = new WinGDI.BITMAPINFO();
            bmi.bmiHeader.biSize = bmi.bmiHeader.size();
            bmi.bmiHeader.biWidth = width;
            bmi.bmiHeader.biHeight = -height; // negative = top-down rows
            bmi.bmiHeader.biPlanes = 1;
            bmi.bmiHeader.biBitCount = 32;    // 32-bit rows need no padding
            bmi.bmiHeader.biCompression = WinGDI.BI_RGB;

            // Four bytes per pixel: 1920 × 1080 gives 8,294,400 bytes.
            long size = (long) width * height * 4;
            // The buffer only grows, so smaller captures reuse one sized for an earlier larger
            // capture; synchronized guards this shared field.
            if (pixelBuffer == null || pixelBuffer.size() < size) {
                pixelBuffer = new Memory(size);
            }
            int lines = GDI32.INSTANCE.GetDIBits(memDc, bitmap, 0, height, pixelBuffer, bmi,
                    WinGDI.DIB_RGB_COLORS);
            if (lines != height) {
                DorlaLixClient.LOGGER.debug("GetDIBits returned {} of {} lines", lines, height);
                return null;
            }

            // BGRA → BGR: drop every fourth byte.
            byte[] bgra = pixelBuffer.getByteArray(0, (int) size);
            // Three bytes per pixel: 1920 × 1080 gives 6,220,800 bytes.
            byte[] bgr = new byte[width * height * 3];
            for (int src = 0, dst = 0; dst < bgr.length; src += 4, dst += 3) {
                bgr[dst]     = bgra[src];     // B
                bgr[dst + 1] = bgra[src + 1]; // G
                bgr[dst + 2] = bgra[src + 2]; // R
            }
            return bgr;
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Screen capture failed", e);
            return null;
        } finally {
            // Handles are released in reverse order of acquisition, and only those actually
            // obtained. The screen DC goes back through ReleaseDC, not DeleteDC.
            if (previous != null) GDI32.INSTANCE.SelectObject(memDc, previous);
            if (bitmap != null) GDI32.INSTANCE.DeleteObject(bitmap);
            if (memDc != null) GDI32.INSTANCE.DeleteDC(memDc);
            if (screenDc != null) User32.INSTANCE.ReleaseDC(null, screenDc);
        }
    }

    /**
     * Drops the reusable buffer, and a later capture allocates a new one. JNA frees the native
     * memory once the Memory object is collected.
     */
    @Override
    public synchronized void close() {
        pixelBuffer = null;
    }
}
