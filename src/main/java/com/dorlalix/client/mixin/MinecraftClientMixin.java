package com.dorlalix.client.mixin;

import com.dorlalix.client.livekit.DorlaLixMedia;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin that runs DorlaLix media work at the TAIL of each client tick.
 */
@Mixin(Minecraft.class)
abstract class MinecraftClientMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void dorlalix$processTextureUploads(CallbackInfo ci) {
        // Runs once per client tick at TAIL, after vanilla tick work, separate from the
        // per-render-frame video flush.
        DorlaLixMedia.tick();
    }
}
