// Stand-in for the exported surface of LiveKit's FFI library: liblivekit_ffi.so (stubs/src/main/c) calls these statics, and emit is the native it registers to reach the mod's callback.
package standin.livekit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FfiBridge {
    private static final Logger LOG = LoggerFactory.getLogger("LiveKit stand-in");

    private static volatile FfiLibrary library;

    private FfiBridge() {}

    /** Registered by livekit_ffi_initialize: copies the bytes and calls the mod's FfiCallbackFn. */
    static native void emit(byte[] event);

    /** livekit_ffi_initialize; a second call while initialized changes nothing. */
    public static synchronized void initialize(boolean captureLogs, String sdk, String sdkVersion) {
        // captureLogs is ignored; the real library with capture_logs set forwards its logs to the
        // callback as FfiEvents.
        if (library != null) return;
        library = new FfiLibrary(FfiBridge::emit);
        LOG.info("LiveKit FFI stand-in initialized for {} {}", sdk, sdkVersion);
    }

    /** livekit_ffi_request: {handle, address, length} of the response buffer, or null (handle 0). */
    public static long[] request(byte[] request) {
        FfiLibrary lib = library;
        if (lib == null) {
            LOG.warn("livekit_ffi_request before livekit_ffi_initialize");
            return null;
        }
        return lib.request(request);
    }

    /** livekit_ffi_drop_handle: frees what the handle owns; false for an unknown handle. */
    public static boolean dropHandle(long handle) {
        FfiLibrary lib = library;
        return lib != null && lib.drop(handle);
    }

    /** livekit_ffi_dispose: leaves every room and frees every handle. */
    public static synchronized void dispose() {
        if (library == null) return;
        library.dispose();
        library = null;
        LOG.info("LiveKit FFI stand-in disposed");
    }

    /** How many handles are alive (response buffers, frames, rooms, tracks, ...): for tests. */
    public static int liveHandles() {
        FfiLibrary lib = library;
        return lib != null ? lib.handleCount() : 0;
    }

    /** Live handles by what they hold (NativeBuffer, Connection, RemoteTrackRef, VideoStream, ...): for tests. */
    public static java.util.Map<String, Integer> liveHandleKinds() {
        FfiLibrary lib = library;
        return lib != null ? lib.handleKinds() : java.util.Map.of();
    }
}
