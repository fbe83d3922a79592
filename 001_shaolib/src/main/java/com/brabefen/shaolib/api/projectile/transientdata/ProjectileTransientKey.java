/*
 * Pairs a resource id with a Class that casts values stored under it. Record equality uses both
 * fields, so one id with two classes gives two distinct keys.
 */
package com.brabefen.shaolib.api.projectile.transientdata;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ProjectileTransientKey<T>(ResourceLocation id, Class<T> type) {

    public ProjectileTransientKey {
        id = Objects.requireNonNull(id, "id");
        type = Objects.requireNonNull(type, "type");
    }

    public static <T> ProjectileTransientKey<T> create(ResourceLocation id, Class<T> type) {
        return new ProjectileTransientKey<>(id, type);
    }

}
