package com.dorlalix;

/**
 * Holds the expected native library version; it cannot be instantiated.
 */
public final class DorlaLixNatives {

    /** Current bundled native version. */
    public static final String BUNDLED_NATIVE_VERSION = "0.8.8";

    private DorlaLixNatives() {}

    /**
     * Returns the expected native version for the given platform key.
     * Every platform shares the bundled version.
     */
    public static String expectedFor(String platform) {
        return BUNDLED_NATIVE_VERSION;
    }
}
