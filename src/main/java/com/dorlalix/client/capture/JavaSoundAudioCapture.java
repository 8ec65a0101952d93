package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * {@link AudioCapture} over a Java Sound {@link TargetDataLine} (the system's default capture
 * line unless a subclass picks another). Same contract as {@link SCAudioCapture}: when no line
 * can be opened, {@link #isRunning} stays false and {@link #drainPcmBuffer} returns null.
 *
 * <p>The line is read as 16-bit signed little-endian PCM and every chunk is converted to
 * interleaved float32 little-endian samples, the format consumers of {@link AudioCapture}
 * expect.
 *
 * <h3>Threading model</h3>
 * <ul>
 *   <li><b>Capture thread</b> (<code>DorlaLix-AudioCapture</code>): blocks in
 *       {@link TargetDataLine#read} for ~20ms chunks and appends them to a ring buffer.
 *       Daemon — never blocks shutdown.</li>
 *   <li><b>Consumer thread</b>: polls {@link #drainPcmBuffer()}; the ring buffer is
 *       synchronized.</li>
 * </ul>
 */
public class JavaSoundAudioCapture implements AudioCapture {

    /** Maximum buffered chunks; the oldest chunk is dropped when full (~1s of audio). */
    private static final int MAX_BUFFER_CHUNKS = 50;
    /**
     * 20 ms at 48000 Hz stereo 16-bit is 960 frames of 4 bytes, 3840 bytes per read.
     */
    private static final int CHUNK_MS = 20;
    private static final int LINE_BUFFER_MS = 100;
    private static final int POLL_INTERVAL_MS = 20;

    /** Tried in order; the first format a line accepts wins. */
    private static final float[] SAMPLE_RATES = {48000f, 44100f};
    private static final int[] CHANNEL_COUNTS = {2, 1};

    private volatile boolean running = false;
    private Thread captureThread;
    private TargetDataLine line;

    private final ArrayDeque<byte[]> pcmRingBuffer = new ArrayDeque<>();
    private volatile int sampleRate = 48000;
    private volatile int channels = 2;

    @Override
    public void start() {
        // Restarting clears the buffered audio and closes the previous line first.
        if (running) stop();

        TargetDataLine opened = null;
        AudioFormat format = null;
        Exception lastError = null;
        search:
        for (float rate : SAMPLE_RATES) {
            for (int ch : CHANNEL_COUNTS) {
                // 16-bit signed little-endian, the only layout int16ToFloat32 understands.
                AudioFormat candidate = new AudioFormat(rate, 16, ch, true, false);
                try {
                    // First success wins, tried as 48 kHz stereo, 48 kHz mono, 44.1 kHz stereo,
                    // then 44.1 kHz mono.
                    opened = openLine(candidate);
                    format = candidate;
                    break search;
                } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
                    // IllegalArgumentException is how AudioSystem reports "no line supports this".
                    lastError = e;
                }
            }
        }
        if (opened == null) {
            DorlaLixClient.LOGGER.warn("[JavaSound] cannot start — no capture line available: {}",
                    lastError != null ? lastError.getMessage() : "none");
            // running stays false, so drainPcmBuffer keeps returning null.
            return;
        }

        line = opened;
        sampleRate = (int) format.getSampleRate();
        channels = format.getChannels();
        // Whole frames only, so a read never splits a sample: 44100 Hz stereo gives 882 frames,
        // 3528 bytes.
        int chunkBytes = format.getFrameSize() * (sampleRate * CHUNK_MS / 1000);

        opened.start();
        // running must be true before the thread starts, or captureLoop would exit at once.
        running = true;
        // The loop gets the line directly, since stop() nulls the field.
        TargetDataLine captureLine = opened;
        captureThread = new Thread(() -> captureLoop(captureLine, chunkBytes), "DorlaLix-AudioCapture");
        captureThread.setDaemon(true);
        captureThread.start();
        DorlaLixClient.LOGGER.info("[JavaSound] audio capture started ({}Hz, {}ch)", sampleRate, channels);
    }

    @Override
    public void stop() {
        running = false;
        TargetDataLine l = line;
        if (l != null) {
            // Stopping and flushing makes a blocked read return early, so the join below is quick.
            l.stop();
            l.flush();
        }
        if (captureThread != null) {
            try {
                // If the join times out, the loop still ends on its next pass because running is
                // false.
                captureThread.join(3000);
            } catch (InterruptedException ignored) {}
            captureThread = null;
        }
        if (l != null) {
            // Closed only after the join, so the loop is not reading a closed line unless the join
            // timed out.
            l.close();
            line = null;
        }
        synchronized (pcmRingBuffer) {
            // Cleared after the join, so the stopped thread cannot add a chunk once the buffer is
            // emptied.
            pcmRingBuffer.clear();
        }
        DorlaLixClient.LOGGER.info("[JavaSound] audio capture stopped");
    }

    @Override
    public byte[] drainPcmBuffer() {
        synchronized (pcmRingBuffer) {
            // Null, not an empty array, tells the consumer there is nothing new.
            if (pcmRingBuffer.isEmpty()) return null;
            int totalSize = 0;
            // Sizes are summed first so the result is allocated once.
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

    /**
     * Opens a capture line for the format; the default implementation uses the system's default
     * capture line. Throws when no line supports the format.
     */
    protected TargetDataLine openLine(AudioFormat format) throws LineUnavailableException {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        TargetDataLine l = (TargetDataLine) AudioSystem.getLine(info);
        l.open(format, lineBufferBytes(format));
        return l;
    }

    /** Internal line buffer size: {@value #LINE_BUFFER_MS} ms of audio in the given format. */
    protected static int lineBufferBytes(AudioFormat format) {
        // Frames are truncated to an int after scaling: 44100 Hz stereo gives 4410 frames, 17640
        // bytes.
        return format.getFrameSize() * (int) (format.getSampleRate() * LINE_BUFFER_MS / 1000);
    }

    private void captureLoop(TargetDataLine captureLine, int chunkBytes) {
        byte[] raw = new byte[chunkBytes];
        try {
            while (running) {
                // Reads may return fewer bytes than asked; only the first n are converted.
                int n = captureLine.read(raw, 0, raw.length);
                if (n > 0) {
                    byte[] chunk = int16ToFloat32(raw, n);
                    synchronized (pcmRingBuffer) {
                        // Drops the oldest chunk, so a slow consumer loses old audio instead of
                        // growing memory.
                        if (pcmRingBuffer.size() >= MAX_BUFFER_CHUNKS) {
                            pcmRingBuffer.pollFirst();
                        }
                        pcmRingBuffer.addLast(chunk);
                    }
                } else {
                    // A read returns nothing only while the line is stopped or flushed; wait
                    // instead of spinning until stop() clears running.
                    Thread.sleep(POLL_INTERVAL_MS);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the loop ends.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("[JavaSound] capture loop failed", e);
            running = false;
        }
    }

    /** Converts 16-bit signed little-endian PCM to float32 little-endian in [-1, 1). */
    private static byte[] int16ToFloat32(byte[] pcm, int length) {
        // Reads return whole 16-bit frames, so length is even and no byte is left over.
        int samples = length / 2;
        ByteBuffer out = ByteBuffer.allocate(samples * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            // Low byte first; the mask stops the low byte from sign-extending. E.g. bytes 0x00,
            // 0x80 give -32768.
            short s = (short) ((pcm[2 * i + 1] << 8) | (pcm[2 * i] & 0xFF));
            // Dividing by 32768 keeps results in [-1, 1): -32768 maps to -1.0, 32767 to about
            // 0.99997.
            out.putFloat(s / 32768f);
        }
        return out.array();
    }
}
