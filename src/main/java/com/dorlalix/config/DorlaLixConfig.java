/*
 * Reads server settings from config/dorlalix/config.properties, resolved against the working
 * directory, and writes a file of default values when none exists. Instances come only from
 * load(), which fills the three fields once and exposes them through getters. The DORLALIX_API_URL
 * environment variable takes precedence over the file's api_url, both here and in the static
 * client-side resolver. Read and write failures are logged, and values then fall back to the
 * built-in defaults.
 */
package com.dorlalix.config;

import com.dorlalix.DorlaLix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * DorlaLix server configuration.
 * Loaded from config/dorlalix/config.properties.
 */
public class DorlaLixConfig {

    private static final String CONFIG_DIR = "config/dorlalix";
    private static final String CONFIG_FILE = "config.properties";

    public static final String DEFAULT_API_URL = "https://licensing.example/api/dorlalix";

    private String apiUrl;
    private int proximityRange;
    private boolean allowWebSharing;

    /** Resolve API URL for client-side features. Env var → hardcoded default. */
    public static String resolveApiUrlForClient() {
        // Any non-null value of the variable wins, with no check of its form.
        String envUrl = System.getenv("DORLALIX_API_URL");
        if (envUrl != null) {
            return envUrl;
        }
        return DEFAULT_API_URL;
    }

    private DorlaLixConfig() {
        // Use load() instead
    }

    public static DorlaLixConfig load() {
        DorlaLixConfig config = new DorlaLixConfig();
        Path configDir = Path.of(CONFIG_DIR);
        Path configFile = configDir.resolve(CONFIG_FILE);

        Properties props = new Properties();

        // The file is only read when it exists; otherwise defaults are written, but the same
        // in-memory props are then parsed, so both paths end in the same parse step.
        if (Files.exists(configFile)) {
            try (InputStream in = Files.newInputStream(configFile)) {
                props.load(in);
            } catch (IOException e) {
                // After a read failure props may be empty or partly filled; each missing key falls
                // back to its default below.
                DorlaLix.LOGGER.error("Failed to load config", e);
            }
        } else {
            // Create default config
            try {
                Files.createDirectories(configDir);
                // The written defaults match the fallback values used in parsing, so a first run
                // and a later run with the generated file give the same settings.
                props.setProperty("api_url", DEFAULT_API_URL);
                props.setProperty("proximity_range", "32");
                props.setProperty("allow_web_sharing", "true");

                try (OutputStream out = Files.newOutputStream(configFile)) {
                    props.store(out, "DorlaLix Server Configuration");
                }
            } catch (IOException e) {
                DorlaLix.LOGGER.error("Failed to create default config", e);
            }
        }

        // Parse values with defaults — env var overrides config file
        String envUrl = System.getenv("DORLALIX_API_URL");
        config.apiUrl = envUrl != null ? envUrl : props.getProperty("api_url", DEFAULT_API_URL);
        // A non-numeric proximity_range makes Integer.parseInt throw NumberFormatException out of
        // load().
        config.proximityRange = Integer.parseInt(props.getProperty("proximity_range", "32"));
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other text
        // means false.
        config.allowWebSharing = Boolean.parseBoolean(props.getProperty("allow_web_sharing", "true"));

        return config;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public int getProximityRange() {
        return proximityRange;
    }

    public boolean isAllowWebSharing() {
        return allowWebSharing;
    }
}
