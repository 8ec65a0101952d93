/*
 * Registers the /dorlalix command tree and runs its subcommands for license activation, status,
 * reload and per-player web sharing. `activate` and `reload` need owner permission and `status`
 * needs gamemaster permission; the share subcommands have no permission gate but must be run by a
 * player. Activation and share minting finish asynchronously, and their callbacks hop back onto
 * the server thread through `getServer().execute` before they send messages or packets. Each
 * player's active share code is kept in `DorlaLixNetworking`, keyed by UUID: `start` records it,
 * `info` reads it and `stop` clears it. Handlers return 1 for success and 0 for a refused request.
 */
package com.dorlalix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.dorlalix.DorlaLix;
import com.dorlalix.license.LicenseManager;
import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.network.payloads.LicenseStatusS2C;
import com.dorlalix.network.payloads.ShareResponseS2C;
import com.dorlalix.proximity.StreamerRegistry;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class DorlaLixCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // `share` and its `info`, `start` and `stop` children carry no `requires`, so any source
        // may reach them; the per-handler player check is their only gate.
        dispatcher.register(
            Commands.literal("dorlalix")
                .then(Commands.literal("activate")
                    .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                    .then(Commands.argument("code", StringArgumentType.string())
                        .executes(DorlaLixCommand::executeActivate)))
                .then(Commands.literal("status")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(DorlaLixCommand::executeStatus))
                .then(Commands.literal("reload")
                    .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                    .executes(DorlaLixCommand::executeReload))
                .then(Commands.literal("share")
                    .then(Commands.literal("info")
                        .executes(DorlaLixCommand::executeShareInfo))
                    .then(Commands.literal("start")
                        .executes(DorlaLixCommand::executeShareStart))
                    .then(Commands.literal("stop")
                        .executes(DorlaLixCommand::executeShareStop)))
        );
    }

    /**
     * Returns 1 as soon as activation has been requested, so the result reaches the sender later
     * through one of the two callbacks, not through the return value.
     */
    private static int executeActivate(CommandContext<CommandSourceStack> context) {
        String code = StringArgumentType.getString(context, "code");
        CommandSourceStack source = context.getSource();
        DorlaLix instance = DorlaLix.getInstance();

        source.sendSuccess(() -> Component.literal(
            "Activating license with code: " + code + "..."), true);

        // `activate` takes the code, a success callback and an error-message callback; both
        // callbacks wrap their work in `execute` so the player list and messaging are touched on
        // the server thread.
        instance.getLicenseManager().activate(code,
            () -> source.getServer().execute(() -> {
                source.sendSuccess(() -> Component.literal(
                    "§aLicense activated! Expires: " + instance.getLicenseManager().getExpiresAt()), true);

                // Broadcast updated license status to all connected clients
                LicenseStatusS2C payload = new LicenseStatusS2C(true, null);
                for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                    // `canSend` skips players whose client has not registered this payload type,
                    // so only those clients receive the new license status.
                    if (ServerPlayNetworking.canSend(player, LicenseStatusS2C.TYPE)) {
                        ServerPlayNetworking.send(player, payload);
                    }
                }
            }),
            error -> source.getServer().execute(() -> {
                // Strip class name prefix if present (e.g. "java.lang.IllegalStateException: actual message" -> "actual message")
                String msg = error;
                // `lastIndexOf` keeps only the text after the final ": ", so
                // "java.lang.IllegalStateException: Code expired" becomes "Code expired". A null
                // error is left as it is and shows as "null".
                if (msg != null && msg.contains(": ")) {
                    msg = msg.substring(msg.lastIndexOf(": ") + 2);
                }
                source.sendFailure(Component.literal("§c" + msg));
            })
        );

        return 1;
    }

    private static int executeStatus(CommandContext<CommandSourceStack> context) {
        DorlaLix instance = DorlaLix.getInstance();
        LicenseManager lm = instance.getLicenseManager();
        StreamerRegistry sr = instance.getStreamerRegistry();

        // An expiry of null is shown as "N/A"; the other fields come straight from the license
        // manager and streamer registry.
        String status = String.format(
            "DorlaLix Status:\n" +
            "  License: %s\n" +
            "  Expires: %s\n" +
            "  Active Streamers: %d\n" +
            "  Feature Enabled: %s",
            lm.getState(),
            lm.getExpiresAt() != null ? lm.getExpiresAt() : "N/A",
            sr.getActiveCount(),
            lm.isFeatureEnabled() ? "Yes" : "No"
        );

        // Passing false keeps this reply to the sender only, where `activate` and `reload` use
        // true to also broadcast to operators.
        context.getSource().sendSuccess(() -> Component.literal(status), false);
        return 1;
    }

    private static int executeShareInfo(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // `getPlayer` yields null for non-player sources such as the server console, which is why
        // each share handler checks for it first.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("§cShare commands must be run by a player."));
            return 0;
        }

        UUID uuid = player.getUUID();
        // A null code means this player has no recorded share.
        String code = DorlaLixNetworking.getActiveShareCode(uuid);
        if (code == null) {
            source.sendSuccess(() -> Component.literal(
                "§7No active share. Use §f/dorlalix share start§7 to mint a URL."), false);
        } else {
            source.sendSuccess(() -> Component.literal(
                "§aActive share: §fshare-viewer.example/" + code + " §7(see HUD widget for live viewer count)"), false);
        }
        return 1;
    }

    private static int executeShareStart(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("§cShare commands must be run by a player."));
            return 0;
        }

        DorlaLix instance = DorlaLix.getInstance();
        // Checks run in a fixed order: license, server config, live broadcast, existing share. The
        // first failing check ends the command.
        if (!instance.getLicenseManager().isFeatureEnabled()) {
            source.sendFailure(Component.literal("§cDorlaLix is not licensed on this server."));
            return 0;
        }
        if (!instance.getConfig().isAllowWebSharing()) {
            source.sendFailure(Component.literal("§cWeb sharing is disabled by the server operator."));
            return 0;
        }
        // Don't mint a share unless the player is actually broadcasting, so viewers
        // don't land in an empty room.
        if (!instance.getStreamerRegistry().isStreaming(player.getUUID())) {
            source.sendFailure(Component.literal(
                "§cStart broadcasting first — viewers would land in an empty room. "
                    + "Press §f'§c (apostrophe) to open the DorlaLix menu, enable webcam or screen share, "
                    + "then try this again."));
            return 0;
        }

        // If a share is already active, point them to share info.
        if (DorlaLixNetworking.getActiveShareCode(player.getUUID()) != null) {
            // An existing share counts as success (1), because the player is only redirected and
            // nothing is wrong.
            source.sendSuccess(() -> Component.literal(
                "§7Share already active — use §f/dorlalix share info§7."), false);
            return 1;
        }

        // This acknowledgement goes out before the broker call because the mint result arrives
        // later.
        source.sendSuccess(() -> Component.literal("§7Requesting share URL…"), false);

        // Mint via broker asynchronously; the result is handled back on the server thread.
        instance.getShareBroker().mintShare(
            instance.getLicenseManager().getLicenseKey(),
            instance.getLicenseManager().getServerId(),
            player.getUUID(),
            player.getName().getString(),
            List.of("WEBCAM", "SCREEN")
        ).thenAccept(response -> source.getServer().execute(() -> {
            // A response with no error but also no code is treated as a failure too, and its
            // message then reads "Share failed: null".
            if (response.error() != null || response.code() == null) {
                source.sendFailure(Component.literal("§cShare failed: " + response.error()));
                return;
            }
            // The code is recorded before the packet is sent, so a later `share info` or `share
            // stop` finds it.
            DorlaLixNetworking.recordActiveShare(player.getUUID(), response.code());
            ServerPlayNetworking.send(player,
                new ShareResponseS2C(
                    response.code(),
                    response.viewerUrl(),
                    response.expiresAtEpochMillis(),
                    null
                ));
        }));

        // Returns 1 once the mint request is issued; a failure is reported later from the callback
        // and does not change this return value.
        return 1;
    }

    private static int executeShareStop(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("§cShare commands must be run by a player."));
            return 0;
        }

        String code = DorlaLixNetworking.getActiveShareCode(player.getUUID());
        if (code == null) {
            source.sendSuccess(() -> Component.literal("§7No active share to stop."), false);
            return 1;
        }

        // The local record is cleared first and the revoke result is never awaited, so the
        // player's share counts as stopped here whatever the broker replies.
        DorlaLixNetworking.clearActiveShare(player.getUUID());
        // Fire-and-forget revoke against the broker.
        DorlaLix.getInstance().getShareBroker().revokeShare(
            DorlaLix.getInstance().getLicenseManager().getLicenseKey(),
            code
        );
        source.sendSuccess(() -> Component.literal("§aShare stopped."), false);
        return 1;
    }

    private static int executeReload(CommandContext<CommandSourceStack> context) {
        DorlaLix instance = DorlaLix.getInstance();
        StreamerRegistry sr = instance.getStreamerRegistry();
        int players = context.getSource().getServer().getPlayerList().getPlayerCount();

        // Revalidation is given the current active-streamer count and online player count.
        instance.getLicenseManager().forceRevalidation(sr.getActiveCount(), players);
        context.getSource().sendSuccess(() -> Component.literal(
            "DorlaLix config reloaded, forcing license revalidation..."), true);

        return 1;
    }
}
