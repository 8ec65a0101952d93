/*
 * Fixed identifiers, version strings, intervals and links used across the mod; the private
 * constructor blocks instances. MINECRAFT_VERSION is the only computed value: it is read from the
 * loader's minecraft container when the class loads, and is unknown if that container is absent.
 */
package com.dorlalix;

import net.fabricmc.loader.api.FabricLoader;

public final class DorlaLixConstants {

    public static final String MOD_ID = "dorlalix";
    public static final String REGISTRY_NAMESPACE = "dorlalix-server";
    /**
     * Sent with the update check and compared against the reported latest version by
     * isNewerVersion.
     */
    public static final String MOD_VERSION = "0.8.8";
    public static final String LOADER_NAME = "fabric";
    public static final int PROTOCOL_VERSION = 4;
    public static final int DEFAULT_PROXIMITY_RANGE = 32;
    public static final int TICK_INTERVAL = 20;
    public static final int VALIDATION_HOURS = 24;
    public static final int GRACE_DAYS = 7;
    public static final String DISCORD_URL = "https://discord.gg/example";
    public static final String PATREON_URL = "https://www.patreon.com/example/join";
    public static final String ACTIVATE_URL = "https://mod-vendor.example/en/activate?product=dorlalix";
    public static final String MINECRAFT_VERSION = FabricLoader.getInstance()
            .getModContainer("minecraft")
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");

    private DorlaLixConstants() {}
}
