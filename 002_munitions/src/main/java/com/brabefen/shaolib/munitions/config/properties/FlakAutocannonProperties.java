/*
 * Describes flak autocannon rounds as an immutable record of seven property groups, including
 * autocannon and fragmentation settings, and registers a single type, flak_autocannon, when the
 * class loads. fromJson reads each group from a nested section or the top-level object, chosen per
 * group by component, with gaps filled from a fallback record. Three top-level keys then override
 * parsed values: explosive_power replaces the explosion and forces the CBC_FLAK kind, and
 * shrapnel_count and shrapnel_spread replace the fragment count and spread. write and read move
 * the groups through a network buffer in one fixed order.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import static com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

public record FlakAutocannonProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        AutocannonProperties autocannon,
        FragmentationProperties fragmentation
) implements AutocannonMunitionProperties, FragmentingMunitionProperties {
    public static final MunitionPropertyType<FlakAutocannonProperties> TYPE =
            createType(ShaolibMunitions.id("flak_autocannon"), FlakAutocannonProperties::fallback);

    /**
     * Effect entity id for the fallback, in the createbigcannons namespace.
     */
    private static final ResourceLocation CBC_FLAK_AUTOCANNON =
            ResourceLocation.fromNamespaceAndPath("createbigcannons", "flak_autocannon");

    public FlakAutocannonProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
        autocannon = Objects.requireNonNull(autocannon, "autocannon");
        fragmentation = Objects.requireNonNull(fragmentation, "fragmentation");
    }

    /**
     * Registers another type under the given id with the same flak defaults.
     */
    public static MunitionPropertyType<FlakAutocannonProperties> createType(final ResourceLocation id) {
        return createType(id, FlakAutocannonProperties::fallback);
    }

    public static MunitionPropertyType<FlakAutocannonProperties> createType(
            final ResourceLocation id,
            final java.util.function.Supplier<FlakAutocannonProperties> fallback
    ) {
        return MunitionPropertyTypes.register(new MunitionPropertyType<>(
                id,
                FlakAutocannonProperties.class,
                fallback,
                FlakAutocannonProperties::fromJson,
                FlakAutocannonProperties::write,
                FlakAutocannonProperties::read
        ));
    }

    /**
     * Defaults used where JSON gives no value; the explosion is CBC_FLAK at power 2.0F and
     * fragmentation starts at 15 projectiles with spread 0.25.
     */
    public static FlakAutocannonProperties fallback() {
        return new FlakAutocannonProperties(
                new BallisticsProperties(-0.025D, 0.01D, false, 1.0D, 1.0D, 0.5D, 0.7D),
                new RuntimeProperties(240.0D, 20, 6),
                new ImpactProperties(0.25D, 3, 1, true, true, 0.05D, 5.0D, 0.1D, 0.58D, 0.78D, 0.2D, 0.06D, 0.18D),
                new EffectProperties(
                        true,
                        true,
                        true,
                        CBC_FLAK_AUTOCANNON,
                        new ExplosionProperties(ExplosionKind.CBC_FLAK, 2.0F, false, false)
                ),
                new EntityDamageProperties(10.0F, false, true, false, 0.5F),
                new AutocannonProperties(1.0D, true, true),
                new FragmentationProperties(15, 0.25D, 1.0D, 0.15D, 0.04D)
        );
    }

    /**
     * Effects and fragmentation go through helpers that apply the top-level override keys; the
     * other five groups use plain component lookup.
     */
    private static FlakAutocannonProperties fromJson(
            final com.google.gson.JsonObject json,
            final FlakAutocannonProperties fallback
    ) {
        return new FlakAutocannonProperties(
                BallisticsProperties.fromJson(component(json, "ballistics"), fallback.ballistics()),
                RuntimeProperties.fromJson(component(json, "runtime"), fallback.runtime()),
                ImpactProperties.fromJson(component(json, "impact"), fallback.impact()),
                effectsFromJson(json, fallback),
                EntityDamageProperties.fromJson(component(json, "damage"), fallback.damage()),
                AutocannonProperties.fromJson(component(json, "autocannon"), fallback.autocannon()),
                fragmentationFromJson(json, fallback)
        );
    }

    private static EffectProperties effectsFromJson(final com.google.gson.JsonObject json, final FlakAutocannonProperties fallback) {
        final EffectProperties parsed = EffectProperties.fromJson(component(json, "effects"), fallback.effects());
        // Without a top-level explosive_power the parsed effects are returned untouched, keeping
        // whatever explosion kind the section or fallback gave.
        if (!json.has("explosive_power")) {
            return parsed;
        }

        final ExplosionProperties explosion = parsed.explosion();
        // With explosive_power present the explosion is rebuilt as CBC_FLAK even if the parsed
        // kind differed, taking the key's value as power and keeping parsed fire and noEffects;
        // e.g. {"explosive_power": 3.5} yields CBC_FLAK at 3.5F.
        return new EffectProperties(
                parsed.blockHitEffects(),
                parsed.trailSmoke(),
                parsed.flybySound(),
                parsed.cbcProjectileEffectEntity(),
                new ExplosionProperties(
                        ExplosionKind.CBC_FLAK,
                        GsonHelper.getAsFloat(json, "explosive_power", explosion.power()),
                        explosion.fire(),
                        explosion.noEffects()
                )
        );
    }

    /**
     * Parses the fragmentation group, then lets top-level shrapnel_count and shrapnel_spread win
     * whenever present, keeping the other three values from the parse; e.g. a section count of 20
     * with a top-level shrapnel_count of 30 gives 30, and without that key gives 20.
     */
    private static FragmentationProperties fragmentationFromJson(final com.google.gson.JsonObject json, final FlakAutocannonProperties fallback) {
        final FragmentationProperties parsed = FragmentationProperties.fromJson(component(json, "fragmentation"), fallback.fragmentation());
        return new FragmentationProperties(
                GsonHelper.getAsInt(json, "shrapnel_count", parsed.projectileCount()),
                GsonHelper.getAsDouble(json, "shrapnel_spread", parsed.spread()),
                parsed.velocityScaleBase(),
                parsed.velocityScaleRandom(),
                parsed.spawnOffset()
        );
    }

    // Uses the nested section if present and non-empty, otherwise reads from the flat top-level object.
    private static com.google.gson.JsonObject component(final com.google.gson.JsonObject json, final String key) {
        final com.google.gson.JsonObject nested = optionalObject(json, key);
        // The override keys read by the helpers above are looked up on the top-level object
        // whichever form this returns.
        return nested.size() > 0 ? nested : json;
    }

    /**
     * Group order must match read below, which decodes the groups in sequence from the same
     * buffer.
     */
    private static void write(final RegistryFriendlyByteBuf buffer, final FlakAutocannonProperties properties) {
        writeBallistics(buffer, properties.ballistics());
        writeRuntime(buffer, properties.runtime());
        writeImpact(buffer, properties.impact());
        writeEffects(buffer, properties.effects());
        writeEntityDamage(buffer, properties.damage());
        writeAutocannon(buffer, properties.autocannon());
        writeFragmentation(buffer, properties.fragmentation());
    }

    /**
     * Decoded groups pass through the canonical constructor and its null checks.
     */
    private static FlakAutocannonProperties read(final RegistryFriendlyByteBuf buffer) {
        return new FlakAutocannonProperties(
                readBallistics(buffer),
                readRuntime(buffer),
                readImpact(buffer),
                readEffects(buffer),
                readEntityDamage(buffer),
                readAutocannon(buffer),
                readFragmentation(buffer)
        );
    }
}
