/*
 * A static facade over one shared ResistanceModifierRegistry. It adapts
 * BodyExplosionResistanceModifier instances to the registry's function type, so callers register,
 * remove and evaluate modifiers by ResourceLocation.
 */
package com.brabefen.shaolib.api.explosion;

import com.brabefen.shaolib.api.util.ResistanceModifierRegistry;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class BodyExplosionResistanceModifierServices {

    /**
     * One instance held by the class and shared by every caller of these static methods.
     */
    private static final ResistanceModifierRegistry<BodyExplosionResistanceModifierContext> REGISTRY =
            new ResistanceModifierRegistry<>();

    private BodyExplosionResistanceModifierServices() {
    }

    public static void register(final ResourceLocation id, final BodyExplosionResistanceModifier modifier) {
        Objects.requireNonNull(modifier, "modifier");
        // The null check comes before the method reference is bound, so a null modifier fails with
        // a named message.
        REGISTRY.register(id, modifier::multiplier);
    }

    public static boolean unregister(final ResourceLocation id) {
        return REGISTRY.unregister(id);
    }

    public static double multiplier(final BodyExplosionResistanceModifierContext context) {
        return REGISTRY.multiplier(context);
    }

    public static double sanitize(final double multiplier) {
        return ResistanceModifierRegistry.sanitize(multiplier);
    }
}
