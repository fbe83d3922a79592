/*
 * Supplies the high-explosive shell's default property values and registers them under he_shell
 * through registerCbcLike, which provides the JSON parser and buffer codec. Construction rejects
 * any null section.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.ShaolibMunitions;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

/**
 * High-explosive shell configuration. Holds the five common sections, each read from its own
 * JSON key.
 */
public record HEShellProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage
) implements CbcLikeMunitionProperties {
    /**
     * Registered at class initialisation with the canonical constructor as the factory for parsed
     * and decoded sets.
     */
    public static final MunitionPropertyType<HEShellProperties> TYPE = registerCbcLike(
            ShaolibMunitions.id("he_shell"), HEShellProperties.class, HEShellProperties::fallback, HEShellProperties::new);

    /**
     * Throws NullPointerException naming the first null section, so every instance holds all five.
     */
    public HEShellProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
    }

    /**
     * The shell values of ShrapnelShellProperties.fallback with a CBC shell explosion of power 4.
     */
    private static HEShellProperties fallback() {
        // Same ballistics as the AP shell except durability mass 2 and penetration 1; it flies up
        // to 160 blocks, allows 8 penetrations and 1 ricochet, and deals 30 direct-hit damage with
        // knockback 2.
        return new HEShellProperties(
                new BallisticsProperties(-0.05, 0.01, false, 2.0, 1.0, 1.0, 0.7),
                new RuntimeProperties(160.0, 80, 12),
                new ImpactProperties(0.25, 8, 1, true, true, 0.05, 5.0, 0.1, 0.62, 0.88, 0.25, 0.08, 0.42),
                new EffectProperties(true, true, true, ResourceLocation.fromNamespaceAndPath("createbigcannons", "he_shell"),
                        new ExplosionProperties(ExplosionKind.CBC_SHELL, 4.0f, false, false)),
                new EntityDamageProperties(30.0f, true, false, false, 2.0f)
        );
    }
}
