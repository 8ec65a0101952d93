package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * JNA mapping for the {@code dorlalix_audio} dylib, which exposes a
 * 5-symbol C ABI:
 *
 * <pre>
 * int  dorlalix_audio_start();
 * int  dorlalix_audio_stop();
 * int  dorlalix_audio_drain(char *buf, int max_bytes);
 * int  dorlalix_audio_get_sample_rate();
 * int  dorlalix_audio_get_channels();
 * </pre>
 *
 * <p>The library is loaded by the nested {@link Holder}; if JNA's
 * Native.load throws {@link UnsatisfiedLinkError} or
 * {@link NoClassDefFoundError}, it is caught and reported as "unavailable".
 */
public interface SCAudioLib extends Library {

    /** Lazy holder so the JVM only attempts dlopen on first reference. */
    final class Holder {
        static final SCAudioLib INSTANCE;
        static final String LOAD_ERROR;
        static {
            SCAudioLib lib = null;
            String err = null;
            try {
                // A failed load is recorded once in this static initializer and never retried
                // while the class stays loaded.
                lib = Native.load("dorlalix_audio", SCAudioLib.class);
            } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
                // Only these two errors are caught; any other throwable from loading fails
                // Holder's initialization.
                err = e.getMessage();
                DorlaLixClient.LOGGER.warn("[SCAudio] dylib not loadable: {}", err);
            }
            INSTANCE = lib;
            LOAD_ERROR = err;
        }
        private Holder() {}
    }

    /** Start audio capture. Returns non-zero on failure. */
    int dorlalix_audio_start();

    /** Stop audio capture. */
    int dorlalix_audio_stop();

    /**
     * Drain captured PCM bytes into the provided buffer.
     * Returns the number of bytes copied.
     */
    int dorlalix_audio_drain(Pointer buf, int maxBytes);

    /** Sample rate the dylib reports. */
    int dorlalix_audio_get_sample_rate();

    /** Number of channels the dylib reports. */
    int dorlalix_audio_get_channels();

    /** True if the native lib loaded successfully — call before any other method. */
    static boolean available() {
        // Every other method of this interface would be called on null when this returns false.
        return Holder.INSTANCE != null;
    }

    /** Lib handle (null when {@link #available()} is false). */
    static SCAudioLib get() {
        return Holder.INSTANCE;
    }

    /** Human-readable reason the lib is unavailable, or null if it loaded OK. */
    static String loadError() {
        return Holder.LOAD_ERROR;
    }
}
