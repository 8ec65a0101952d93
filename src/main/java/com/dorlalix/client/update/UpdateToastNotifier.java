package com.dorlalix.client.update;

import com.dorlalix.client.compat.UpdateUiCompat;

import net.minecraft.network.chat.Component;

/**
 * Fires a game toast (via {@link UpdateUiCompat}) when an update is detected,
 * but at most once per session.
 */
public final class UpdateToastNotifier {

    private UpdateToastNotifier() {}

    /**
     * Shows a toast if an update is available and the toast hasn't been shown
     * yet this session.
     */
    public static void fireIfOutdated() {
        // A toast is shown only while the state is outdated and only once per session, because the
        // flag below is never reset.
        if (!UpdateState.isOutdated() || UpdateState.isToastShownThisSession()) return;

        String latest = UpdateState.getLatestVersion();
        String url = UpdateState.getReleaseUrl();
        // No toast without a version number to show, and the shown flag stays unset, so a later
        // call may still fire.
        if (latest == null) return;

        Component title = Component.literal("DorlaLix update available");
        Component description = Component.literal(
                url != null ? latest + " — see " + url : latest);
        UpdateUiCompat.addUpdateToast(title, description);
        // The flag is set only after the toast is queued.
        UpdateState.markToastShown();
    }
}
