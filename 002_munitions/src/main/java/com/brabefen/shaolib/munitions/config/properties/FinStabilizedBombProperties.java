/*
 * Describes fin-stabilized bombs as an immutable record of seven property groups, including
 * aerodynamic motion and racked launch settings, and registers two types, aphe_bomb and he_bomb,
 * when the class loads. Each type carries an id, a fallback supplier, the JSON parser and the
 * buffer codec. fromJson accepts each group either as a nested section or as keys on the top-level
 * object, chosen per group by component, with gaps filled from a fallback record. write and read
 * move the groups through a network buffer in one fixed order.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

public record FinStabilizedBombProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        AerodynamicMotionProperties aerodynamics,
        RackedLaunchProperties launch
) implements CbcLikeMunitionProperties, AerodynamicMunitionProperties {
    public static final MunitionPropertyType<FinStabilizedBombProperties> APHE_TYPE =
            createType(ShaolibMunitions.id("aphe_bomb"), FinStabilizedBombProperties::apheFallback);
    public static final MunitionPropertyType<FinStabilizedBombProperties> HE_TYPE =
            createType(ShaolibMunitions.id("he_bomb"), FinStabilizedBombProperties::heFallback);

    /**
     * Effect entity ids for the two fallbacks, in the cbcmoreshells namespace.
     */
    private static final ResourceLocation CBCMS_APHE_BOMB =
            ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "aphe_bomb");
    private static final ResourceLocation CBCMS_HE_BOMB =
            ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "he_bomb");

    public FinStabilizedBombProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
        aerodynamics = Objects.requireNonNull(aerodynamics, "aerodynamics");
        launch = Objects.requireNonNull(launch, "launch");
    }

    /**
     * Registers a type under the given id with the HE bomb values as its fallback.
     */
    public static MunitionPropertyType<FinStabilizedBombProperties> createType(final ResourceLocation id) {
        return createType(id, FinStabilizedBombProperties::heFallback);
    }

    public static MunitionPropertyType<FinStabilizedBombProperties> createType(
            final ResourceLocation id,
            final java.util.function.Supplier<FinStabilizedBombProperties> fallback
    ) {
        return MunitionPropertyTypes.register(new MunitionPropertyType<>(
                id,
                FinStabilizedBombProperties.class,
                fallback,
                FinStabilizedBombProperties::fromJson,
                FinStabilizedBombProperties::write,
                FinStabilizedBombProperties::read
        ));
    }

    /**
     * APHE defaults; compared with heFallback they differ in the ballistics and impact values,
     * explosion power (8.5F against 12.0F) and entity damage (50.0F against 10.0F), while the
     * runtime, aerodynamics and launch groups are identical.
     */
    public static FinStabilizedBombProperties apheFallback() {
        return new FinStabilizedBombProperties(
                new BallisticsProperties(-0.04D, 0.0D, false, 24.0D, 2.5D, 2.0D, 0.7D),
                new RuntimeProperties(320.0D, 80, 12),
                new ImpactProperties(0.2D, 8, 1, true, true, 0.05D, 5.0D, 0.1D, 0.5D, 0.82D, 0.2D, 0.08D, 0.32D),
                new EffectProperties(
                        true,
                        true,
                        true,
                        CBCMS_APHE_BOMB,
                        new ExplosionProperties(ExplosionKind.CBC_SHELL, 8.5F, false, false)
                ),
                new EntityDamageProperties(50.0F, false, true, true, 2.0F),
                new AerodynamicMotionProperties(0.0D, 0, 0.012D, 0.09D, 0.018D, 0.03D, 1.0D, 10),
                new RackedLaunchProperties(1.0D, 1.0D, true, 1.0D, 0.2D, 0.1D, 140)
        );
    }

    /**
     * HE defaults, also used by the single-argument createType.
     */
    public static FinStabilizedBombProperties heFallback() {
        return new FinStabilizedBombProperties(
                new BallisticsProperties(-0.04D, 0.0D, false, 0.1D, 2.5D, 1.0D, 0.01D),
                new RuntimeProperties(320.0D, 80, 12),
                new ImpactProperties(0.2D, 2, 0, false, true, 0.0D, 5.0D, 0.1D, 0.45D, 0.75D, 0.2D, 0.08D, 0.24D),
                new EffectProperties(
                        true,
                        true,
                        true,
                        CBCMS_HE_BOMB,
                        new ExplosionProperties(ExplosionKind.CBC_SHELL, 12.0F, false, false)
                ),
                new EntityDamageProperties(10.0F, false, true, true, 2.0F),
                new AerodynamicMotionProperties(0.0D, 0, 0.012D, 0.09D, 0.018D, 0.03D, 1.0D, 10),
                new RackedLaunchProperties(1.0D, 1.0D, true, 1.0D, 0.2D, 0.1D, 140)
        );
    }

    /**
     * Each group's parser gets either its nested section or, through component, the whole
     * top-level object, plus the fallback's matching group for anything missing; in the flat form
     * every parser reads the same object, so a key name shared by two groups would feed both.
     */
    private static FinStabilizedBombProperties fromJson(
            final JsonObject json,
            final FinStabilizedBombProperties fallback
    ) {
        return new FinStabilizedBombProperties(
                BallisticsProperties.fromJson(component(json, "ballistics"), fallback.ballistics()),
                RuntimeProperties.fromJson(component(json, "runtime"), fallback.runtime()),
                ImpactProperties.fromJson(component(json, "impact"), fallback.impact()),
                EffectProperties.fromJson(component(json, "effects"), fallback.effects()),
                EntityDamageProperties.fromJson(component(json, "damage"), fallback.damage()),
                AerodynamicMotionProperties.fromJson(component(json, "aerodynamics"), fallback.aerodynamics()),
                RackedLaunchProperties.fromJson(component(json, "launch"), fallback.launch())
        );
    }

    // Uses the nested section if present and non-empty, otherwise reads from the flat top-level object.
    private static JsonObject component(final JsonObject json, final String key) {
        final JsonObject nested = optionalObject(json, key);
        // Example: with {"ballistics": {}} the empty section is ignored and the ballistics parser
        // reads the top-level object; forms can also mix, so {"runtime": {...}} gives runtime its
        // section while the other six groups read the top level.
        return nested.size() > 0 ? nested : json;
    }

    /**
     * Group order must match read below, which decodes the groups in sequence from the same
     * buffer.
     */
    private static void write(final RegistryFriendlyByteBuf buffer, final FinStabilizedBombProperties properties) {
        writeBallistics(buffer, properties.ballistics());
        writeRuntime(buffer, properties.runtime());
        writeImpact(buffer, properties.impact());
        writeEffects(buffer, properties.effects());
        writeEntityDamage(buffer, properties.damage());
        writeAerodynamicMotion(buffer, properties.aerodynamics());
        writeRackedLaunch(buffer, properties.launch());
    }

    /**
     * Decoded groups pass through the canonical constructor and its null checks.
     */
    private static FinStabilizedBombProperties read(final RegistryFriendlyByteBuf buffer) {
        return new FinStabilizedBombProperties(
                readBallistics(buffer),
                readRuntime(buffer),
                readImpact(buffer),
                readEffects(buffer),
                readEntityDamage(buffer),
                readAerodynamicMotion(buffer),
                readRackedLaunch(buffer)
        );
    }
}
