package com.dorlalix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.dorlalix.DorlaLix;
import com.dorlalix.license.LicenseState;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Persists the server's license state as JSON in {@code config/dorlalix/license.json}, beside
 * config.properties.
 */
public class LicenseStore {

    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path LICENSE_FILE = Path.of("config/dorlalix/license.json");

    /** The persisted license fields; timestamps are ISO-8601 strings. */
    public record LicenseData(
        String licenseKey,
        String serverId,
        LicenseState state,
        String lastValidated,
        String expiresAt,
        Double trialCreditRemaining,
        String instanceUuid
    ) {}

    /**
     * Pretty printing keeps the file readable by hand. JSON keys follow the record component
     * names, so renaming a component drops that value from existing files on load.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Returns the stored license, or null when nothing is stored or the file cannot be read.
     */
    public synchronized LicenseData load() {
        // A missing file and an unreadable or malformed one both return null, so callers cannot
        // tell them apart.
        if (!Files.exists(LICENSE_FILE)) return null;
        try (Reader reader = Files.newBufferedReader(LICENSE_FILE, StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, LicenseData.class);
        } catch (IOException | JsonParseException e) {
            DorlaLix.LOGGER.error("License store read failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Writes the license through a temp file moved over the old one, so a crash mid-write keeps
     * the previous state.
     */
    public synchronized void save(LicenseData data) {
        try {
            Files.createDirectories(LICENSE_FILE.getParent());
            // The temp file sits in the same directory, so the atomic move stays within one file
            // system.
            Path tmp = LICENSE_FILE.resolveSibling(LICENSE_FILE.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                gson.toJson(data, writer);
            }
            // If the move fails, the error is logged and license.json keeps its previous content,
            // with the .tmp file left in place.
            Files.move(tmp, LICENSE_FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            DorlaLix.LOGGER.error("License store write failed: {}", e.getMessage());
        }
    }
}
