/*
 * Pairs the client with its current level for non-render callbacks, rejecting a null for either at
 * construction.
 */
package com.brabefen.shaolib.projectile.client;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public record ClientProjectileContext(Minecraft minecraft, ClientLevel level) {
    public ClientProjectileContext {
        Objects.requireNonNull(minecraft, "minecraft");
        Objects.requireNonNull(level, "level");
    }
}
