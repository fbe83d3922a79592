/*
 * Holds the tuning for a smoke shell: five required component groups shared with other shells,
 * plus a smoke scale and a smoke duration in ticks. Loading class registers TYPE with built-in
 * defaults, a JSON parser, a network writer and a network reader. Its constructor bounds both
 * smoke values, and every path goes through it, including fromJson and read.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;

public record SmokeShellProperties(
        MunitionPropertyComponents.BallisticsProperties ballistics,
        MunitionPropertyComponents.RuntimeProperties runtime,
        MunitionPropertyComponents.ImpactProperties impact,
        MunitionPropertyComponents.EffectProperties effects,
        MunitionPropertyComponents.EntityDamageProperties damage,
        float smokeScale,
        int smokeDurationTicks
) implements CbcLikeMunitionProperties {
    /**
     * Built while the class initialises, so loading SmokeShellProperties registers this type under
     * the "smoke_shell" id.
     */
    public static final MunitionPropertyType<SmokeShellProperties> TYPE = createType(
            ShaolibMunitions.id("smoke_shell")
    );
    /**
     * Id for the Create Big Cannons smoke shell, handed to the fallback EffectProperties.
     */
    private static final ResourceLocation CBC_SMOKE_SHELL = ResourceLocation.fromNamespaceAndPath(
            "createbigcannons",
            "smoke_shell"
    );

    public SmokeShellProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
        // finitePositive checks the value first, and the result is clamped into [1, 20], so 0.5
        // becomes 1.0 and 25.0 becomes 20.0.
        smokeScale = Mth.clamp((float) MunitionPropertyComponents.finitePositive("smokeScale", smokeScale), 1.0f, 20.0f);
        // Zero or negative durations become 1 tick; for example -5 gives 1.
        smokeDurationTicks = Math.max(1, smokeDurationTicks);
    }

    public static MunitionPropertyType<SmokeShellProperties> createType(ResourceLocation id) {
        return MunitionPropertyTypes.register(new MunitionPropertyType<>(
                id,
                SmokeShellProperties.class,
                SmokeShellProperties::fallback,
                SmokeShellProperties::fromJson,
                SmokeShellProperties::write,
                SmokeShellProperties::read
        ));
    }

    /**
     * Explosion kind is NONE with power 0, so the smoke values below describe what the shell does
     * on burst; default scale 10.0, duration 300 ticks.
     */
    public static SmokeShellProperties fallback() {
        return new SmokeShellProperties(
                new MunitionPropertyComponents.BallisticsProperties(-0.05, 0.01, false, 2.0, 1.0, 1.0, 0.7),
                new MunitionPropertyComponents.RuntimeProperties(160.0, 80, 12),
                new MunitionPropertyComponents.ImpactProperties(0.25, 8, 1, true, true, 0.05, 5.0, 0.1, 0.62, 0.88, 0.25, 0.08, 0.42),
                new MunitionPropertyComponents.EffectProperties(true, true, true, CBC_SMOKE_SHELL,
                        new MunitionPropertyComponents.ExplosionProperties(MunitionPropertyComponents.ExplosionKind.NONE, 0.0f, false, true)),
                new MunitionPropertyComponents.EntityDamageProperties(30.0f, true, false, false, 2.0f),
                10.0f,
                300
        );
    }

    /**
     * JSON keys for the two smoke values are "smoke_scale" and "smoke_duration", not the field
     * names; a missing key keeps the fallback value, and the constructor then clamps whatever was
     * read.
     */
    private static SmokeShellProperties fromJson(JsonObject json, SmokeShellProperties fallback) {
        return new SmokeShellProperties(
                MunitionPropertyComponents.BallisticsProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "ballistics"), fallback.ballistics()),
                MunitionPropertyComponents.RuntimeProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "runtime"), fallback.runtime()),
                MunitionPropertyComponents.ImpactProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "impact"), fallback.impact()),
                MunitionPropertyComponents.EffectProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "effects"), fallback.effects()),
                MunitionPropertyComponents.EntityDamageProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "damage"), fallback.damage()),
                GsonHelper.getAsFloat(json, "smoke_scale", fallback.smokeScale()),
                GsonHelper.getAsInt(json, "smoke_duration", fallback.smokeDurationTicks())
        );
    }

    /**
     * Scale goes as a raw float and duration as a VarInt, after the five groups; read must mirror
     * this order.
     */
    private static void write(RegistryFriendlyByteBuf buffer, SmokeShellProperties properties) {
        MunitionPropertyComponents.writeBallistics(buffer, properties.ballistics());
        MunitionPropertyComponents.writeRuntime(buffer, properties.runtime());
        MunitionPropertyComponents.writeImpact(buffer, properties.impact());
        MunitionPropertyComponents.writeEffects(buffer, properties.effects());
        MunitionPropertyComponents.writeEntityDamage(buffer, properties.damage());
        buffer.writeFloat(properties.smokeScale());
        buffer.writeVarInt(properties.smokeDurationTicks());
    }

    /**
     * Values from the buffer pass through the compact constructor, so a peer's out-of-range scale
     * or duration is clamped here as well.
     */
    private static SmokeShellProperties read(RegistryFriendlyByteBuf buffer) {
        return new SmokeShellProperties(
                MunitionPropertyComponents.readBallistics(buffer),
                MunitionPropertyComponents.readRuntime(buffer),
                MunitionPropertyComponents.readImpact(buffer),
                MunitionPropertyComponents.readEffects(buffer),
                MunitionPropertyComponents.readEntityDamage(buffer),
                buffer.readFloat(),
                buffer.readVarInt()
        );
    }
}
