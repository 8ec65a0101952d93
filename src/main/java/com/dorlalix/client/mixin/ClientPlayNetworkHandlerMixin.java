package com.dorlalix.client.mixin;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.update.UpdateState;
import com.dorlalix.network.payloads.HandshakeC2S;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin that hooks into the client-side login handler to send the handshake
 * packet to the server when joining a server.
 */
@Mixin(ClientPacketListener.class)
abstract class ClientPlayNetworkHandlerMixin {

    @Inject(method = "handleLogin", at = @At("TAIL"))
    private void dorlalix$sendHandshakeOnJoin(ClientboundLoginPacket packet, CallbackInfo ci) {
        // State is reset on every login packet, so a server switch starts a fresh handshake.
        DorlaLixClientState.reset();
        UpdateState.resetForNewJoin();

        // Capture current game time for timeout tracking.
        Minecraft mc = Minecraft.getInstance();
        // Game time falls back to 0 when no level is loaded yet; the timeout is measured from this
        // tick.
        long currentTick = mc.level != null ? mc.level.getGameTime() : 0;

        // Build and send handshake payload with version and protocol
        HandshakeC2S handshake = new HandshakeC2S(DorlaLixConstants.MOD_VERSION, DorlaLixConstants.PROTOCOL_VERSION);

        DorlaLixClient.LOGGER.info("[Handshake] Sending to server — version: {}, protocol: {}",
            DorlaLixConstants.MOD_VERSION, DorlaLixConstants.PROTOCOL_VERSION);

        // Sent at TAIL so the vanilla login handling has finished before the payload goes out.
        ClientPlayNetworking.send(handshake);

        // Store pending state
        DorlaLixClientState.setHandshakeSent(currentTick);

        DorlaLixClient.LOGGER.info("[Handshake] State set to PENDING, waiting for response (timeout: {}s)",
            DorlaLixClientState.HANDSHAKE_TIMEOUT_TICKS / 20);
    }
}
