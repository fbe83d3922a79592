/*
 * Holds the tuning for a shrapnel shell as six required component groups: ballistics, runtime,
 * impact, effects, entity damage and fragmentation. Loading class registers TYPE, built from
 * built-in defaults plus a JSON parser, a network writer and a network reader. JSON loading starts
 * from a fallback instance and overrides it one section at a time. Network sync writes and reads
 * the six groups as one sequence, so write and read must keep the same order.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record ShrapnelShellProperties(
        MunitionPropertyComponents.BallisticsProperties ballistics,
        MunitionPropertyComponents.RuntimeProperties runtime,
        MunitionPropertyComponents.ImpactProperties impact,
        MunitionPropertyComponents.EffectProperties effects,
        MunitionPropertyComponents.EntityDamageProperties damage,
        MunitionPropertyComponents.FragmentationProperties fragmentation
) implements CbcLikeMunitionProperties, FragmentingMunitionProperties {
    /**
     * Built while the class initialises, so loading ShrapnelShellProperties is enough to register
     * this type under the "shrapnel_shell" id.
     */
    public static final MunitionPropertyType<ShrapnelShellProperties> TYPE = createType(
            ShaolibMunitions.id("shrapnel_shell")
    );
    /**
     * Id for the Create Big Cannons shrapnel shell, handed to the fallback EffectProperties.
     */
    private static final ResourceLocation CBC_SHRAPNEL_SHELL = ResourceLocation.fromNamespaceAndPath(
            "createbigcannons",
            "shrapnel_shell"
    );

    /**
     * Every group is required; a null throws NullPointerException whose message is the component
     * name, such as "fragmentation".
     */
    public ShrapnelShellProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
        fragmentation = Objects.requireNonNull(fragmentation, "fragmentation");
    }

    /**
     * Public so the same codec can be registered under another id; each call builds and registers
     * a new MunitionPropertyType.
     */
    public static MunitionPropertyType<ShrapnelShellProperties> createType(ResourceLocation id) {
        return MunitionPropertyTypes.register(new MunitionPropertyType<>(
                id,
                ShrapnelShellProperties.class,
                ShrapnelShellProperties::fallback,
                ShrapnelShellProperties::fromJson,
                ShrapnelShellProperties::write,
                ShrapnelShellProperties::read
        ));
    }

    /**
     * Built-in defaults: CBC_SHRAPNEL explosion of power 2.0 and fragmentation group (50, 0.6,
     * 1.4, 0.2, 0.0625); the other groups match the smoke shell defaults.
     */
    public static ShrapnelShellProperties fallback() {
        return new ShrapnelShellProperties(
                new MunitionPropertyComponents.BallisticsProperties(-0.05, 0.01, false, 2.0, 1.0, 1.0, 0.7),
                new MunitionPropertyComponents.RuntimeProperties(160.0, 80, 12),
                new MunitionPropertyComponents.ImpactProperties(0.25, 8, 1, true, true, 0.05, 5.0, 0.1, 0.62, 0.88, 0.25, 0.08, 0.42),
                new MunitionPropertyComponents.EffectProperties(true, true, true, CBC_SHRAPNEL_SHELL,
                        new MunitionPropertyComponents.ExplosionProperties(MunitionPropertyComponents.ExplosionKind.CBC_SHRAPNEL, 2.0f, false, false)),
                new MunitionPropertyComponents.EntityDamageProperties(30.0f, true, false, false, 2.0f),
                new MunitionPropertyComponents.FragmentationProperties(50, 0.6, 1.4, 0.2, 0.0625)
        );
    }

    /**
     * Each group is parsed from the JSON section with the same key ("ballistics", "runtime",
     * "impact", "effects", "damage", "fragmentation") and gets the matching group of the given
     * fallback as its defaults.
     */
    private static ShrapnelShellProperties fromJson(JsonObject json, ShrapnelShellProperties fallback) {
        return new ShrapnelShellProperties(
                MunitionPropertyComponents.BallisticsProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "ballistics"), fallback.ballistics()),
                MunitionPropertyComponents.RuntimeProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "runtime"), fallback.runtime()),
                MunitionPropertyComponents.ImpactProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "impact"), fallback.impact()),
                MunitionPropertyComponents.EffectProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "effects"), fallback.effects()),
                MunitionPropertyComponents.EntityDamageProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "damage"), fallback.damage()),
                MunitionPropertyComponents.FragmentationProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "fragmentation"), fallback.fragmentation())
        );
    }

    /**
     * Order here is the wire format; read must consume the groups in exactly this sequence, or
     * every later field is decoded from the wrong bytes.
     */
    private static void write(RegistryFriendlyByteBuf buffer, ShrapnelShellProperties properties) {
        MunitionPropertyComponents.writeBallistics(buffer, properties.ballistics());
        MunitionPropertyComponents.writeRuntime(buffer, properties.runtime());
        MunitionPropertyComponents.writeImpact(buffer, properties.impact());
        MunitionPropertyComponents.writeEffects(buffer, properties.effects());
        MunitionPropertyComponents.writeEntityDamage(buffer, properties.damage());
        MunitionPropertyComponents.writeFragmentation(buffer, properties.fragmentation());
    }

    /**
     * Arguments are evaluated left to right, so the groups come off the buffer in the order write
     * put them.
     */
    private static ShrapnelShellProperties read(RegistryFriendlyByteBuf buffer) {
        return new ShrapnelShellProperties(
                MunitionPropertyComponents.readBallistics(buffer),
                MunitionPropertyComponents.readRuntime(buffer),
                MunitionPropertyComponents.readImpact(buffer),
                MunitionPropertyComponents.readEffects(buffer),
                MunitionPropertyComponents.readEntityDamage(buffer),
                MunitionPropertyComponents.readFragmentation(buffer)
        );
    }
}
