package com.dorlalix.client.mixin;

import com.dorlalix.client.update.UpdateToastNotifier;

import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * TitleScreen mixin for the update toast notification.
 *
 * Uses @Inject at TAIL of init() only.
 */
@Mixin(TitleScreen.class)
abstract class MixinTitleScreen {

    @Inject(method = "init", at = @At("TAIL"))
    private void dorlalix$showUpdateToast(CallbackInfo ci) {
        // At TAIL of init, which runs again whenever the title screen is rebuilt, so the notifier
        // itself must avoid repeat toasts.
        UpdateToastNotifier.fireIfOutdated();
    }
}
