package com.dorlalix.network;

import com.dorlalix.DorlaLix;
import com.dorlalix.DorlaLixConstants;
import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlock;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;
import com.dorlalix.network.payloads.DisplayStreamingC2S;
import com.dorlalix.network.payloads.HandshakeC2S;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.network.payloads.LicenseStatusS2C;
import com.dorlalix.network.payloads.RequestShareC2S;
import com.dorlalix.network.payloads.RequestTokenC2S;
import com.dorlalix.network.payloads.RevokeShareC2S;
import com.dorlalix.network.payloads.ShareResponseS2C;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.network.payloads.TokenResponseS2C;
import com.dorlalix.network.payloads.ViewersS2C;
import com.dorlalix.network.payloads.VisibilityS2C;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registers and handles all DorlaLix network packets.
 * 
 * Direction conventions for Minecraft:
 * - CLIENT → SERVER = Serverbound (C2S)
 * - SERVER → CLIENT = Clientbound (S2C)
 */
public class DorlaLixNetworking {

    /** Per-player cache of the most-recently-minted share code, keyed by player UUID. */
    private static final Map<UUID, String> ACTIVE_SHARES = new ConcurrentHashMap<>();

    /**
     * Returns null when the player has no recorded code.
     */
    public static String getActiveShareCode(UUID playerUuid) {
        return ACTIVE_SHARES.get(playerUuid);
    }

    /**
     * This removes the cache entry only and does not revoke the code with the share broker.
     */
    public static void clearActiveShare(UUID playerUuid) {
        ACTIVE_SHARES.remove(playerUuid);
    }

    /**
     * Any earlier code for this player is overwritten without being revoked.
     */
    public static void recordActiveShare(UUID playerUuid, String code) {
        ACTIVE_SHARES.put(playerUuid, code);
    }

    /**
     * Registers all payload types.
     */
    public static void registerPayloads() {
        // Serverbound (C2S): Client → Server
        PayloadTypeRegistry.serverboundPlay().register(
            HandshakeC2S.TYPE, HandshakeC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
            RequestTokenC2S.TYPE, RequestTokenC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
            StreamUpdateC2S.TYPE, StreamUpdateC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
            DisplayAppearanceC2S.TYPE, DisplayAppearanceC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
            DisplayStreamingC2S.TYPE, DisplayStreamingC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
            DisplaySettingsC2S.TYPE, DisplaySettingsC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
            RequestShareC2S.TYPE, RequestShareC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
            RevokeShareC2S.TYPE, RevokeShareC2S.CODEC);

        // Clientbound (S2C): Server → Client
        PayloadTypeRegistry.clientboundPlay().register(
            HandshakeResponseS2C.TYPE, HandshakeResponseS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
            TokenResponseS2C.TYPE, TokenResponseS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
            VisibilityS2C.TYPE, VisibilityS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
            ViewersS2C.TYPE, ViewersS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
            LicenseStatusS2C.TYPE, LicenseStatusS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
            ShareResponseS2C.TYPE, ShareResponseS2C.CODEC);
    }

    /**
     * Registers all C2S packet receivers.
     */
    public static void registerReceivers() {
        // Handshake: Client tells server what version it's running
        ServerPlayNetworking.registerGlobalReceiver(HandshakeC2S.TYPE, (payload, context) -> {
            DorlaLix mod = DorlaLix.getInstance();
            ServerPlayer player = context.player();

            DorlaLix.LOGGER.info("[Handshake] Received from {} (UUID: {})", 
                player.getName().getString(), player.getUUID());
            DorlaLix.LOGGER.info("[Handshake] Client version: {}, protocol: {}", 
                payload.modVersion(), payload.protocolVersion());
            DorlaLix.LOGGER.info("[Handshake] Server version: {}, protocol: {}", 
                DorlaLixConstants.MOD_VERSION, DorlaLixConstants.PROTOCOL_VERSION);

            // Check protocol version
            if (payload.protocolVersion() != DorlaLixConstants.PROTOCOL_VERSION) {
                String errorMsg = "Protocol version mismatch. Server: 4, Client: " + payload.protocolVersion();
                DorlaLix.LOGGER.warn("[Handshake] Protocol mismatch — rejecting");
                // A mismatched client is rejected before license validation. The response carries
                // enabled=false, no latest version or release URL, and web sharing false.
                ServerPlayNetworking.send(player, new HandshakeResponseS2C(
                    DorlaLixConstants.MOD_VERSION,
                    DorlaLixConstants.PROTOCOL_VERSION,
                    false,
                    errorMsg,
                    null,
                    null,
                    false
                ));
                return;
            }

            // Validate license, then send response
            mod.getLicenseManager().validateForHandshake(() -> {
                // Send response back on the server thread
                context.player().level().getServer().execute(() -> {
                    // License state is read after validateForHandshake calls back, so these flags
                    // reflect the finished validation.
                    boolean enabled = mod.getLicenseManager().isFeatureEnabled();
                    String message = null;
                    
                    // If an update is required and the server is also unlicensed, the client gets
                    // only the update message.
                    if (mod.getLicenseManager().isUpdateRequired()) {
                        message = "DorlaLix update required (v" + mod.getLicenseManager().getRequiredVersion() + "+)";
                    } else if (!enabled) {
                        message = "DorlaLix is not currently licensed on this server.";
                    }
                    
                    DorlaLix.LOGGER.info("[Handshake] Sending response to {}: licensed={}, message={}", 
                        player.getName().getString(), enabled, message);

                    // Latest version, release URL and the web-sharing flag are only sent once the
                    // protocol check passes.
                    ServerPlayNetworking.send(player, new HandshakeResponseS2C(
                        DorlaLixConstants.MOD_VERSION,
                        DorlaLixConstants.PROTOCOL_VERSION,
                        enabled,
                        message,
                        mod.getLicenseManager().getLatestVersion(),
                        mod.getLicenseManager().getReleaseUrl(),
                        mod.getConfig().isAllowWebSharing()
                    ));
                });
            });
        });

        // RequestShare: Player wants to mint a shareable viewer code.
        ServerPlayNetworking.registerGlobalReceiver(RequestShareC2S.TYPE, (payload, context) -> {
            DorlaLix mod = DorlaLix.getInstance();
            ServerPlayer player = context.player();

            // The checks run in order: license, server config, then broadcasting. The first one
            // that fails answers with a null code and URL and an expiry of 0.
            if (!mod.getLicenseManager().isFeatureEnabled()) {
                ServerPlayNetworking.send(player, new ShareResponseS2C(null, null, 0, "DorlaLix is not licensed on this server."));
                return;
            }
            if (!mod.getConfig().isAllowWebSharing()) {
                ServerPlayNetworking.send(player, new ShareResponseS2C(null, null, 0, "Web sharing is disabled by the server operator."));
                return;
            }
            // Refuse to mint a share for a player who isn't currently broadcasting.
            if (!mod.getStreamerRegistry().isStreaming(player.getUUID())) {
                ServerPlayNetworking.send(player, new ShareResponseS2C(
                    null, null, 0, "Start broadcasting first — viewers would see an empty room."));
                return;
            }

            // Revoke any prior code the player already had — only one shareable
            // code per streamer at a time.
            String prior = ACTIVE_SHARES.get(player.getUUID());
            if (prior != null) {
                // The entry is removed before the revoke so that the put after minting returns
                // null instead of the prior code. This keeps the same code from being revoked a
                // second time.
                ACTIVE_SHARES.remove(player.getUUID());
                mod.getShareBroker().revokeShare(mod.getLicenseManager().getLicenseKey(), prior);
            }

            // The map is a ConcurrentHashMap, so the put and revoke in thenAccept can run on
            // whatever thread completes the future. Only the packet send is moved onto the server
            // thread.
            mod.getShareBroker()
                .mintShare(
                    mod.getLicenseManager().getLicenseKey(),
                    mod.getLicenseManager().getServerId(),
                    player.getUUID(),
                    player.getName().getString(),
                    payload.kinds()
                )
                .thenAccept(resp -> {
                    // On an error or a null code the cache is left as it is, with any prior code
                    // already removed above. The response is still forwarded so the client sees
                    // the error.
                    if (resp.error() == null && resp.code() != null) {
                        // A code minted for an earlier request that finished first is revoked, so
                        // only one code per streamer stays live.
                        String replaced = ACTIVE_SHARES.put(player.getUUID(), resp.code());
                        if (replaced != null) {
                            mod.getShareBroker().revokeShare(mod.getLicenseManager().getLicenseKey(), replaced);
                        }
                    }
                    // Send the response on the server thread.
                    context.player().level().getServer().execute(() ->
                        ServerPlayNetworking.send(context.player(), new ShareResponseS2C(
                            resp.code(), resp.viewerUrl(), resp.expiresAtEpochMillis(), resp.error()
                        ))
                    );
                });
        });

        ServerPlayNetworking.registerGlobalReceiver(RevokeShareC2S.TYPE, (payload, context) -> {
            DorlaLix mod = DorlaLix.getInstance();
            ServerPlayer player = context.player();
            // Only revoke the player's own code — a player can't pull another
            // player's share out of the cache regardless of what they send.
            String cached = ACTIVE_SHARES.get(player.getUUID());
            // The code must equal the player's own cached code. A stale, foreign or null code is
            // ignored silently, and no response goes back to the client.
            if (cached != null && cached.equals(payload.code())) {
                ACTIVE_SHARES.remove(player.getUUID());
                mod.getShareBroker().revokeShare(mod.getLicenseManager().getLicenseKey(), payload.code());
            }
        });

        // RequestToken: Viewer wants a stream access token.
        ServerPlayNetworking.registerGlobalReceiver(RequestTokenC2S.TYPE, (payload, context) -> {
            DorlaLix mod = DorlaLix.getInstance();

            // Check if feature is enabled
            if (!mod.getLicenseManager().isFeatureEnabled()) {
                // Unlicensed requests get nulls for token, URL and room, with an expiry of 0.
                ServerPlayNetworking.send(context.player(), new TokenResponseS2C(
                    null, null, null, 0, "DorlaLix is not licensed on this server."
                ));
                return;
            }

            ServerPlayer player = context.player();

            mod.getTokenBroker()
                .requestToken(
                    mod.getLicenseManager().getLicenseKey(),
                    mod.getLicenseManager().getServerId(),
                    player.getUUID(),
                    player.getName().getString()
                )
                .thenAccept(response -> {
                    // Send response back on the server thread
                    context.player().level().getServer().execute(() -> {
                        // The broker's error field is forwarded unchanged, and a response is sent
                        // even when it is set.
                        ServerPlayNetworking.send(context.player(), new TokenResponseS2C(
                            response.token(),
                            response.serverUrl(),
                            response.roomName(),
                            response.expiresIn(),
                            response.error()
                        ));
                    });
                });
        });

        // StreamUpdate: Client notifies server of stream state changes
        ServerPlayNetworking.registerGlobalReceiver(StreamUpdateC2S.TYPE, (payload, context) -> {
            DorlaLix mod = DorlaLix.getInstance();

            // Only starting a stream is blocked while unlicensed. A stop still reaches the
            // registry and the session log, so a streamer can always go off-air and have the end
            // recorded.
            if (!mod.getLicenseManager().isFeatureEnabled() && payload.streaming()) {
                DorlaLix.LOGGER.debug("Rejected stream update from {} — license expired",
                    context.player().getName().getString());
                return;
            }

            mod.getStreamerRegistry().update(
                context.player(),
                payload.streaming(),
                payload.trackTypes()
            );

            // Record in session log
            if (mod.getSessionLog() != null) {
                ServerPlayer player = context.player();
                // Track types are recorded only when a stream starts. The end record takes only
                // the UUID and name.
                if (payload.streaming()) {
                    mod.getSessionLog().recordStart(player.getUUID(), player.getName().getString(), payload.trackTypes());
                } else {
                    mod.getSessionLog().recordEnd(player.getUUID(), player.getName().getString());
                }
            }
        });

        // DisplayAppearance: Client requests a visual appearance change for a DisplayBlock
        ServerPlayNetworking.registerGlobalReceiver(DisplayAppearanceC2S.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            ServerLevel level = player.level();
            BlockPos pos = payload.pos();
            int ordinal = payload.appearanceOrdinal();

            // Validate: player must be within 64 blocks of the display block
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0 * 64.0) {
                return;
            }

            // Validate: ordinal must be a valid appearance
            DisplayAppearance[] appearances = DisplayAppearance.values();
            // Ordinals outside 0..length-1 are dropped before indexing appearances, so a bad value
            // never throws.
            if (ordinal < 0 || ordinal >= appearances.length) {
                return;
            }

            // Validate: block at position must be a DorlaLix DisplayBlock
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof DisplayBlock)) {
                return;
            }

            // Only the APPEARANCE property changes, and the block entity is not touched.
            level.setBlockAndUpdate(pos, state.setValue(DisplayBlock.APPEARANCE, appearances[ordinal]));
        });

        // DisplayStreaming: Client notifies server that a DisplayBlock's streaming state changed
        ServerPlayNetworking.registerGlobalReceiver(DisplayStreamingC2S.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            ServerLevel level = player.level();
            BlockPos pos = payload.pos();
            boolean streaming = payload.streaming();

            // Validate: player must be within 64 blocks of the display block
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0 * 64.0) {
                return;
            }

            // Validate: block at position must be a DorlaLix DisplayBlock
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof DisplayBlock)) {
                return;
            }

            // Set the block entity's trackId binding
            BlockEntity be = level.getBlockEntity(pos);
            // Without a DisplayBlockEntity at pos, the binding and the client update are skipped.
            // The STREAMING blockstate is still updated below.
            if (be instanceof DisplayBlockEntity displayBe) {
                // Streaming with a null trackId keeps the current binding. The STREAMING
                // blockstate below still changes to true.
                if (streaming && payload.trackId() != null) {
                    displayBe.bindStream(payload.trackId());
                } else if (!streaming) {
                    displayBe.bindStream(null);
                }
                // Send a block update so nearby clients receive the new state
                level.sendBlockUpdated(pos, state, state, 2);
            }

            // Update STREAMING blockstate if it changed
            if (state.getValue(DisplayBlock.STREAMING) != streaming) {
                // The state read before binding is reused, so only STREAMING changes. When the
                // value already matches, no block update is sent.
                level.setBlockAndUpdate(pos, state.setValue(DisplayBlock.STREAMING, streaming));
            }
        });

        // DisplaySettings: Client pushes adjusted display settings for a single display
        // (size, brightness, opacity, rotation, pitch, projection distance, horizontal offset,
        // audio mode, auto-connect) and the server stores them on the BlockEntity.
        ServerPlayNetworking.registerGlobalReceiver(DisplaySettingsC2S.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            ServerLevel level = player.level();
            BlockPos pos = payload.pos();

            // This uses the same range rule as the other display handlers. The squared distance to
            // the block centre is compared with 64 * 64 = 4096, so no square root is needed.
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0 * 64.0) {
                return;
            }
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof DisplayBlock)) {
                return;
            }
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof DisplayBlockEntity displayBe) {
                // Values are passed to the setters exactly as the client sent them.
                displayBe.setDisplaySize(payload.displayWidth(), payload.displayHeight());
                displayBe.setBrightness(payload.brightness());
                displayBe.setOpacity(payload.opacity());
                displayBe.setRotation(payload.rotation());
                displayBe.setPitch(payload.pitch());
                displayBe.setProjectionDistance(payload.projectionDistance());
                displayBe.setHorizontalOffset(payload.horizontalOffset());

                // audio mode — validate the enum name; ignore if unknown.
                try {
                    // valueOf is case-sensitive. An unknown name keeps the previous audio mode,
                    // and the other settings are still applied.
                    displayBe.setAudioMode(DisplayBlockEntity.AudioMode.valueOf(payload.audioMode()));
                } catch (IllegalArgumentException ignored) {}

                // Auto-connect is applied whether or not the audio mode name parsed.
                displayBe.setAutoConnect(payload.autoConnect());

                // Send a block update so nearby clients pick up the change.
                level.sendBlockUpdated(pos, state, state, 2);
            }
        });
    }
}
