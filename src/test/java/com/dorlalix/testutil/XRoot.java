package com.dorlalix.testutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A minimal X11 client on the display's local socket, as xsetroot draws: paints the root
 * window's background. While it stays connected Xvfb keeps what was drawn (it resets the root
 * when its last client leaves).
 */
public final class XRoot implements AutoCloseable {
    private final SocketChannel ch;
    private final int root;
    public final int width, height;

    public XRoot(String display) throws Exception {
        Matcher m = Pattern.compile("^:(\\d+)").matcher(display);
        assertTrue(m.find(), "DISPLAY=" + display);
        ch = SocketChannel.open(UnixDomainSocketAddress.of("/tmp/.X11-unix/X" + m.group(1)));
        // Non-blocking, so read() can enforce its deadline instead of blocking with no limit.
        ch.configureBlocking(false);
        // X11 connection setup: 'l' selects little-endian, matching le(), protocol 11.0, no
        // authorisation data.
        send(le(12).put((byte) 'l').put((byte) 0).putShort((short) 11).putShort((short) 0).putInt(0).putShort((short) 0));
        ByteBuffer head = read(8);
        // A first byte of 1 means the server accepted the connection.
        assertEquals(1, head.get(0), "X connection refused");
        // Bytes 6-7 give the length of the rest of the setup reply in 4-byte units.
        ByteBuffer setup = read(4 * (head.getShort(6) & 0xFFFF));
        // The first screen follows a 32-byte fixed part, the vendor string padded to a multiple of
        // 4, and 8 bytes per pixmap format.
        int screen = 32 + ((setup.getShort(16) + 3) & ~3) + 8 * (setup.get(21) & 0xFF);
        root = setup.getInt(screen);
        // Masked to read the 16-bit sizes as unsigned.
        width = setup.getShort(screen + 20) & 0xFFFF;
        height = setup.getShort(screen + 22) & 0xFFFF;
    }

    /** ChangeWindowAttributes(root, background-pixel), ClearArea(root), then a round trip. */
    public void paint(int rgb) throws Exception {
        send(le(36).put((byte) 2).put((byte) 0).putShort((short) 4).putInt(root).putInt(2).putInt(rgb)
            .put((byte) 61).put((byte) 0).putShort((short) 4).putInt(root).putInt(0).putInt(0)
            .put((byte) 43).put((byte) 0).putShort((short) 1));
        // GetInputFocus has a reply; since requests run in order, an error from the two requests
        // before it arrives first, with byte 0 set to 0.
        assertEquals(1, read(32).get(0), "X error");
    }

    private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    private void send(ByteBuffer b) throws Exception { b.flip(); while (b.hasRemaining()) ch.write(b); }

    private ByteBuffer read(int n) throws Exception {
        ByteBuffer b = le(n);
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (b.hasRemaining()) {
            // read returns -1 once the server has closed the connection; the deadline is 10
            // seconds.
            assertTrue(ch.read(b) >= 0 && System.nanoTime() < deadline, "no answer from the X server");
            if (b.hasRemaining()) Thread.sleep(5);
        }
        return b;
    }

    @Override public void close() throws Exception { ch.close(); }
}
