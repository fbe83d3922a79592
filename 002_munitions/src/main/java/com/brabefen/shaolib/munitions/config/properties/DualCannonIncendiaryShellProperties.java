/*
 * Describes the dual-cannon incendiary HE shell: the seven sections of DualCannonShellProperties
 * plus two fire values, registered under normal_incendiary_he_shell with its own parser and codec.
 * Parsing and encoding turn the record into a plain DualCannonShellProperties through shell(), let
 * that class handle the seven sections, then rebuild with of() and add the fire values. The
 * defaults start from DualCannonShellProperties.normalHeFallback(), so that default's sections
 * carry over except for the rebuilt effect block.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import static com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

/**
 * Dual-cannon incendiary HE shell: the seven dual-cannon sections plus the chance (0 to 1) and
 * range in blocks of the fires its detonation starts through IncendiaryEffectService.
 */
public record DualCannonIncendiaryShellProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        DualCannonLaunchProperties dualCannon,
        DualCannonImpactProperties dualImpact,
        float fireChance,
        int fireRange
) implements DualCannonMunitionProperties {
    /**
     * Unlike the CBC-like types this one passes its own fromJson, write and read, because the two
     * fire fields sit outside the shared sections.
     */
    public static final MunitionPropertyType<DualCannonIncendiaryShellProperties> NORMAL_INCENDIARY_HE_SHELL_TYPE =
            MunitionPropertyTypes.register(new MunitionPropertyType<>(
                    ShaolibMunitions.id("normal_incendiary_he_shell"),
                    DualCannonIncendiaryShellProperties.class,
                    DualCannonIncendiaryShellProperties::fallback,
                    DualCannonIncendiaryShellProperties::fromJson,
                    DualCannonIncendiaryShellProperties::write,
                    DualCannonIncendiaryShellProperties::read
            ));

    /**
     * Only the seven sections are checked for null; the two fire values are primitives.
     */
    public DualCannonIncendiaryShellProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
        dualCannon = Objects.requireNonNull(dualCannon, "dualCannon");
        dualImpact = Objects.requireNonNull(dualImpact, "dualImpact");
    }

    /**
     * The normal HE shell's values with its own effect block and a fire-starting explosion.
     */
    private static DualCannonIncendiaryShellProperties fallback() {
        // Ballistics, runtime, impact, damage and both dual-cannon sections are taken unchanged
        // from the normal HE default; only the effects are rebuilt below.
        DualCannonShellProperties he = DualCannonShellProperties.normalHeFallback();
        EffectProperties effects = he.effects();
        ExplosionProperties explosion = effects.explosion();
        // Hit effects, trail smoke, flyby sound and the explosion's kind, power and noEffects are
        // carried over; the effect entity becomes the cbcmoreshells incendiary shell, the
        // explosion's fire flag is set true, and the fire defaults are a 0.3 chance and a range of
        // 3.
        return new DualCannonIncendiaryShellProperties(
                he.ballistics(),
                he.runtime(),
                he.impact(),
                new EffectProperties(effects.blockHitEffects(), effects.trailSmoke(), effects.flybySound(),
                        ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "normal_incendiary_he_shell"),
                        new ExplosionProperties(explosion.kind(), explosion.power(), true, explosion.noEffects())),
                he.damage(),
                he.dualCannon(),
                he.dualImpact(),
                0.3f,
                3
        );
    }

    /**
     * The seven sections as a plain dual-cannon shell, whose parser and codec they share.
     */
    private DualCannonShellProperties shell() {
        // Builds a new record on each call, holding the same section objects as this one.
        return new DualCannonShellProperties(ballistics, runtime, impact, effects, damage, dualCannon, dualImpact);
    }

    /**
     * The inverse of shell(): copies the seven sections back and attaches the fire values.
     */
    private static DualCannonIncendiaryShellProperties of(DualCannonShellProperties shell, float fireChance, int fireRange) {
        return new DualCannonIncendiaryShellProperties(shell.ballistics(), shell.runtime(), shell.impact(), shell.effects(),
                shell.damage(), shell.dualCannon(), shell.dualImpact(), fireChance, fireRange);
    }

    /**
     * Sections use the keys of DualCannonShellProperties; "fire_chance" and "fire_range" sit at
     * the top level.
     */
    private static DualCannonIncendiaryShellProperties fromJson(JsonObject json, DualCannonIncendiaryShellProperties fallback) {
        // The fallback passed in may be any earlier set, not only fallback(); its sections and
        // fire values fill every key the JSON lacks, so JSON holding only "fire_range": 5 keeps
        // all sections and the fire chance and sets the range to 5.
        return of(DualCannonShellProperties.fromJson(json, fallback.shell()),
                GsonHelper.getAsFloat(json, "fire_chance", fallback.fireChance()),
                GsonHelper.getAsInt(json, "fire_range", fallback.fireRange()));
    }

    private static void write(RegistryFriendlyByteBuf buffer, DualCannonIncendiaryShellProperties properties) {
        // The shared sections go first and the fire values after them; read must consume them in
        // this same order.
        DualCannonShellProperties.write(buffer, properties.shell());
        buffer.writeFloat(properties.fireChance());
        buffer.writeVarInt(properties.fireRange());
    }

    private static DualCannonIncendiaryShellProperties read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates the arguments left to right, so the seven sections are decoded before the
        // float and the VarInt, matching write.
        return of(DualCannonShellProperties.read(buffer), buffer.readFloat(), buffer.readVarInt());
    }
}
