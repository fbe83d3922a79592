package com.brabefen.shaolib.munitions.config;

import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Pairs a property-set id with its properties, rejecting nulls; snapshot produces these entries
 * and applySyncedProperties consumes them.
 */
public record MunitionPropertyEntry(ResourceLocation id, MunitionProperties properties) {
    public MunitionPropertyEntry {
        id = Objects.requireNonNull(id, "id");
        properties = Objects.requireNonNull(properties, "properties");
    }
}
