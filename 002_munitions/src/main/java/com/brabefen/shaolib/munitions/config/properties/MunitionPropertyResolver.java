/*
 * Defines how a projectile's munition properties are found, with three ways to build that lookup:
 * the currently configured values for a type, one fixed instance, or values decoded from a string
 * stored on the projectile. The encoded form parses JSON once per projectile and caches the
 * result. It falls back to the configured values when the string is blank or cannot be read.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataAccessor;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.MunitionConfigManager;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface MunitionPropertyResolver<P extends MunitionProperties> {

    P resolve(ProjectileInstance projectile);

    /**
     * Reads the config on every call, so results follow config changes; the projectile argument is
     * not used.
     */
    static <P extends MunitionProperties> MunitionPropertyResolver<P> configured(MunitionPropertyType<P> propertyType) {
        MunitionPropertyType<P> checkedType = Objects.requireNonNull(propertyType, "propertyType");
        return projectile -> MunitionConfigManager.properties(checkedType);
    }

    /**
     * Returns the same instance for every projectile.
     */
    static <P extends MunitionProperties> MunitionPropertyResolver<P> fixed(P properties) {
        P checkedProperties = Objects.requireNonNull(properties, "properties");
        return projectile -> checkedProperties;
    }

    /**
     * Encoded JSON may name a "template" id whose configured properties become the base in place
     * of the type's own, and may put changes under "overrides". Without an "overrides" object, the
     * whole root is treated as overrides. For example, {"template":"ns:x","overrides":{...}}
     * parses the inner object over the values of ns:x.
     */
    static <P extends MunitionProperties> MunitionPropertyResolver<P> encodedJson(
            MunitionPropertyType<P> propertyType,
            ProjectileDataAccessor<String> encodedProperties
    ) {
        MunitionPropertyType<P> checkedType = Objects.requireNonNull(propertyType, "propertyType");
        ProjectileDataAccessor<String> checkedAccessor = Objects.requireNonNull(encodedProperties, "encodedProperties");
        // Weak keys let entries go once a projectile is no longer referenced, and the lock
        // serializes access to the unsynchronized map. A cached result is never recomputed, so
        // later changes to the stored string or the config are not seen for that projectile.
        Map<ProjectileInstance, P> cache = new WeakHashMap<>();
        return projectile -> {
            synchronized (cache) {
                return cache.computeIfAbsent(projectile, key -> {
                    String encoded = key.get(checkedAccessor);
                    if (encoded.isBlank()) {
                        return MunitionConfigManager.properties(checkedType);
                    }
                    try {
                        JsonObject root = JsonParser.parseString(encoded).getAsJsonObject();
                        P fallback = MunitionConfigManager.properties(checkedType);
                        if (root.has("template")) {
                            // tryParse returns null for a malformed id, which keeps the type's
                            // configured base instead of failing.
                            ResourceLocation template = ResourceLocation.tryParse(root.get("template").getAsString());
                            if (template != null) {
                                fallback = MunitionConfigManager.properties(template, checkedType);
                            }
                        }
                        JsonObject overrides = root.has("overrides") && root.get("overrides").isJsonObject()
                                ? root.getAsJsonObject("overrides")
                                : root;
                        return checkedType.parse(overrides, fallback);
                    } catch (RuntimeException e) {
                        ShaolibMunitions.LOGGER.warn("Could not read encoded properties for {}; using configured defaults", checkedType.id(), e);
                        return MunitionConfigManager.properties(checkedType);
                    }
                });
            }
        };
    }
}
