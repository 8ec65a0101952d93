/*
 * Handles every server-to-client DorlaLix payload by copying its fields into DorlaLixClientState,
 * driving the DorlaLixMedia backend, and posting chat notices. Handlers share state through
 * DorlaLixClientState. The pending camera and screen start flags are read and cleared when a token
 * arrives. The stored token, URL and room are reused by the visibility handler to reconnect or, if
 * no token is held, to request one. Update notices depend on UpdateState, which the handshake
 * handler fills before checking it.
 */
package com.dorlalix.client.network;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.compat.UpdateUiCompat;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.update.UpdateState;
import com.dorlalix.client.update.UpdateToastNotifier;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.network.payloads.LicenseStatusS2C;
import com.dorlalix.network.payloads.RequestTokenC2S;
import com.dorlalix.network.payloads.ShareResponseS2C;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.network.payloads.TokenResponseS2C;
import com.dorlalix.network.payloads.ViewersS2C;
import com.dorlalix.network.payloads.VisibilityS2C;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Registers client-side handlers for every server-to-client DorlaLix payload; each handler
 * updates DorlaLixClientState and, where relevant, the media backend and chat.
 */
public class DorlaLixClientNetworking {

    public static void registerReceivers() {
        // Handshake reply: records that a response arrived, plus the license flag, server version
        // and web-sharing permission, before the update check below reads its own data.
        ClientPlayNetworking.registerGlobalReceiver(HandshakeResponseS2C.TYPE, (payload, context) -> {
            DorlaLixClient.LOGGER.info("[Handshake] Response received from server!");
            DorlaLixClient.LOGGER.info("[Handshake] Server version: {}, protocol: {}",
                    payload.serverModVersion(), payload.protocolVersion());
            DorlaLixClient.LOGGER.info("[Handshake] License valid: {}", payload.licenseValid());
            if (payload.message() != null) {
                DorlaLixClient.LOGGER.info("[Handshake] Server message: {}", payload.message());
            }

            DorlaLixClientState.setHandshakeState(DorlaLixClientState.HandshakeState.RECEIVED);
            DorlaLixClientState.setLicenseValid(payload.licenseValid());
            DorlaLixClientState.setServerModVersion(payload.serverModVersion());
            DorlaLixClientState.setServerAllowsWebSharing(payload.allowWebSharing());

            // Only warns when the server both sent a message and reported an invalid license; a
            // message with a valid license is only logged at info level above.
            if (payload.message() != null && !payload.licenseValid()) {
                DorlaLixClient.LOGGER.warn("[Handshake] Features disabled: {}", payload.message());
            }

            // Refresh the latest-version data on every join, then show the toast and,
            // once per join, the chat notice if an update is available.
            UpdateState.populate(payload.latestVersion(), payload.releaseUrl(), false);
            // The toast is fired on every handshake, subject to UpdateToastNotifier's own checks,
            // while the chat notice below also needs an outdated version, no notice yet this join,
            // and the notify-on-join setting.
            UpdateToastNotifier.fireIfOutdated();
            if (UpdateState.isOutdated() && !UpdateState.isChatShownForCurrentJoin()
                    && DorlaLixClientConfig.isNotifyOnJoin()) {
                // If the player is not yet available, nothing is printed, but the notice is still
                // marked shown, so it is skipped rather than retried for this join.
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    Component msg = UpdateUiCompat
                            .buildUpdateChatMessage(UpdateState.getLatestVersion(), UpdateState.getReleaseUrl());
                    mc.player.sendSystemMessage(msg);
                }
                UpdateState.markChatShown();
            }

            DorlaLixClient.LOGGER.info("[Handshake] State updated — handshake: RECEIVED, license: {}, latest: {}", payload.licenseValid(), payload.latestVersion());
        });

        // Token reply: stores the connection details, connects the media backend, then completes
        // any camera or screen start that was waiting for this token.
        ClientPlayNetworking.registerGlobalReceiver(TokenResponseS2C.TYPE, (payload, context) -> {
            Minecraft mc = Minecraft.getInstance();
            // On error, nothing is stored and no connection is attempted; the chat message appears
            // only if a start was pending, so any other failed request shows only in the log.
            if (payload.error() != null) {
                DorlaLixClient.LOGGER.error("Token request failed: {}", payload.error());
                // Clear any deferred-start intent — we can't proceed anywhere.
                boolean wasCameraPending = DorlaLixClientState.isPendingCameraStart();
                boolean wasScreenPending = DorlaLixClientState.isPendingScreenStart();
                DorlaLixClientState.setPendingCameraStart(false);
                DorlaLixClientState.setPendingScreenStart(false);
                if ((wasCameraPending || wasScreenPending) && mc.player != null) {
                    // Surface the error in chat so the player knows why the stream didn't start.
                    mc.player.sendSystemMessage(Component.literal("§cDorlaLix: couldn't start stream — " + payload.error()));
                }
                return;
            }
            // These stored values let the visibility handler reconnect later without asking for a
            // new token.
            DorlaLixClientState.setLiveKitToken(payload.token());
            DorlaLixClientState.setLiveKitServerUrl(payload.serverUrl());
            DorlaLixClientState.setLiveKitRoomName(payload.roomName());

            // Bring up the media backend before connecting.
            DorlaLixMedia.ensureInitialized();

            // Connecting is skipped if initialization did not succeed, but the pending flags below
            // are still applied, so the UI state can show a stream that has no connection.
            if (DorlaLixMedia.isInitialized()) {
                DorlaLixMedia.connect(payload.serverUrl(), payload.token());
            }

            // Both flags are read here, before either is cleared, so the combined update below
            // knows what came online.
            boolean pendingCamera = DorlaLixClientState.isPendingCameraStart();
            boolean pendingScreen = DorlaLixClientState.isPendingScreenStart();

            // Flip local UI state before publishing.
            if (pendingCamera) {
                // Example track id: "camera-" followed by the player's UUID string. With no
                // player, the camera is flagged on but no track id is set.
                DorlaLixClientState.setCameraOn(true);
                if (mc.player != null) {
                    DorlaLixClientState.setLocalCameraTrackId(
                        "camera-" + mc.player.getUUID().toString());
                }
                DorlaLixClientState.setPendingCameraStart(false);
            }
            if (pendingScreen) {
                DorlaLixClientState.setScreenSharing(true);
                if (mc.player != null) {
                    DorlaLixClientState.setLocalScreenTrackId(
                        "screen-" + mc.player.getUUID().toString());
                }
                DorlaLixClientState.setPendingScreenStart(false);
            }

            // Publishing depends on the connect call above having left the backend connected;
            // otherwise nothing is published here, although the local state already says it is on.
            if (pendingCamera && DorlaLixMedia.isConnected()) {
                DorlaLixMedia.publishCamera();
            }
            if (pendingScreen && DorlaLixMedia.isConnected()) {
                DorlaLixMedia.publishScreen();
            }

            // Fire one combined StreamUpdateC2S if anything came online.
            if (pendingCamera || pendingScreen) {
                // Sent once after both flags are applied, so starting camera and screen together
                // produces a single update carrying both active track types.
                ClientPlayNetworking.send(
                    new StreamUpdateC2S(
                        DorlaLixClientState.isStreaming(),
                        DorlaLixClientState.getActiveTrackTypes()
                    )
                );
            }

            DorlaLixClient.LOGGER.info("LiveKit token received — room: {}, expires in {}s", payload.roomName(), payload.expiresIn());
        });

        ClientPlayNetworking.registerGlobalReceiver(ViewersS2C.TYPE, (payload, context) -> {
            // Replaces the whole viewer list that the HUD reads, rather than merging into it.
            DorlaLixClientState.setViewerNames(payload.viewerNames());
        });

        ClientPlayNetworking.registerGlobalReceiver(VisibilityS2C.TYPE, (payload, context) -> {
            // Visible streamer: records it for the HUD, then makes sure this client can subscribe,
            // either by asking for a token or by reconnecting with the one it already holds.
            if (payload.visible()) {
                DorlaLixClientState.addVisibleStreamer(
                        payload.streamerUuid(), payload.streamerName(), payload.trackTypes()
                );
                DorlaLixClient.LOGGER.info("Streamer visible: {} ({})", payload.streamerName(), payload.trackTypes());
                // Subscribe: ensure we're connected and have a token
                DorlaLixMedia.ensureInitialized();
                if (DorlaLixClientState.getLiveKitToken() == null) {
                    Minecraft client = Minecraft.getInstance();
                    if (client.player != null) {
                        // Requests a token with purpose "view". The reply goes to the token
                        // handler above, which connects; with no pending flags, it publishes
                        // nothing.
                        ClientPlayNetworking.send(new RequestTokenC2S(client.player.getUUID(), "view"));
                    }
                } else if (DorlaLixMedia.isInitialized() && !DorlaLixMedia.isConnected()) {
                    // Reuses the stored URL and token. If the backend is already connected, or not
                    // initialized, no connect call is made here.
                    DorlaLixMedia.connect(
                            DorlaLixClientState.getLiveKitServerUrl(),
                            DorlaLixClientState.getLiveKitToken()
                    );
                }
            } else {
                // Leaving range only drops the streamer from state; the media connection is left
                // as is.
                DorlaLixClientState.removeVisibleStreamer(payload.streamerUuid());
                DorlaLixClient.LOGGER.debug("Streamer left range: {}", payload.streamerName());
            }
        });

        // Share reply: on error, clears any active share and reports the reason; on success,
        // stores the share and copies its URL.
        ClientPlayNetworking.registerGlobalReceiver(ShareResponseS2C.TYPE, (payload, context) -> {
            Minecraft mc = Minecraft.getInstance();
            if (payload.error() != null) {
                DorlaLixClient.LOGGER.warn("Share request rejected: {}", payload.error());
                DorlaLixClientState.clearActiveShare();
                // Tell the player in chat why sharing failed.
                if (mc.player != null) {
                    mc.player.sendSystemMessage(Component.literal("§cShare to web: " + payload.error()));
                }
                return;
            }
            // The expiry is an epoch-milliseconds timestamp, stored as received.
            DorlaLixClientState.setActiveShareCode(payload.code());
            DorlaLixClientState.setActiveShareUrl(payload.viewerUrl());
            DorlaLixClientState.setActiveShareExpiresAt(payload.expiresAtEpochMillis());
            DorlaLixClientState.setWebSharingActive(true);
            DorlaLixClient.LOGGER.info("Share minted: code={} url={}", payload.code(), payload.viewerUrl());

            // Auto-copy the share URL to the clipboard and confirm in chat.
            mc.keyboardHandler.setClipboard(payload.viewerUrl());
            // The chat confirmation needs a player, but the clipboard copy above does not.
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(
                    "§aShare URL copied to clipboard: §f" + payload.viewerUrl()));
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(LicenseStatusS2C.TYPE, (payload, context) -> {
            // License status change sent after the handshake; it flips features on or tears
            // streaming down.
            DorlaLixClient.LOGGER.info("[License] Server license status update: valid={}", payload.licenseValid());

            if (payload.licenseValid()) {
                // Activation only sets the flag; it does not connect or restart any stream.
                DorlaLixClientState.setLicenseValid(true);
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.sendSystemMessage(Component.literal("§aDorlaLix license activated! Press ' to open the menu."));
                }
                DorlaLixClient.LOGGER.info("[License] License activated — features enabled");
            } else {
                // Stop any local camera/screen publishing and disconnect.
                if (DorlaLixMedia.isInitialized()) {
                    // Both tracks are unpublished before disconnecting, and only when the backend
                    // was initialized.
                    DorlaLixMedia.unpublishCamera();
                    DorlaLixMedia.unpublishScreen();
                    DorlaLixMedia.disconnect();
                }
                // Tell the server the stream stopped before clearing local state.
                if (DorlaLixClientState.isStreaming()) {
                    // A stop with no track types. It is checked before revokeStreaming, because
                    // the check must see the state from before the revocation.
                    ClientPlayNetworking.send(
                        new StreamUpdateC2S(false,
                            List.of()));
                }
                DorlaLixClientState.revokeStreaming();
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.sendSystemMessage(Component.translatable("dorlalix.license.revoked"));
                }
                DorlaLixClient.LOGGER.warn("[License] Streaming revoked — license expired");
            }
        });
    }
}
