package com.brabefen.shaolib.api.projectile.data;

import java.util.Objects;

import net.minecraft.core.HolderLookup;

/**
 * Context available while serializing projectile data.
 *
 * @param registries registry-backed Minecraft data access
 */
public record ProjectileSerializationContext(HolderLookup.Provider registries) {
    /**
     * Registries are required, so save and load hooks can always rely on them.
     */
    public ProjectileSerializationContext {
        Objects.requireNonNull(registries, "registries");
    }
}
