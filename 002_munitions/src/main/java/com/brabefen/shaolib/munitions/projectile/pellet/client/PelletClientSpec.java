/*
 * Holds the texture and scale for pellet rendering; the constructor rejects a null texture and any
 * scale that is NaN, infinite, zero or negative.
 */
package com.brabefen.shaolib.munitions.projectile.pellet.client;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record PelletClientSpec(ResourceLocation texture, float scale) {
    public PelletClientSpec(ResourceLocation texture, float scale) {
        this.texture = Objects.requireNonNull(texture, "texture");
        if (!Float.isFinite(scale) || scale <= 0.0F) {
            throw new IllegalArgumentException("scale must be finite and > 0");
        }
        this.scale = scale;
    }
}
