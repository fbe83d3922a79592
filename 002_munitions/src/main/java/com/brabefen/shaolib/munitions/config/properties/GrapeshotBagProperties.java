/*
 * Holds the four property groups that set up a grapeshot bag munition, and registers a property
 * type that can build them in three ways: from built-in defaults, from JSON laid over a fallback,
 * or from a network buffer. Every path ends in the compact constructor, which rejects a null
 * group. Writing and reading the buffer both handle the groups in one fixed order: ballistics,
 * runtime, effects, fragmentation.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record GrapeshotBagProperties(
        MunitionPropertyComponents.BallisticsProperties ballistics,
        MunitionPropertyComponents.RuntimeProperties runtime,
        MunitionPropertyComponents.EffectProperties effects,
        MunitionPropertyComponents.FragmentationProperties fragmentation
) implements
        MunitionProperties,
        BallisticMunitionProperties,
        TimedMunitionProperties,
        EffectMunitionProperties,
        FragmentingMunitionProperties {

    /**
     * Created and registered when this class initializes. If another type has already claimed the
     * same id, MunitionPropertyTypes.register throws IllegalStateException and class
     * initialization fails.
     */
    public static final MunitionPropertyType<GrapeshotBagProperties> TYPE = createType(ShaolibMunitions.id("grapeshot_bag"));
    /**
     * Effect id used by the fallback effects group; nothing here checks that the id exists.
     */
    private static final ResourceLocation CBC_GRAPESHOT_BURST = ResourceLocation.fromNamespaceAndPath(
            "createbigcannons",
            "grapeshot_burst"
    );

    /**
     * Each group must be non-null, so a parser or reader that yields null fails here with a
     * NullPointerException naming the group.
     */
    public GrapeshotBagProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        effects = Objects.requireNonNull(effects, "effects");
        fragmentation = Objects.requireNonNull(fragmentation, "fragmentation");
    }

    /**
     * Public so another id can reuse the same fallback, parser and codec. Each call registers a
     * new type, so calling it twice with one id throws.
     */
    public static MunitionPropertyType<GrapeshotBagProperties> createType(ResourceLocation id) {
        return MunitionPropertyTypes.register(new MunitionPropertyType<>(
                id,
                GrapeshotBagProperties.class,
                GrapeshotBagProperties::fallback,
                GrapeshotBagProperties::fromJson,
                GrapeshotBagProperties::write,
                GrapeshotBagProperties::read
        ));
    }

    /**
     * Built-in defaults, built as a new instance on every call. This becomes the type's fallback
     * supplier.
     */
    public static GrapeshotBagProperties fallback() {
        return new GrapeshotBagProperties(
                new MunitionPropertyComponents.BallisticsProperties(-0.05D, 0.01D, false, 0.0D, 0.0D, 0.0D, 0.0D),
                new MunitionPropertyComponents.RuntimeProperties(24.0D, 4, 0),
                new MunitionPropertyComponents.EffectProperties(
                        false,
                        false,
                        false,
                        CBC_GRAPESHOT_BURST,
                        new MunitionPropertyComponents.ExplosionProperties(MunitionPropertyComponents.ExplosionKind.NONE, 0.0F, false, true)
                ),
                new MunitionPropertyComponents.FragmentationProperties(80, 0.28D, 1.0D, 0.12D, 0.04D)
        );
    }

    /**
     * Hands each group's fromJson the object that optionalObject gives for its key, together with
     * the matching group of fallback to fill in what the JSON lacks.
     */
    private static GrapeshotBagProperties fromJson(JsonObject json, GrapeshotBagProperties fallback) {
        return new GrapeshotBagProperties(
                MunitionPropertyComponents.BallisticsProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "ballistics"), fallback.ballistics()),
                MunitionPropertyComponents.RuntimeProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "runtime"), fallback.runtime()),
                MunitionPropertyComponents.EffectProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "effects"), fallback.effects()),
                MunitionPropertyComponents.FragmentationProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "fragmentation"), fallback.fragmentation())
        );
    }

    /**
     * The order of these calls is the wire format; read must use the same order or later groups
     * decode from the wrong bytes.
     */
    private static void write(RegistryFriendlyByteBuf buffer, GrapeshotBagProperties properties) {
        MunitionPropertyComponents.writeBallistics(buffer, properties.ballistics());
        MunitionPropertyComponents.writeRuntime(buffer, properties.runtime());
        MunitionPropertyComponents.writeEffects(buffer, properties.effects());
        MunitionPropertyComponents.writeFragmentation(buffer, properties.fragmentation());
    }

    /**
     * Java evaluates constructor arguments left to right, so the groups are read in the order
     * write produced them.
     */
    private static GrapeshotBagProperties read(RegistryFriendlyByteBuf buffer) {
        return new GrapeshotBagProperties(
                MunitionPropertyComponents.readBallistics(buffer),
                MunitionPropertyComponents.readRuntime(buffer),
                MunitionPropertyComponents.readEffects(buffer),
                MunitionPropertyComponents.readFragmentation(buffer)
        );
    }
}
