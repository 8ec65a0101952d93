/*
 * Server-side entry point that builds the mod's services once in onInitialize and wires them to
 * Fabric events. Config is loaded first because its API URL and proximity range are passed into
 * the license, token, share and proximity objects, and the license manager and session reporter
 * are given one shared validator. Work that needs a running server waits for SERVER_STARTED:
 * starting licensing with the server's address, hooking the invalidation broadcast, checking for
 * updates and starting the session reporter. A tick handler uses one shared counter to drive
 * proximity checks and periodic validation, and a disconnect handler releases each leaving
 * player's share, session, registry and proximity state.
 */
package com.dorlalix;

import com.dorlalix.block.DisplayBlockRegistration;
import com.dorlalix.command.DorlaLixCommand;
import com.dorlalix.config.LicenseStore;
import com.dorlalix.config.DorlaLixConfig;
import com.dorlalix.license.LicenseManager;
import com.dorlalix.license.LicenseValidator;
import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.network.payloads.LicenseStatusS2C;
import com.dorlalix.proximity.ProximityTracker;
import com.dorlalix.proximity.StreamerRegistry;
import com.dorlalix.session.SessionLog;
import com.dorlalix.session.SessionLogStore;
import com.dorlalix.session.SessionReporter;
import com.dorlalix.share.ShareBroker;
import com.dorlalix.token.TokenBroker;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DorlaLix implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger(DorlaLixConstants.MOD_ID);

    /**
     * Assigned at the start of onInitialize, so getInstance returns null before that call.
     */
    private static DorlaLix instance;

    private DorlaLixConfig config;
    private LicenseManager licenseManager;
    private TokenBroker tokenBroker;
    private ShareBroker shareBroker;
    private StreamerRegistry streamerRegistry;
    private ProximityTracker proximityTracker;
    private SessionLog sessionLog;
    private SessionReporter sessionReporter;

    /**
     * Counts server ticks since startup; the tick handler acts on its multiples to space out
     * proximity and validation work.
     */
    private int tickCounter = 0;

    @Override
    public void onInitialize() {
        instance = this;
        LOGGER.info("Initializing DorlaLix...");

        // Load config
        config = DorlaLixConfig.load();

        // Load persisted license state
        LicenseStore licenseStore = new LicenseStore();

        // Initialize license system
        LicenseValidator validator = new LicenseValidator(config.getApiUrl());
        // The validator is shared with the session reporter below, so both talk to the same
        // configured API URL.
        licenseManager = new LicenseManager(licenseStore, validator);
        tokenBroker = new TokenBroker(config.getApiUrl());
        shareBroker = new ShareBroker(config.getApiUrl());

        // Initialize proximity system
        streamerRegistry = new StreamerRegistry();
        proximityTracker = new ProximityTracker(streamerRegistry, config.getProximityRange());

        // Initialize session log and reporter
        SessionLogStore sessionStore = new SessionLogStore();
        sessionLog = new SessionLog(sessionStore);
        // The log and the reporter are given the same store instance, so both work on one set of
        // session data.
        sessionReporter = new SessionReporter(sessionStore, validator, licenseManager);

        // Register blocks
        DisplayBlockRegistration.initialize();

        // Register networking
        DorlaLixNetworking.registerPayloads();
        // Payload types are registered before receivers, because a receiver is bound to a payload
        // type that must already be registered.
        DorlaLixNetworking.registerReceivers();

        // Register commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            DorlaLixCommand.register(dispatcher)
        );

        // Server lifecycle
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // A null local IP falls back to localhost, so the license manager always gets a host
            // string together with the port.
            String ip = server.getLocalIp() != null ? server.getLocalIp() : "localhost";
            int port = server.getPort();

            licenseManager.initialize(ip, port);

            // When the license is invalidated, notify all connected players.
            licenseManager.setOnLicenseInvalidated(() -> {
                // server.execute runs the broadcast on the server thread, so the streamer registry
                // and player list are touched there whichever thread fires the callback.
                server.execute(() -> {
                    LOGGER.warn("License invalidated — broadcasting to all connected players");
                    streamerRegistry.clearAll();
                    var payload = new LicenseStatusS2C(false,
                        "DorlaLix license has expired on this server.");
                    for (var player : server.getPlayerList().getPlayers()) {
                        // canSend skips players whose client has no channel for this payload, so
                        // only clients that accept the status message are sent it.
                        if (ServerPlayNetworking.canSend(player, LicenseStatusS2C.TYPE)) {
                            ServerPlayNetworking.send(player, payload);
                        }
                    }
                });
            });

            // Check for a newer version.
            licenseManager.getValidator().checkForUpdates(DorlaLixConstants.MOD_VERSION, DorlaLixConstants.MINECRAFT_VERSION)
                .thenAccept(resp -> {
                    // A missing latestVersion is ignored; any exception from the check reaches
                    // exceptionally, which returns null, so a failed check logs nothing and
                    // startup continues.
                    if (resp.latestVersion() != null && isNewerVersion(resp.latestVersion(), DorlaLixConstants.MOD_VERSION)) {
                        LOGGER.warn("[DorlaLix] DorlaLix {} is outdated; {} is available.",
                            DorlaLixConstants.MOD_VERSION, resp.latestVersion());
                        if (resp.releaseUrl() != null) {
                            LOGGER.warn("[DorlaLix] Update via your mod store, or see {}", resp.releaseUrl());
                        }
                    }
                })
                .exceptionally(e -> null);

            // The reporter starts only after the server is up, and the SERVER_STOPPING handler
            // stops it.
            sessionReporter.start();

            LOGGER.info("DorlaLix ready — license state: {}", licenseManager.getState());
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (sessionReporter != null) sessionReporter.stop();
        });

        // Server tick — proximity check every 20 ticks, periodic validation every 6000
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            tickCounter++;

            // With TICK_INTERVAL at 20, the proximity check runs on ticks 20, 40, 60 and so on.
            if (tickCounter % DorlaLixConstants.TICK_INTERVAL == 0) {
                proximityTracker.tick(server);
            }

            // Periodic validation: check license and report activity every 6000 ticks (5 minutes at 20 TPS)
            if (tickCounter % 6000 == 0) {
                // Passes the active streamer count and the online player count as they stand at
                // the moment of the check.
                int players = server.getPlayerList().getPlayerCount();
                licenseManager.periodicValidation(streamerRegistry.getActiveCount(), players);
            }
        });

        // Player disconnect cleanup
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            var player = handler.getPlayer();
            // Clean up any active share
            String code = DorlaLixNetworking.getActiveShareCode(player.getUUID());
            if (code != null) {
                // The local share entry is cleared first, then the share is revoked remotely under
                // this server's license key.
                DorlaLixNetworking.clearActiveShare(player.getUUID());
                shareBroker.revokeShare(licenseManager.getLicenseKey(), code);
            }
            if (sessionLog != null) sessionLog.recordDisconnect(player.getUUID(), player.getName().getString());
            // Removing the player from both the registry and the tracker keeps them out of later
            // proximity ticks.
            streamerRegistry.remove(player.getUUID());
            proximityTracker.removePlayer(player.getUUID());
        });

        LOGGER.info("DorlaLix initialized");
    }

    public static DorlaLix getInstance() { return instance; }

    /** Semantic-version comparison: returns true if `candidate` is strictly newer than `current`. */
    private static boolean isNewerVersion(String candidate, String current) {
        String[] a = candidate.split("\\.");
        String[] b = current.split("\\.");
        // The shorter version is padded with zeros, so 1.2 against 1.2.0 ties on every part and
        // returns false.
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int va = i < a.length ? parseOrZero(a[i]) : 0;
            int vb = i < b.length ? parseOrZero(b[i]) : 0;
            // The first differing part decides the result: for 0.10.0 against 0.8.8, part 0 ties,
            // then 10 > 8 returns true.
            if (va != vb) return va > vb;
        }
        return false;
    }

    private static int parseOrZero(String s) {
        // Keeps only leading digits: 3-beta becomes 3, while rc1 becomes empty, fails to parse and
        // counts as 0.
        try { return Integer.parseInt(s.replaceAll("\\D.*$", "")); }
        catch (NumberFormatException e) { return 0; }
    }

    public DorlaLixConfig getConfig() { return config; }
    public LicenseManager getLicenseManager() { return licenseManager; }
    public TokenBroker getTokenBroker() { return tokenBroker; }
    public ShareBroker getShareBroker() { return shareBroker; }
    public StreamerRegistry getStreamerRegistry() { return streamerRegistry; }
    public ProximityTracker getProximityTracker() { return proximityTracker; }
    public SessionLog getSessionLog() { return sessionLog; }
}
