package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import livekit.proto.FfiProto;

/**
 * Central FFI client - singleton that manages initialization, request/response,
 * event queue, and handle lifecycle.
 */
public final class FfiClient {

    private static FfiClient instance;

    private final LiveKitFfi ffi;
    private final ConcurrentLinkedQueue<FfiProto.FfiEvent> eventQueue = new ConcurrentLinkedQueue<>();
    private final LiveKitFfi.FfiCallbackFn callback;
    private boolean initialized = false;

    private FfiClient(LiveKitFfi ffi) {
        this.ffi = ffi;
        // The callback is kept in a field so JNA does not collect it while native code still calls
        // it.
        this.callback = (Pointer data, long len) -> {
            if (data == null || len <= 0) return;
            try {
                // The native data is copied to a byte array right away, because the pointer is
                // only used within this call.
                byte[] bytes = data.getByteArray(0, (int) len);
                FfiProto.FfiEvent event = FfiProto.FfiEvent.parseFrom(bytes);
                // Events are only queued here; listeners run later when pollEvents is called on
                // the consumer's thread.
                eventQueue.add(event);
            } catch (Exception e) {
                DorlaLixClient.LOGGER.error("Failed to parse FfiEvent ({} bytes)", len, e);
            }
        };
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    /**
     * Initialize the FFI with the global callback.
     */
    public static synchronized boolean initialize() {
        if (instance != null && instance.initialized) {
            return true;
        }

        try {
            LiveKitFfi ffi = NativeLoader.load();

            // The instance exists before livekit_ffi_initialize so the callback is in place for
            // the native side.
            instance = new FfiClient(ffi);

            ffi.livekit_ffi_initialize(
                    instance.callback,
                    false,
                    "java-dorlalix",
                    "0.3.0");

            // initialized is set only after native initialization succeeds; on failure, request()
            // throws.
            instance.initialized = true;
            DorlaLixClient.LOGGER.info("LiveKit FFI initialized");
            return true;
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Failed to initialize LiveKit FFI", e);
            return false;
        }
    }

    /**
     * Get the singleton instance.
     */
    public static FfiClient get() {
        return instance;
    }

    /**
     * Check if the FFI client is initialized.
     */
    public static boolean isInitialized() {
        return instance != null && instance.initialized;
    }

    // ------------------------------------------------------------------
    // Request / Response
    // ------------------------------------------------------------------

    /**
     * Send a synchronous RPC request to the native library.
     * Handles the full lifecycle: serialize -> request -> read response -> dispose handle.
     *
     * @param request The FfiRequest proto message
     * @return Parsed FfiResponse
     * @throws RuntimeException if the request fails
     */
    public FfiProto.FfiResponse request(FfiProto.FfiRequest request) {
        if (!initialized) {
            throw new IllegalStateException("FfiClient not initialized");
        }

        byte[] requestBytes = request.toByteArray();

        PointerByReference resPtr = new PointerByReference();
        LongByReference resLen = new LongByReference();

        // A zero return means no response buffer; nothing is allocated, so nothing is dropped.
        long bufferHandle = ffi.livekit_ffi_request(requestBytes, requestBytes.length, resPtr, resLen);

        if (bufferHandle == LiveKitFfi.INVALID_HANDLE) {
            throw new RuntimeException("livekit_ffi_request returned INVALID_HANDLE");
        }

        try {
            Pointer responseData = resPtr.getValue();
            int responseLen = (int) resLen.getValue();

            if (responseData == null || responseLen <= 0) {
                throw new RuntimeException("Empty response from livekit_ffi_request");
            }

            byte[] responseBytes = responseData.getByteArray(0, responseLen);
            return FfiProto.FfiResponse.parseFrom(responseBytes);
        } catch (Exception e) {
            throw new RuntimeException("Failed to deserialize FfiResponse", e);
        } finally {
            // The response buffer handle is dropped in every path, after its bytes are copied and
            // parsed.
            ffi.livekit_ffi_drop_handle(bufferHandle);
        }
    }

    /**
     * Drop a handle via livekit_ffi_drop_handle.
     */
    public void dropHandle(long handleId) {
        if (handleId != LiveKitFfi.INVALID_HANDLE) {
            ffi.livekit_ffi_drop_handle(handleId);
        }
    }

    // ------------------------------------------------------------------
    // Event Queue
    // ------------------------------------------------------------------

    /**
     * Poll all queued events from the callback.
     *
     * @return Iterable of parsed FfiEvent messages
     */
    public Iterable<FfiProto.FfiEvent> pollEvents() {
        // Drains a snapshot; events added during the loop may be returned now or on the next poll.
        List<FfiProto.FfiEvent> events = new ArrayList<>();
        FfiProto.FfiEvent event;
        while ((event = eventQueue.poll()) != null) {
            events.add(event);
        }
        return events;
    }

    /**
     * Check if there are pending events.
     */
    public boolean hasPendingEvents() {
        return !eventQueue.isEmpty();
    }

    /**
     * Get the queue depth (for diagnostics).
     */
    public int getQueueDepth() {
        return eventQueue.size();
    }

    // ------------------------------------------------------------------
    // Dispose
    // ------------------------------------------------------------------

    /**
     * Dispose the native FFI and clear the singleton instance.
     */
    public static synchronized void dispose() {
        if (instance != null && instance.initialized) {
            try {
                instance.ffi.livekit_ffi_dispose();
                DorlaLixClient.LOGGER.info("LiveKit FFI disposed");
            } catch (Exception e) {
                DorlaLixClient.LOGGER.error("Error disposing LiveKit FFI", e);
            }
            // Later get() calls return null after dispose, so callers must check isInitialized
            // first.
            instance.initialized = false;
            instance = null;
        }
    }
}
