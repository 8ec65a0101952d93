package com.dorlalix.session;

import com.dorlalix.DorlaLix;
import com.dorlalix.license.LicenseManager;
import com.dorlalix.license.LicenseValidator;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background flush loop for the session log. Every 5 minutes (or on demand
 * from {@link #flushOnce}), reads unsynced events from {@link SessionLogStore},
 * sends them as a batch via the validator's {@code reportSessions}, and marks
 * the server-acked ids. Failures leave events un-synced for next tick to retry.
 *
 * Lifecycle:
 * - {@link #start()} is safe to call multiple times (no-op if already running).
 * - {@link #stop()} flushes once before shutting down, best-effort.
 */
public class SessionReporter {

    /**
     * Fixed delay, so the next run starts 300 seconds after the previous tick returns. tick
     * returns before the network call completes.
     */
    private static final int FLUSH_INTERVAL_SECONDS = 300; // 5 min
    /**
     * Caps one request; for example 1200 pending events take three ticks to drain.
     */
    private static final int MAX_BATCH_SIZE = 500;

    private final SessionLogStore store;
    private final LicenseValidator validator;
    private final LicenseManager licenseManager;

    private ScheduledExecutorService scheduler;
    /**
     * Guards against overlapping flushes, since a request can outlast the tick that started it.
     */
    private final AtomicBoolean inflight = new AtomicBoolean(false);

    public SessionReporter(SessionLogStore store, LicenseValidator validator, LicenseManager licenseManager) {
        this.store = store;
        this.validator = validator;
        this.licenseManager = licenseManager;
    }

    public void start() {
        // A stopped reporter sets scheduler to null, so start after stop creates a new executor.
        if (scheduler != null && !scheduler.isShutdown()) return;
        // Daemon thread, so a pending flush never keeps the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DorlaLix-SessionReporter");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleWithFixedDelay(
            this::tick,
            FLUSH_INTERVAL_SECONDS,
            FLUSH_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        );
        DorlaLix.LOGGER.info("[SessionReporter] started (flush every {}s)", FLUSH_INTERVAL_SECONDS);
    }

    public void stop() {
        if (scheduler == null) return;
        // Shut down first so no scheduled tick starts during the final flush; a tick already
        // running can still hold the inflight flag.
        scheduler.shutdown();
        // Best-effort final flush — wait for it so the last batch has a chance
        // to ack. If it fails, the log is still on disk for the next boot.
        try {
            // join blocks the calling thread until the request completes, with no timeout of its
            // own.
            flushOnce().join();
        } catch (Exception ignored) {
            // Best-effort; unsynced events stay in the log.
        }
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            scheduler.shutdownNow();
        }
        scheduler = null;
        DorlaLix.LOGGER.info("[SessionReporter] stopped");
    }

    private void tick() {
        try {
            // Only synchronous failures reach the catch; async failures are handled inside the
            // returned future.
            flushOnce();
        } catch (Throwable t) {
            // Never let an exception kill the scheduler thread. A transient
            // failure should only cost us one tick of progress, not the loop.
            DorlaLix.LOGGER.error("[SessionReporter] tick failed: {}", t.getMessage());
        }
    }

    /**
     * Runs one flush iteration on the scheduler thread (or caller's
     * thread for the explicit on-stop call). Returns a future so
     * callers can sync-wait when they care.
     */
    public CompletableFuture<Void> flushOnce() {
        String licenseKey = licenseManager.getLicenseKey();
        // Checked before taking the inflight flag, so an unactivated license never holds it.
        if (licenseKey == null) {
            // Not activated — nothing to do. Events stay in the log until activation.
            return CompletableFuture.completedFuture(null);
        }
        // Any return after this point must clear the flag, or every later flush is skipped.
        if (!inflight.compareAndSet(false, true)) {
            // A previous flush is still in progress. Skip this tick rather than
            // queue a second concurrent call — the next iteration picks up the
            // backlog naturally since synced ids get persisted by the prior call.
            return CompletableFuture.completedFuture(null);
        }

        // A throw on the way to the call (loading the events, building the request) clears the
        // flag too; left set, it would skip every later flush.
        try {
            List<SessionEvent> all = store.loadUnsynced();
            if (all.isEmpty()) {
                inflight.set(false);
                return CompletableFuture.completedFuture(null);
            }

            // Send at most MAX_BATCH_SIZE per call; the next tick catches the remainder.
            List<SessionEvent> batch = all.size() > MAX_BATCH_SIZE ? all.subList(0, MAX_BATCH_SIZE) : all;

            return validator.reportSessions(licenseKey, batch)
                .thenAccept(syncedIds -> {
                    if (syncedIds != null && !syncedIds.isEmpty()) {
                        // Only ids the server returns are marked; events it omits stay unsynced and
                        // are sent again.
                        store.markSynced(syncedIds);
                        DorlaLix.LOGGER.info("[SessionReporter] flushed {}/{} events",
                            syncedIds.size(), batch.size());
                    }
                })
                .exceptionally(e -> {
                    // Leave the events unsynced so the next tick retries.
                    DorlaLix.LOGGER.warn("[SessionReporter] flush failed ({} events buffered, will retry): {}",
                        batch.size(), e.getMessage());
                    return null;
                })
                .whenComplete((r, e) -> inflight.set(false));
        } catch (RuntimeException e) {
            inflight.set(false);
            throw e;
        }
    }

    public SessionLogStore getStore() {
        return store;
    }
}
