// Stand-in for Minecraft 26.1's net.minecraft.util.Util: the operating system, whose openUri here logs and remembers the link instead of starting a browser.
package net.minecraft.util;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Util {
    private static final Logger LOGGER = LoggerFactory.getLogger("Util");

    private Util() {}

    public enum OS {
        LINUX, OSX, WINDOWS, UNKNOWN;

        private volatile URI lastOpened;

        /** Opens a link in the user's browser: here the link is logged and kept as the last one opened. */
        public void openUri(URI uri) {
            lastOpened = uri;
            LOGGER.info("Opening link in browser: {}", uri);
        }

        public URI getLastOpened() { return lastOpened; }
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }
}
