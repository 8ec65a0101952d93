package com.dorlalix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs in the surefire execution that sets DORLALIX_API_URL=http://localhost:1/from-env. */
class DorlaLixConfigEnvOverrideTest {

    @AfterEach
    void cleanUp() throws Exception {
        DorlaLixConfigTest.clean();
    }

    @Test
    void environmentVariableWinsOverFileApiUrl() throws Exception {
        DorlaLixConfigTest.clean();
        Files.createDirectories(DorlaLixConfigTest.FILE.getParent());
        // The file sets both keys. Only api_url gives way to the environment; proximity_range
        // still comes from the file.
        Files.writeString(DorlaLixConfigTest.FILE, "api_url=http://file.example/api\nproximity_range=12\n");

        DorlaLixConfig config = DorlaLixConfig.load();

        assertEquals("http://localhost:1/from-env", config.getApiUrl());
        assertEquals(12, config.getProximityRange());
        assertEquals("http://localhost:1/from-env", DorlaLixConfig.resolveApiUrlForClient());
    }
}
