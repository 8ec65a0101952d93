package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;

import java.util.ArrayDeque;

/**
 * {@link AudioCapture} implementation wrapping the {@code dorlalix_audio}
 * dylib. When the dylib is unavailable or fails to start, the class degrades
 * gracefully: {@link #isRunning} returns false and {@link #drainPcmBuffer}
 * returns null.
 *
 * <h3>Threading model</h3>
 * <ul>
 *   <li><b>Pump thread</b> (<code>DorlaLix-SCAudioPump</code>): runs only
 *       when {@link #start()} succeeds. Drains up to 64 KiB at a time from the
 *       native side into a Java-side ring buffer, sleeping ~20ms when nothing
 *       is available. Daemon — never blocks shutdown.</li>
 *   <li><b>Consumer thread</b>: polls {@link #drainPcmBuffer()}. The ring
 *       buffer is synchronized so both threads can coordinate safely.</li>
 * </ul>
 */
public class SCAudioCapture implements AudioCapture {

    /** Maximum buffered chunks; the oldest chunk is dropped when full. */
    private static final int MAX_BUFFER_CHUNKS = 50;
    private static final int DRAIN_BUFFER_BYTES = 64 * 1024;
    private static final int POLL_INTERVAL_MS = 20;

    private volatile boolean running = false;
    private Thread pumpThread;

    private final ArrayDeque<byte[]> pcmRingBuffer = new ArrayDeque<>();
    private volatile int sampleRate = 48000;
    private volatile int channels = 2;

    private Memory drainBuffer; // reused buffer for native drain calls

    @Override
    public void start() {
        // Restarting clears the buffered audio and stops the native capture before starting again.
        if (running) stop();

        if (!SCAudioLib.available()) {
            DorlaLixClient.LOGGER.warn("[SCAudio] cannot start — dylib unavailable: {}",
                    SCAudioLib.loadError());
            return;
        }

        int rc = SCAudioLib.get().dorlalix_audio_start();
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn(
                    "[SCAudio] start returned {} — likely Screen Recording permission denied", rc);
            return;
        }

        sampleRate = SCAudioLib.get().dorlalix_audio_get_sample_rate();
        channels = SCAudioLib.get().dorlalix_audio_get_channels();
        // Non-positive values from the dylib fall back to 48 kHz stereo, so consumers never see a
        // zero rate or channel count.
        if (sampleRate <= 0) sampleRate = 48000;
        if (channels <= 0) channels = 2;

        drainBuffer = new Memory(DRAIN_BUFFER_BYTES);

        // running must be true before the thread starts, or pumpLoop would exit on its first
        // check.
        running = true;
        pumpThread = new Thread(this::pumpLoop, "DorlaLix-SCAudioPump");
        pumpThread.setDaemon(true);
        pumpThread.start();
        DorlaLixClient.LOGGER.info("[SCAudio] system audio capture started ({}Hz, {}ch)",
                sampleRate, channels);
    }

    @Override
    public void stop() {
        running = false;
        if (pumpThread != null) {
            try {
                // Waits at most 3 s; the native stop and buffer release then go ahead even if the
                // pump is still inside a drain call.
                pumpThread.join(3000);
            } catch (InterruptedException ignored) {}
            pumpThread = null;
        }
        if (SCAudioLib.available()) {
            try {
                SCAudioLib.get().dorlalix_audio_stop();
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[SCAudio] stop threw: {}", t.getMessage());
            }
        }
        synchronized (pcmRingBuffer) {
            pcmRingBuffer.clear();
        }
        // Released only after join, so a pump that stopped in time never reads a null buffer.
        drainBuffer = null;
        DorlaLixClient.LOGGER.info("[SCAudio] system audio capture stopped");
    }

    @Override
    public byte[] drainPcmBuffer() {
        synchronized (pcmRingBuffer) {
            // Null, not an empty array, tells the consumer there is nothing new.
            if (pcmRingBuffer.isEmpty()) return null;
            int totalSize = 0;
            // Every chunk is at most 64 KiB and 50 are kept, so the total stays near 3.2 MB and
            // cannot overflow an int.
            for (byte[] chunk : pcmRingBuffer) totalSize += chunk.length;
            byte[] result = new byte[totalSize];
            int offset = 0;
            for (byte[] chunk : pcmRingBuffer) {
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
            pcmRingBuffer.clear();
            return result;
        }
    }

    @Override
    public int getSampleRate() { return sampleRate; }

    @Override
    public int getChannels() { return channels; }

    @Override
    public boolean isRunning() { return running; }

    @Override
    public boolean supportsDesktopLoopback() { return true; }

    /** Background loop that pulls audio from the dylib's internal buffer. */
    private void pumpLoop() {
        while (running) {
            int n = SCAudioLib.get().dorlalix_audio_drain(drainBuffer, DRAIN_BUFFER_BYTES);
            if (n > 0) {
                byte[] chunk = drainBuffer.getByteArray(0, n);
                synchronized (pcmRingBuffer) {
                    // Drops the oldest chunk, so a slow consumer loses old audio instead of
                    // growing memory; at 50 chunks, chunk 51 evicts the first.
                    if (pcmRingBuffer.size() >= MAX_BUFFER_CHUNKS) {
                        pcmRingBuffer.pollFirst();
                    }
                    pcmRingBuffer.addLast(chunk);
                }
            } else {
                // Sleeps only when nothing arrived, so a backlog drains back to back.
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before leaving the loop, so later code can still
                    // see it.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }
}
