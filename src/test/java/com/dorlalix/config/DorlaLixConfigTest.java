package com.dorlalix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DorlaLixConfigTest {

    static final Path FILE = Path.of("config/dorlalix/config.properties");

    /** Removes the file and any directories left empty (others may keep files beside it). */
    static void clean() throws IOException {
        Files.deleteIfExists(FILE);
        // Walks up from config/dorlalix and stops at the first directory that still has entries,
        // leaving it and everything above it.
        for (Path dir = FILE.getParent(); dir != null; dir = dir.getParent()) {
            try (var entries = Files.list(dir)) {
                if (entries.findAny().isPresent()) break;
            } catch (java.nio.file.NoSuchFileException e) {
                // A missing directory is skipped and the walk moves on to its parent.
                continue;
            }
            // The path is relative, so the walk ends at config and never reaches the working
            // directory.
            Files.delete(dir);
        }
    }

    /**
     * Cleaning both before and after keeps a file from another test or run from reaching load.
     */
    @BeforeEach
    @AfterEach
    void cleanUp() throws IOException {
        clean();
    }

    @Test
    void writesDefaultsWhenFileIsAbsent() throws IOException {
        DorlaLixConfig config = DorlaLixConfig.load();

        assertTrue(Files.exists(FILE));
        Properties written = new Properties();
        try (Reader in = Files.newBufferedReader(FILE)) {
            written.load(in);
        }
        assertEquals(DorlaLixConfig.DEFAULT_API_URL, written.getProperty("api_url"));
        assertEquals("32", written.getProperty("proximity_range"));
        assertEquals("true", written.getProperty("allow_web_sharing"));

        assertEquals(DorlaLixConfig.DEFAULT_API_URL, config.getApiUrl());
        assertEquals(32, config.getProximityRange());
        assertTrue(config.isAllowWebSharing());
    }

    @Test
    void readsValuesFromExistingFileWithoutRewritingIt() throws IOException {
        Files.createDirectories(FILE.getParent());
        String content = "api_url=http://example.test/api\nproximity_range=48\nallow_web_sharing=false\n";
        Files.writeString(FILE, content);

        DorlaLixConfig config = DorlaLixConfig.load();

        assertEquals("http://example.test/api", config.getApiUrl());
        assertEquals(48, config.getProximityRange());
        assertFalse(config.isAllowWebSharing());
        // An existing file must not be rewritten; the bytes are compared exactly.
        assertEquals(content, Files.readString(FILE));
    }
}
