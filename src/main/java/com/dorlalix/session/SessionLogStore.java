package com.dorlalix.session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dorlalix.DorlaLix;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Append-only JSONL store for session start/end events.
 *
 * - Events live in {@code config/dorlalix/sessions.jsonl}, one JSON
 *   object per line. Append-only, never rewritten.
 * - Synced events are tracked in a sibling map
 *   {@code config/dorlalix/sessions-synced.json} keyed by event id.
 *   Kept separate from the event log so the log itself never gets
 *   rewritten — only the small ack map does.
 * - Every append goes to disk via {@code Files.write(..., APPEND)}
 *   before returning.
 * - Reads scan the whole file each time unsynced events are requested.
 *
 * Concurrency: all public methods synchronize on this store.
 */
public class SessionLogStore {

    private static final Path JSONL_FILE     = Path.of("config/dorlalix/sessions.jsonl");
    private static final Path SYNCED_FILE    = Path.of("config/dorlalix/sessions-synced.json");
    /** How long a synced-id ack is kept after confirmation; older acks are dropped on load. */
    private static final long SYNCED_RETENTION_DAYS = 30;

    private final Gson gson;
    /**
     * Holds only acks newer than the retention window as of the first load; acks added later stay
     * until a restart reloads the file.
     */
    private final Map<String, String> syncedAcks = new HashMap<>(); // eventId → ISO ts of server ack
    private boolean loaded = false;

    public SessionLogStore() {
        this.gson = new GsonBuilder().create();
    }

    /**
     * Append one event to the log. Write failures are logged, not thrown.
     */
    public synchronized void appendEvent(SessionEvent event) {
        // Loads the ack map here too, so the first call of any kind reads the synced file exactly
        // once.
        ensureLoaded();
        String line = gson.toJson(event) + "\n";
        try {
            Files.createDirectories(JSONL_FILE.getParent());
            // Opened and closed on every append, with CREATE making the first append create the
            // file.
            Files.write(
                JSONL_FILE,
                line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
        } catch (IOException e) {
            DorlaLix.LOGGER.error("Session log append failed for event {}: {}", event.id(), e.getMessage());
        }
    }

    /**
     * Reads the JSONL file and returns events that haven't been server-acked
     * yet, in file order.
     */
    public synchronized List<SessionEvent> loadUnsynced() {
        ensureLoaded();
        // A missing log returns empty without error, for example before the first event.
        if (!Files.exists(JSONL_FILE)) return List.of();

        List<SessionEvent> out = new ArrayList<>();
        try {
            // The whole file is read each call, so cost grows with log size even once most events
            // are acked.
            List<String> lines = Files.readAllLines(JSONL_FILE, StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.isBlank()) continue;
                SessionEvent event;
                try {
                    event = gson.fromJson(line, SessionEvent.class);
                } catch (JsonSyntaxException ex) {
                    // Corrupt line — skip it rather than lose the rest of the batch.
                    continue;
                }
                // Lines that parse but have no id cannot be acked, so they are skipped instead of
                // being resent forever.
                if (event == null || event.id() == null) continue;
                // Acks older than the retention window were dropped on load, so events acked that
                // long ago come back as unsynced.
                if (syncedAcks.containsKey(event.id())) continue;
                out.add(event);
            }
        } catch (IOException e) {
            DorlaLix.LOGGER.error("Session log read failed: {}", e.getMessage());
        }
        return out;
    }

    /**
     * Marks event ids as server-acked so {@link #loadUnsynced} stops returning them,
     * and persists the ack map.
     */
    public synchronized void markSynced(Collection<String> eventIds) {
        if (eventIds == null || eventIds.isEmpty()) return;
        ensureLoaded();
        String now = Instant.now().toString();
        // Every id is stamped with the same timestamp; ids not in the log are still stored.
        for (String id : eventIds) syncedAcks.put(id, now);
        persistSynced();
    }

    /** How many unsynced events are currently in the log. */
    public synchronized int unsyncedCount() {
        // Does a full file read and parse on each call.
        return loadUnsynced().size();
    }

    // ── synced-map persistence ───────────────────────────────────────────────

    private void ensureLoaded() {
        if (loaded) return;
        // Set before reading, so a failed or partial read is never retried; the store goes on with
        // whatever entries it loaded.
        loaded = true;
        if (!Files.exists(SYNCED_FILE)) return;
        try (Reader reader = Files.newBufferedReader(SYNCED_FILE, StandardCharsets.UTF_8)) {
            Map<String, String> raw = gson.fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
            if (raw != null) {
                // Drop stale entries beyond retention window.
                Instant cutoff = Instant.now().minus(SYNCED_RETENTION_DAYS, ChronoUnit.DAYS);
                for (Map.Entry<String, String> e : raw.entrySet()) {
                    try {
                        Instant ts = Instant.parse(e.getValue());
                        // With a 30-day window, an ack stamped 31 days ago is dropped and one
                        // stamped 29 days ago is kept.
                        if (ts.isAfter(cutoff)) syncedAcks.put(e.getKey(), e.getValue());
                    } catch (Exception ignored) {
                        // Malformed timestamp — drop the entry.
                    }
                }
            }
        } catch (IOException | JsonParseException e) {
            // Malformed JSON is treated like a failed read, so the caller's append or load goes on.
            DorlaLix.LOGGER.warn("Session synced map read failed; starting fresh: {}", e.getMessage());
        }
    }

    private void persistSynced() {
        try {
            Files.createDirectories(SYNCED_FILE.getParent());
            // Write to a temp file, then atomically move it over the old one so
            // a crash mid-write leaves the previous file intact.
            Path tmp = SYNCED_FILE.resolveSibling(SYNCED_FILE.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                gson.toJson(syncedAcks, writer);
            }
            // ATOMIC_MOVE throws on file systems that cannot do it, which lands in the catch below
            // and leaves the old map on disk.
            Files.move(tmp, SYNCED_FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            DorlaLix.LOGGER.error("Session synced map write failed: {}", e.getMessage());
        }
    }
}
