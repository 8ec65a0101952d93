// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile: a player's UUID and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
