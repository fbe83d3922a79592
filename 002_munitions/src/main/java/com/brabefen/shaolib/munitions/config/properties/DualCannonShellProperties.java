/*
 * Holds the full property set for a dual cannon shell as an immutable record of seven component
 * groups, and registers six named shell types when the class loads. Each type pairs an id with a
 * fallback supplier, the JSON parser fromJson and the buffer codec write/read, all handed to
 * MunitionPropertyTypes.register. The six fallbacks share one template, base, and differ only in
 * five tuning values. fromJson builds each group from its own JSON section and takes missing data
 * from the matching group of a fallback record, while write and read move the groups through a
 * network buffer in one fixed order that both sides must keep.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

public record DualCannonShellProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        DualCannonLaunchProperties dualCannon,
        DualCannonImpactProperties dualImpact
) implements DualCannonMunitionProperties {
    public static final MunitionPropertyType<DualCannonShellProperties> NORMAL_AP_SHOT_TYPE =
            createType(ShaolibMunitions.id("normal_ap_shot"), DualCannonShellProperties::normalApShotFallback);
    public static final MunitionPropertyType<DualCannonShellProperties> NORMAL_HE_SHELL_TYPE =
            createType(ShaolibMunitions.id("normal_he_shell"), DualCannonShellProperties::normalHeFallback);
    public static final MunitionPropertyType<DualCannonShellProperties> NORMAL_ANTIAIR_HE_SHELL_TYPE =
            createType(ShaolibMunitions.id("normal_antiair_he_shell"), DualCannonShellProperties::normalAntiairHeFallback);
    public static final MunitionPropertyType<DualCannonShellProperties> NORMAL_AP_SHELL_TYPE =
            createType(ShaolibMunitions.id("normal_ap_shell"), DualCannonShellProperties::normalApShellFallback);
    public static final MunitionPropertyType<DualCannonShellProperties> NORMAL_APBC_SHELL_TYPE =
            createType(ShaolibMunitions.id("normal_apbc_shell"), DualCannonShellProperties::normalApbcShellFallback);
    public static final MunitionPropertyType<DualCannonShellProperties> NORMAL_SAP_SHELL_TYPE =
            createType(ShaolibMunitions.id("normal_sap_shell"), DualCannonShellProperties::normalSapShellFallback);

    /**
     * Rejects a null group with a NullPointerException whose message names the component;
     * requireNonNull returns its argument, so each assignment keeps the same object.
     */
    public DualCannonShellProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
        dualCannon = Objects.requireNonNull(dualCannon, "dualCannon");
        dualImpact = Objects.requireNonNull(dualImpact, "dualImpact");
    }

    /**
     * Registers a new type under the given id with the HE shell values as its fallback, for
     * callers that have no shell-specific defaults.
     */
    public static MunitionPropertyType<DualCannonShellProperties> createType(final ResourceLocation id) {
        return createType(id, DualCannonShellProperties::normalHeFallback);
    }

    /**
     * Every type made here uses the same parser and codec, so registered types differ only in id
     * and fallback.
     */
    public static MunitionPropertyType<DualCannonShellProperties> createType(
            final ResourceLocation id,
            final java.util.function.Supplier<DualCannonShellProperties> fallback
    ) {
        return MunitionPropertyTypes.register(new MunitionPropertyType<>(
                id,
                DualCannonShellProperties.class,
                fallback,
                DualCannonShellProperties::fromJson,
                DualCannonShellProperties::write,
                DualCannonShellProperties::read
        ));
    }

    /**
     * Arguments follow base: block path, durabilityMass, deflection, explosion power, entity
     * damage, block-hit flag; the 0.0F power here is the only non-positive one among the six
     * fallbacks.
     */
    public static DualCannonShellProperties normalApShotFallback() {
        return base("normal_ap_shot", 6.0, 0.78, 0.0F, 52.0F, true);
    }

    public static DualCannonShellProperties normalHeFallback() {
        return base("normal_he_shell", 2.5, 0.70, 5.5F, 32.0F, true);
    }

    public static DualCannonShellProperties normalAntiairHeFallback() {
        return base("normal_antiair_he_shell", 2.2, 0.70, 4.5F, 28.0F, true);
    }

    public static DualCannonShellProperties normalApShellFallback() {
        return base("normal_ap_shell", 4.8, 0.72, 4.0F, 44.0F, true);
    }

    public static DualCannonShellProperties normalApbcShellFallback() {
        return base("normal_apbc_shell", 4.6, 0.84, 3.8F, 42.0F, true);
    }

    public static DualCannonShellProperties normalSapShellFallback() {
        return base("normal_sap_shell", 3.8, 0.75, 4.8F, 38.0F, true);
    }

    /**
     * Builds one fallback from a shared template: durabilityMass becomes the fourth ballistics
     * value, deflection the last, explosionPower the explosion power, entityDamage the first
     * damage value and blockHitEffects the first effects flag, while every other literal is shared
     * by all six shell types, so editing one here changes all of them.
     */
    private static DualCannonShellProperties base(
            final String projectileBlock,
            final double durabilityMass,
            final double deflection,
            final float explosionPower,
            final float entityDamage,
            final boolean blockHitEffects
    ) {
        // The block path goes under the cbcmoreshells namespace, e.g. normal_he_shell becomes
        // cbcmoreshells:normal_he_shell, and serves as the effect entity id.
        final ResourceLocation blockId = ResourceLocation.fromNamespaceAndPath(
                "cbcmoreshells",
                projectileBlock
        );

        // A non-positive power selects ExplosionKind.NONE and a positive one CBC_SHELL, while the
        // power itself is stored either way: normal_ap_shot keeps 0.0F with NONE, normal_he_shell
        // gets 5.5F with CBC_SHELL.
        return new DualCannonShellProperties(
                new BallisticsProperties(
                        -0.05D,
                        0.01D,
                        false,
                        durabilityMass,
                        2.0D,
                        0.5D,
                        deflection
                ),
                new RuntimeProperties(180.0D, 80, 12),
                new ImpactProperties(0.25D, 32, 1, true, true, 0.05D, 2.0D, 0.15D, 0.62D, 0.92D, 0.25D, 0.08D, 0.42D),
                new EffectProperties(
                        blockHitEffects,
                        true,
                        true,
                        blockId,
                        new ExplosionProperties(explosionPower <= 0.0F ? ExplosionKind.NONE : ExplosionKind.CBC_SHELL, explosionPower, false, false)
                ),
                new EntityDamageProperties(entityDamage, true, false, false, 2.0F),
                new DualCannonLaunchProperties(
                        0.0D,
                        0.0D,
                        true,
                        0.0D,
                        4.0D,
                        0.0D,
                        0.0D,
                        1.0D,
                        0.0D
                ),
                new DualCannonImpactProperties(
                        1.0D,
                        128.0D,
                        1.0D,
                        1.3D,
                        1.08D,
                        1.0D / 3.0D
                )
        );
    }

    /**
     * Reads each group only from its own section key, using dual_cannon and dual_impact for the
     * two dual-cannon groups, and gives each component parser the fallback's matching group; no
     * group is read from the top-level object itself.
     */
    static DualCannonShellProperties fromJson(
            final com.google.gson.JsonObject json,
            final DualCannonShellProperties fallback
    ) {
        return new DualCannonShellProperties(
                BallisticsProperties.fromJson(optionalObject(json, "ballistics"), fallback.ballistics()),
                RuntimeProperties.fromJson(optionalObject(json, "runtime"), fallback.runtime()),
                ImpactProperties.fromJson(optionalObject(json, "impact"), fallback.impact()),
                EffectProperties.fromJson(optionalObject(json, "effects"), fallback.effects()),
                EntityDamageProperties.fromJson(optionalObject(json, "damage"), fallback.damage()),
                DualCannonLaunchProperties.fromJson(optionalObject(json, "dual_cannon"), fallback.dualCannon()),
                DualCannonImpactProperties.fromJson(optionalObject(json, "dual_impact"), fallback.dualImpact())
        );
    }

    /**
     * Writes the seven groups in record order; read consumes them in exactly this order, so
     * adding, removing or reordering a group must happen on both sides or values land in the wrong
     * fields.
     */
    static void write(final RegistryFriendlyByteBuf buffer, final DualCannonShellProperties properties) {
        writeBallistics(buffer, properties.ballistics());
        writeRuntime(buffer, properties.runtime());
        writeImpact(buffer, properties.impact());
        writeEffects(buffer, properties.effects());
        writeEntityDamage(buffer, properties.damage());
        writeDualCannonLaunch(buffer, properties.dualCannon());
        writeDualCannonImpact(buffer, properties.dualImpact());
    }

    /**
     * Rebuilding through the canonical constructor applies the same null checks to decoded groups.
     */
    static DualCannonShellProperties read(final RegistryFriendlyByteBuf buffer) {
        return new DualCannonShellProperties(
                readBallistics(buffer),
                readRuntime(buffer),
                readImpact(buffer),
                readEffects(buffer),
                readEntityDamage(buffer),
                readDualCannonLaunch(buffer),
                readDualCannonImpact(buffer)
        );
    }
}
