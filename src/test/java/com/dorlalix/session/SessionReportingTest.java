package com.dorlalix.session;

import com.dorlalix.config.LicenseStore;
import com.dorlalix.license.LicenseManager;
import com.dorlalix.license.LicenseState;
import com.dorlalix.license.LicenseValidator;
import com.dorlalix.testutil.TestApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** SessionLogStore persistence and SessionReporter.flushOnce against a test API. */
class SessionReportingTest {

    /**
     * A random UUID for each test class load, so earlier runs leave no player id these assertions
     * could match.
     */
    private static final String PLAYER = UUID.randomUUID().toString();

    private final TestApi api = TestApi.start();
    private final SessionLogStore store = new SessionLogStore();
    private SessionEvent start;
    private SessionEvent end;
    private SessionEvent disconnect;

    @BeforeEach
    void setUp() {
        // The log and the licence both live under config/dorlalix, so clearing it first keeps
        // earlier tests' events out of loadUnsynced.
        TestApi.deleteModConfig();
        start = SessionEvent.start(PLAYER, "Steve", List.of("webcam"), Instant.now().toString());
        end = SessionEvent.end(PLAYER, "Steve", Instant.now().toString(), false);
        disconnect = SessionEvent.end(PLAYER, "Steve", Instant.now().toString(), true);
        // Appended in this order; every test below expects loadUnsynced to return start, end,
        // disconnect.
        for (SessionEvent e : List.of(start, end, disconnect)) store.appendEvent(e);
    }

    @AfterEach
    void tearDown() {
        api.close();
        TestApi.deleteModConfig();
    }

    private static List<String> ids(List<SessionEvent> events) {
        return events.stream().map(SessionEvent::id).toList();
    }

    private SessionReporter reporter() {
        LicenseValidator validator = new LicenseValidator(api.url());
        // The reporter needs only a licence key; the stored licence is expired, so no feature is on.
        new LicenseStore().save(new LicenseStore.LicenseData("lic-key-1234", "srv1", LicenseState.EXPIRED,
                Instant.now().toString(), null, null, "uuid-1"));
        // The licence is saved before the manager is built, so the manager can pick the key up
        // from the store.
        LicenseManager manager = new LicenseManager(new LicenseStore(), validator);
        manager.initialize("127.0.0.1", 25565);
        return new SessionReporter(store, validator, manager);
    }

    @Test
    void appendedEventsComeBackInOrderUntilAcked() {
        assertEquals(List.of(start, end, disconnect), store.loadUnsynced());

        // Acking the middle event shows that acks go by id, not by how many events came first.
        store.markSynced(List.of(end.id()));
        assertEquals(ids(List.of(start, disconnect)), ids(store.loadUnsynced()));
        assertEquals(ids(List.of(start, disconnect)), ids(new SessionLogStore().loadUnsynced()),
                "acks must survive a new store instance");
    }

    @Test
    void flushReportsEventsAndMarksOnlyAckedIdsSynced() throws Exception {
        // Only two of the three ids are acked, so disconnect has to stay unsynced.
        api.route("/sessions/report", 200, "{\"synced\":[\"" + start.id() + "\",\"" + end.id() + "\"]}");
        reporter().flushOnce().get(5, TimeUnit.SECONDS);

        assertEquals(List.of(disconnect.id()), ids(store.loadUnsynced()));
        // A fresh store instance has to agree, so the ack was persisted and not only held in
        // memory.
        assertEquals(List.of(disconnect.id()), ids(new SessionLogStore().loadUnsynced()));

        TestApi.Request req = api.requests("/sessions/report").getFirst();
        assertEquals("Bearer lic-key-1234", req.authorization());
        JsonArray sent = req.json().getAsJsonArray("events");
        assertEquals(3, sent.size());
        JsonObject first = sent.get(0).getAsJsonObject();
        assertEquals(start.id(), first.get("id").getAsString());
        assertEquals(start.ts(), first.get("ts").getAsString());
        assertEquals("session_start", first.get("type").getAsString());
        assertEquals(PLAYER, first.get("playerUuid").getAsString());
        assertEquals("Steve", first.get("playerName").getAsString());
        // Compared as JSON text, so the order and quoting of kinds matter.
        assertEquals("[\"webcam\"]", first.get("kinds").toString());
        assertEquals("session_end", sent.get(1).getAsJsonObject().get("type").getAsString());
        // End events carry no kinds field at all, not even an empty array.
        assertFalse(sent.get(1).getAsJsonObject().has("kinds"));
        assertEquals("disconnect_end", sent.get(2).getAsJsonObject().get("type").getAsString());
    }

    @Test
    void failedFlushKeepsEventsAndTheNextFlushRetries() throws Exception {
        // The same reporter is used for both flushes, so the second flush is a retry by the same
        // instance.
        SessionReporter reporter = reporter();
        api.route("/sessions/report", 500, "{\"error\":\"db down\"}");
        reporter.flushOnce().get(5, TimeUnit.SECONDS);
        assertEquals(3, store.loadUnsynced().size());

        // Without explicit acks a successful report counts every sent event as delivered.
        api.route("/sessions/report", 200, "{}");
        reporter.flushOnce().get(5, TimeUnit.SECONDS);
        // Two requests means the batch that failed on the 500 was sent again.
        assertEquals(2, api.requests("/sessions/report").size());
        assertEquals(List.of(), store.loadUnsynced());
    }

    @Test
    void flushWithoutLicenceKeySendsNothing() throws Exception {
        // setUp saved no licence, so this manager has no key to send.
        LicenseManager unlicensed = new LicenseManager(new LicenseStore(), new LicenseValidator(api.url()));
        new SessionReporter(store, new LicenseValidator(api.url()), unlicensed).flushOnce().get(5, TimeUnit.SECONDS);
        assertEquals(List.of(), api.requests("/sessions/report"));
        assertEquals(3, store.loadUnsynced().size());
    }
}
