package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.ShaolibMunitions;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

/**
 * Configuration of one shrapnel pellet. Holds the five common sections, each read from its own
 * JSON key.
 */
public record ShrapnelPelletProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage
) implements CbcLikeMunitionProperties {
    public static final MunitionPropertyType<ShrapnelPelletProperties> TYPE = registerCbcLike(
            ShaolibMunitions.id("shrapnel_pellet"), ShrapnelPelletProperties.class, ShrapnelPelletProperties::fallback, ShrapnelPelletProperties::new);

    public ShrapnelPelletProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
    }

    /**
     * A light pellet that flies 64 blocks, lingers 20 ticks after a hit and never explodes. Damage
     * does not grant immunity, so many pellets can hit one target in a tick.
     */
    private static ShrapnelPelletProperties fallback() {
        return new ShrapnelPelletProperties(
                new BallisticsProperties(-0.05, 0.01, false, 0.5, 0.5, 0.5, 0.7),
                new RuntimeProperties(64.0, 20, 0),
                new ImpactProperties(0.25, 1, 1, true, true, 0.05, 5.0, 0.1, 0.5, 0.75, 0.2, 0.05, 0.18),
                new EffectProperties(true, false, false, ResourceLocation.fromNamespaceAndPath("createbigcannons", "shrapnel_burst"),
                        new ExplosionProperties(ExplosionKind.NONE, 0.0f, false, true)),
                new EntityDamageProperties(5.0f, false, true, false, 0.025f)
        );
    }
}
