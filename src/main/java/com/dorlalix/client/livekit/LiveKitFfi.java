package com.dorlalix.client.livekit;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA interface for the LiveKit FFI native library.
 * <p>
 * JNA's {@code Native.load} binds these methods to the native exports by name.
 * </p>
 */
public interface LiveKitFfi extends Library {

    /** Handle value meaning "no handle". */
    long INVALID_HANDLE = 0;

    /**
     * Callback function pointer type for receiving FFI events.
     */
    interface FfiCallbackFn extends Callback {
        /**
         * Called by the FFI layer when an event is available.
         *
         * @param data protobuf-encoded event bytes
         * @param size number of bytes in {@code data}
         */
        void invoke(Pointer data, long size);
    }

    /**
     * Initializes the LiveKit library.
     *
     * @param callback the event callback
     * @param captureLogs whether to capture internal LiveKit logs into the callback
     * @param sdk SDK identifier string
     * @param sdkVersion SDK version string
     */
    void livekit_ffi_initialize(FfiCallbackFn callback, boolean captureLogs,
                                 String sdk, String sdkVersion);

    /**
     * Sends a protobuf-encoded FFI request to the library.
     * <p>
     * The response is written to {@code resPtrOut} and {@code resLenOut}.
     * </p>
     *
     * @param reqPtr the serialized {@code FfiRequest} protobuf
     * @param reqLen length of the request in bytes
     * @param resPtrOut output: pointer to the {@code FfiResponse} protobuf
     * @param resLenOut output: length of the response in bytes
     */
    long livekit_ffi_request(byte[] reqPtr, long reqLen,
                              PointerByReference resPtrOut,
                              LongByReference resLenOut);

    /**
     * Drops a handle owned by the FFI library.
     *
     * @param handleId the handle to drop
     * @return {@code true} if the handle was successfully dropped
     */
    boolean livekit_ffi_drop_handle(long handleId);

    /**
     * Disposes the LiveKit library.
     */
    void livekit_ffi_dispose();
}
