/*
 * Sets up guided missiles from six property groups and registers two property types, one per
 * missile. The two types share parsing and network code and differ only in their fallback
 * supplier. In JSON, each group may sit under its own key; when that key gives an empty object,
 * the group is read from the root instead, so flat and nested files both parse. Network write and
 * read handle the six groups in one fixed order. The three guided accessors forward to the
 * guidedRocket group, so code that only knows GuidedMissileMunitionProperties can read them.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record GuidedMissileProperties(
        MunitionPropertyComponents.BallisticsProperties ballistics,
        MunitionPropertyComponents.RuntimeProperties runtime,
        MunitionPropertyComponents.ImpactProperties impact,
        MunitionPropertyComponents.EffectProperties effects,
        MunitionPropertyComponents.EntityDamageProperties damage,
        MunitionPropertyComponents.GuidedRocketMotionProperties guidedRocket
) implements
        CbcLikeMunitionProperties,
        GuidedRocketMunitionProperties,
        GuidedMissileMunitionProperties {

    /**
     * Uses hellfireFallback. It is registered at class load together with TAU_TYPE, so touching
     * either field claims both ids.
     */
    public static final MunitionPropertyType<GuidedMissileProperties> HELLFIRE_TYPE = createType(
            ShaolibMunitions.id("hellfire_missile"),
            GuidedMissileProperties::hellfireFallback
    );

    /**
     * Same codec as HELLFIRE_TYPE; only the defaults differ.
     */
    public static final MunitionPropertyType<GuidedMissileProperties> TAU_TYPE = createType(
            ShaolibMunitions.id("tau_missile"),
            GuidedMissileProperties::tauFallback
    );
    /**
     * Effect ids for the fallback effects groups, one per missile.
     */
    private static final ResourceLocation TAOV_HELLFIRE_ENTITY =
            ResourceLocation.fromNamespaceAndPath("taov_core", "hellfire_missile");
    private static final ResourceLocation TAOV_TAU_ENTITY =
            ResourceLocation.fromNamespaceAndPath("taov_core", "tau_missile");

    /**
     * Rejects any null group with a NullPointerException naming it, which also covers the results
     * of fromJson and read.
     */
    public GuidedMissileProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
        guidedRocket = Objects.requireNonNull(guidedRocket, "guidedRocket");
    }

    /**
     * The single-argument form defaults to the hellfire values. Each call registers, so an id
     * already in use throws.
     */
    public static MunitionPropertyType<GuidedMissileProperties> createType(ResourceLocation id) {
        return createType(id, GuidedMissileProperties::hellfireFallback);
    }

    /**
     * The supplier becomes the type's fallback(), which callers pass into parse as the base for
     * overrides.
     */
    public static MunitionPropertyType<GuidedMissileProperties> createType(
            ResourceLocation id,
            Supplier<GuidedMissileProperties> fallback
    ) {
        return MunitionPropertyTypes.register(new MunitionPropertyType<>(
                id,
                GuidedMissileProperties.class,
                fallback,
                GuidedMissileProperties::fromJson,
                GuidedMissileProperties::write,
                GuidedMissileProperties::read
        ));
    }

    /**
     * Hellfire defaults, a new instance per call. Compared with tauFallback it differs in the
     * ballistics fourth, fifth and seventh values, the impact second value (8 versus 4) and tenth
     * value (0.86 versus 0.82), the effect id, and the guided rocket first, second, fifth, sixth
     * and thirteenth values. The runtime and damage groups are identical.
     */
    public static GuidedMissileProperties hellfireFallback() {
        return new GuidedMissileProperties(
                new MunitionPropertyComponents.BallisticsProperties(-0.03D, 0.0D, false, 10.0D, 1.0D, 1.0D, 0.5D),
                new MunitionPropertyComponents.RuntimeProperties(1024.0D, 80, 12),
                new MunitionPropertyComponents.ImpactProperties(0.25D, 8, 1, true, true, 0.05D, 5.0D, 0.10D, 0.55D, 0.86D, 0.25D, 0.08D, 0.32D),
                new MunitionPropertyComponents.EffectProperties(
                        true,
                        true,
                        true,
                        TAOV_HELLFIRE_ENTITY,
                        new MunitionPropertyComponents.ExplosionProperties(
                                MunitionPropertyComponents.ExplosionKind.CBC_SHELL,
                                1.0F,
                                false,
                                false
                        )
                ),
                new MunitionPropertyComponents.EntityDamageProperties(10.0F, true, true, true, 1.0F),
                new MunitionPropertyComponents.GuidedRocketMotionProperties(0.15D, 150, 0.03D, 0.08D, 100.0D, 80.0D, 1.0D, 25.0D, 1.0D, 8.0D, 16.0D, 96.0D, 1.0D, 1.0D, 0.8D, 4, 12)
        );
    }

    /**
     * Tau defaults; hellfireFallback notes which values differ.
     */
    public static GuidedMissileProperties tauFallback() {
        return new GuidedMissileProperties(
                new MunitionPropertyComponents.BallisticsProperties(-0.03D, 0.0D, false, 8.0D, 0.75D, 1.0D, 0.4D),
                new MunitionPropertyComponents.RuntimeProperties(1024.0D, 80, 12),
                new MunitionPropertyComponents.ImpactProperties(0.25D, 4, 1, true, true, 0.05D, 5.0D, 0.10D, 0.55D, 0.82D, 0.25D, 0.08D, 0.32D),
                new MunitionPropertyComponents.EffectProperties(
                        true,
                        true,
                        true,
                        TAOV_TAU_ENTITY,
                        new MunitionPropertyComponents.ExplosionProperties(
                                MunitionPropertyComponents.ExplosionKind.CBC_SHELL,
                                1.0F,
                                false,
                                false
                        )
                ),
                new MunitionPropertyComponents.EntityDamageProperties(10.0F, true, true, true, 1.0F),
                new MunitionPropertyComponents.GuidedRocketMotionProperties(0.2D, 100, 0.03D, 0.08D, 80.0D, 30.0D, 1.0D, 25.0D, 1.0D, 8.0D, 16.0D, 96.0D, 0.0D, 1.0D, 0.8D, 4, 12)
        );
    }

    /**
     * Unlike the grapeshot bag parser, this one looks groups up through component and
     * guidedRocketJson, so a group whose key holds no entries reads its fields from the root
     * object.
     */
    private static GuidedMissileProperties fromJson(JsonObject json, GuidedMissileProperties fallback) {
        return new GuidedMissileProperties(
                MunitionPropertyComponents.BallisticsProperties.fromJson(component(json, "ballistics"), fallback.ballistics()),
                MunitionPropertyComponents.RuntimeProperties.fromJson(component(json, "runtime"), fallback.runtime()),
                MunitionPropertyComponents.ImpactProperties.fromJson(component(json, "impact"), fallback.impact()),
                MunitionPropertyComponents.EffectProperties.fromJson(component(json, "effects"), fallback.effects()),
                MunitionPropertyComponents.EntityDamageProperties.fromJson(component(json, "damage"), fallback.damage()),
                MunitionPropertyComponents.GuidedRocketMotionProperties.fromJson(guidedRocketJson(json), fallback.guidedRocket())
        );
    }

    /**
     * Uses the nested object when it has at least one entry, otherwise the whole root. For
     * example, {"impact":{"x":1}} gives the inner object, while {"impact":{}} makes impact read
     * from the root.
     */
    private static JsonObject component(JsonObject json, String key) {
        JsonObject nested = MunitionPropertyComponents.optionalObject(json, key);
        return nested.size() > 0 ? nested : json;
    }

    /**
     * Tries "guided_rocket", then "rocket", then the root, and the first with any entry wins. If
     * both keys have content, "rocket" is ignored.
     */
    private static JsonObject guidedRocketJson(JsonObject json) {
        JsonObject nested = MunitionPropertyComponents.optionalObject(json, "guided_rocket");
        if (nested.size() > 0) {
            return nested;
        }
        nested = MunitionPropertyComponents.optionalObject(json, "rocket");
        return nested.size() > 0 ? nested : json;
    }

    /**
     * The order of these calls is the wire format and must match read.
     */
    private static void write(RegistryFriendlyByteBuf buffer, GuidedMissileProperties properties) {
        MunitionPropertyComponents.writeBallistics(buffer, properties.ballistics());
        MunitionPropertyComponents.writeRuntime(buffer, properties.runtime());
        MunitionPropertyComponents.writeImpact(buffer, properties.impact());
        MunitionPropertyComponents.writeEffects(buffer, properties.effects());
        MunitionPropertyComponents.writeEntityDamage(buffer, properties.damage());
        MunitionPropertyComponents.writeGuidedRocketMotion(buffer, properties.guidedRocket());
    }

    /**
     * Reads the groups in write's order, relying on Java's left-to-right argument evaluation.
     */
    private static GuidedMissileProperties read(RegistryFriendlyByteBuf buffer) {
        return new GuidedMissileProperties(
                MunitionPropertyComponents.readBallistics(buffer),
                MunitionPropertyComponents.readRuntime(buffer),
                MunitionPropertyComponents.readImpact(buffer),
                MunitionPropertyComponents.readEffects(buffer),
                MunitionPropertyComponents.readEntityDamage(buffer),
                MunitionPropertyComponents.readGuidedRocketMotion(buffer)
        );
    }

    /**
     * This and the two accessors below read from the guidedRocket group, so both interfaces report
     * the same values.
     */
    @Override
    public int guidedThrustTicks() {
        return this.guidedRocket.thrustTicks();
    }

    @Override
    public double guidedLength() {
        return this.guidedRocket.length();
    }

    @Override
    public int guidedExplosionCooldownTicks() {
        return this.guidedRocket.explosionCooldownTicks();
    }
}
