package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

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
    public static final MunitionPropertyType<DualCannonIncendiaryShellProperties> NORMAL_INCENDIARY_HE_SHELL_TYPE =
            MunitionPropertyTypes.register(new MunitionPropertyType<>(
                    ShaolibMunitions.id("normal_incendiary_he_shell"),
                    DualCannonIncendiaryShellProperties.class,
                    DualCannonIncendiaryShellProperties::fallback,
                    DualCannonIncendiaryShellProperties::fromJson,
                    DualCannonIncendiaryShellProperties::write,
                    DualCannonIncendiaryShellProperties::read
            ));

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
        DualCannonShellProperties he = DualCannonShellProperties.normalHeFallback();
        EffectProperties effects = he.effects();
        ExplosionProperties explosion = effects.explosion();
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
     * Sections use the keys of DualCannonShellProperties; "fire_chance" and "fire_range" sit at
     * the top level.
     */
    private static DualCannonIncendiaryShellProperties fromJson(JsonObject json, DualCannonIncendiaryShellProperties fallback) {
        return new DualCannonIncendiaryShellProperties(
                BallisticsProperties.fromJson(optionalObject(json, "ballistics"), fallback.ballistics()),
                RuntimeProperties.fromJson(optionalObject(json, "runtime"), fallback.runtime()),
                ImpactProperties.fromJson(optionalObject(json, "impact"), fallback.impact()),
                EffectProperties.fromJson(optionalObject(json, "effects"), fallback.effects()),
                EntityDamageProperties.fromJson(optionalObject(json, "damage"), fallback.damage()),
                DualCannonLaunchProperties.fromJson(optionalObject(json, "dual_cannon"), fallback.dualCannon()),
                DualCannonImpactProperties.fromJson(optionalObject(json, "dual_impact"), fallback.dualImpact()),
                json.has("fire_chance") ? json.get("fire_chance").getAsFloat() : fallback.fireChance(),
                json.has("fire_range") ? json.get("fire_range").getAsInt() : fallback.fireRange()
        );
    }

    private static void write(RegistryFriendlyByteBuf buffer, DualCannonIncendiaryShellProperties properties) {
        writeBallistics(buffer, properties.ballistics());
        writeRuntime(buffer, properties.runtime());
        writeImpact(buffer, properties.impact());
        writeEffects(buffer, properties.effects());
        writeEntityDamage(buffer, properties.damage());
        writeDualCannonLaunch(buffer, properties.dualCannon());
        writeDualCannonImpact(buffer, properties.dualImpact());
        buffer.writeFloat(properties.fireChance());
        buffer.writeVarInt(properties.fireRange());
    }

    private static DualCannonIncendiaryShellProperties read(RegistryFriendlyByteBuf buffer) {
        return new DualCannonIncendiaryShellProperties(
                readBallistics(buffer),
                readRuntime(buffer),
                readImpact(buffer),
                readEffects(buffer),
                readEntityDamage(buffer),
                readDualCannonLaunch(buffer),
                readDualCannonImpact(buffer),
                buffer.readFloat(),
                buffer.readVarInt()
        );
    }
}
