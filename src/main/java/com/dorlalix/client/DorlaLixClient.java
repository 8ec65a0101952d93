package com.dorlalix.client;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.capture.NativeDownloader;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.network.DorlaLixClientNetworking;
import com.dorlalix.client.render.StreamGlTexture;
import com.dorlalix.client.render.StreamTextureManager;
import com.dorlalix.client.render.WebcamBillboardFeature;
import com.dorlalix.client.update.UpdateState;
import com.dorlalix.client.update.UpdateToastNotifier;
import com.dorlalix.config.DorlaLixConfig;
import com.dorlalix.license.LicenseValidator;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DorlaLixClient implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("DorlaLix Client");

    @Override
    public void onInitializeClient() {
        LOGGER.info("DorlaLix Client initializing...");

        // Runs before config load so the mismatch flag is set before any capture feature reads it.
        checkPlatformMismatch();
        DorlaLixClientConfig.load();

        // Update check (at most once a day)
        triggerUpdateCheck();     // validation only — no auto-download


        // Register payload receivers
        DorlaLixClientNetworking.registerReceivers();

        // Register key bindings
        DorlaLixKeyBindings.register();

        // Register display block entity renderer and right-click callback
        DisplayBlockSetup.registerClient();

        // Tick: handle key input, drive media, check handshake timeout
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Consumes key presses before media ticks (MinecraftClientMixin runs DorlaLixMedia.tick
            // at the end of Minecraft.tick), so a menu opened this tick sees the current media state.
            DorlaLixKeyBindings.handleTick(client);
            DisplayBlockStreamingSync.tick(client);

            // Handshake timeout check
            if (client.level != null) {
                long currentTick = client.level.getGameTime();
                // Uses world game time, so the timeout is measured in game ticks. 100 ticks / 20 =
                // 5 seconds is reported.
                if (DorlaLixClientState.checkHandshakeTimeout(currentTick)) {
                    LOGGER.warn("[Handshake] Timed out waiting for server response ({}s)",
                        DorlaLixClientState.HANDSHAKE_TIMEOUT_TICKS / 20);
                    LOGGER.warn("[Handshake] Server may not have DorlaLix mod installed");
                }
            }
        });

        // Register webcam billboard render layer on player models
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((entityType, entityRenderer, registrationHelper, context) -> {
            if (entityRenderer instanceof AvatarRenderer) {
                var parent = (RenderLayerParent<AvatarRenderState, PlayerModel>) entityRenderer;
                registrationHelper.register(new WebcamBillboardFeature(parent));
            }
        });


        // Clean up LiveKit + GL textures on disconnect
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            LOGGER.info("Disconnected from server — cleaning up DorlaLix");
            // LiveKit is disconnected and state is cleared synchronously. GL texture release is
            // deferred to the client thread, where GL calls must run.
            DorlaLixMedia.disconnect();
            DorlaLixClientState.reset();
            DisplayBlockStreamingSync.reset();
            // Texture cleanup runs on the client thread
            client.execute(() -> {
                StreamTextureManager.cleanup();
                StreamGlTexture.clearCache();
            });
        });

        LOGGER.info("DorlaLix Client initialized.");
    }

    /** Minimum interval between client-side update checks (24 hours). */
    private static final long UPDATE_CHECK_TTL_MS = 86_400_000L;

    /**
     * Triggers an async version-check.
     * Validation only — no download, no binary swap; an update toast is shown if outdated.
     *
     * <p>Respects the 24-hour TTL: if the last check was within 24 hours,
     * the cached result (last-known latest version) is populated instead.
     */
    private static void triggerUpdateCheck() {
        // ---- Honour the 24-hour TTL ----
        Long lastCheck = DorlaLixClientConfig.getLastUpdateCheckAt();
        long now = System.currentTimeMillis();
        // Example: a check 23 hours ago is 82,800,000 ms, which is under 86,400,000, so the cached
        // values are used.
        if (lastCheck != null && (now - lastCheck) < UPDATE_CHECK_TTL_MS) {
            // Within TTL — populate state from cached values (if any)
            String cachedLatest = DorlaLixClientConfig.getCachedLatestVersion();
            String cachedUrl = DorlaLixClientConfig.getCachedReleaseUrl();
            if (cachedLatest != null) {
                // The required flag is not cached, so cached results never report an update as
                // required.
                UpdateState.populate(cachedLatest, cachedUrl, false);
                LOGGER.info("[update] Using cached latest={} (TTL not expired)", cachedLatest);
                // Fire the toast on the client thread
                Minecraft.getInstance().execute(UpdateToastNotifier::fireIfOutdated);
            }
            // Within the TTL no network call happens, even when nothing was cached.
            return;
        }

        // ---- TTL expired -> run the network check ----
        try {
            String apiUrl = DorlaLixConfig.resolveApiUrlForClient();
            LicenseValidator probe = new LicenseValidator(apiUrl);
            // The version reported to the update check is the constant, not read from metadata.
            probe.checkForUpdates(DorlaLixConstants.MOD_VERSION, DorlaLixConstants.MINECRAFT_VERSION).thenAccept(response -> {
                UpdateState.populate(
                    response.latestVersion(),
                    response.releaseUrl(),
                    response.updateRequired()
                );

                // Record the successful check for TTL tracking
                DorlaLixClientConfig.recordUpdateCheck(
                    response.latestVersion(),
                    response.releaseUrl()
                );

                LOGGER.info("[update] Bootstrap check OK — latest={}, releaseUrl={}",
                    response.latestVersion(), response.releaseUrl());

                // The response arrives on an async thread; the toast must be shown on the client
                // thread.
                Minecraft.getInstance().execute(UpdateToastNotifier::fireIfOutdated);
            }).exceptionally(e -> {
                // Failures are logged only at debug level and do not record a check time, so the
                // next launch retries.
                LOGGER.debug("[update] Bootstrap check failed (silent): {}", e.getMessage());
                return null;
            });
        } catch (Exception e) {
            LOGGER.debug("[update] Bootstrap check setup failed: {}", e.getMessage());
        }
    }

    private void checkPlatformMismatch() {
        String runtimePlatform = NativeDownloader.currentPlatform();
        String jarPlatform = readJarPlatform();
        // A missing or unreadable marker skips the check, leaving capture enabled.
        if (jarPlatform == null) return; // Can't verify, continue anyway

        if (!jarPlatform.equals(runtimePlatform)) {
            LOGGER.error("DorlaLix platform mismatch: JAR is built for {} but runtime is {}. " +
                "Capture features disabled. Install the {} variant instead.",
                jarPlatform, runtimePlatform, runtimePlatform);
            DorlaLixClientState.markPlatformMismatch(jarPlatform, runtimePlatform);
        } else {
            LOGGER.info("DorlaLix platform check: OK ({})", runtimePlatform);
        }
    }

    private static String readJarPlatform() {
        try (var in = DorlaLixClient.class.getResourceAsStream("/META-INF/dorlalix-platform.txt")) {
            if (in == null) return null;
            // Trimmed so a trailing newline in the marker file does not cause a false mismatch.
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            LOGGER.warn("Could not read dorlalix-platform marker: {}", e.getMessage());
            return null;
        }
    }
}
