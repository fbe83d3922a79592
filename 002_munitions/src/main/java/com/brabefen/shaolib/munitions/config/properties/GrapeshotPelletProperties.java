/*
 * Supplies default values for one grapeshot pellet and registers them under grapeshot_pellet
 * through registerCbcLike, which also provides the JSON parser and buffer codec. Construction
 * rejects any null section.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.ShaolibMunitions;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

/**
 * Configuration of one grapeshot pellet. Holds the five common sections, each read from its own
 * JSON key.
 */
public record GrapeshotPelletProperties(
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
    public static final MunitionPropertyType<GrapeshotPelletProperties> TYPE = registerCbcLike(
            ShaolibMunitions.id("grapeshot_pellet"), GrapeshotPelletProperties.class, GrapeshotPelletProperties::fallback, GrapeshotPelletProperties::new);

    /**
     * Throws NullPointerException naming the first null section, so every instance holds all five.
     */
    public GrapeshotPelletProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
    }

    /**
     * Heavier and harder-hitting than a shrapnel pellet, flying 48 blocks; never explodes.
     */
    private static GrapeshotPelletProperties fallback() {
        // A pellet is discarded after 48 blocks and lingers 20 ticks once stopped or 0 after
        // detonation; its explosion is NONE with power 0, impact allows 1 penetration and 1
        // ricochet, trail smoke and flyby sound are off, and it deals 8 damage with
        // ignoresInvulnerability set and knockback 0.025.
        return new GrapeshotPelletProperties(
                new BallisticsProperties(-0.05, 0.01, false, 1.0, 1.0, 0.5, 0.7),
                new RuntimeProperties(48.0, 20, 0),
                new ImpactProperties(0.25, 1, 1, true, true, 0.05, 5.0, 0.1, 0.5, 0.75, 0.2, 0.05, 0.18),
                new EffectProperties(true, false, false, ResourceLocation.fromNamespaceAndPath("createbigcannons", "grapeshot_burst"),
                        new ExplosionProperties(ExplosionKind.NONE, 0.0f, false, true)),
                new EntityDamageProperties(8.0f, false, true, false, 0.025f)
        );
    }
}
