/*
 * Holds the settings for command-guided missiles as six required components. It registers two
 * property types, SIMPLE_HELLFIRE_TYPE and SIMPLE_TAU_TYPE, which share one JSON and buffer codec
 * but take defaults from hellfireFallback and tauFallback. fromJson resolves the guidance section
 * through commandGuidedJson, which accepts two nested names or a flat layout, and resolves every
 * other section through component. write and read move the components through a network buffer in
 * one shared order, and three overrides answer the guided missile interface by reading the
 * commandGuided component.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.BallisticsProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.CommandGuidedMotionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.EffectProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.EntityDamageProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ExplosionKind;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ExplosionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ImpactProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.RuntimeProperties;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record CommandGuidedMissileProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        CommandGuidedMotionProperties commandGuided
) implements CbcLikeMunitionProperties, CommandGuidedMunitionProperties, GuidedMissileMunitionProperties {
    /**
     * Registered at class initialization, with hellfireFallback as its defaults.
     */
    public static final MunitionPropertyType<CommandGuidedMissileProperties> SIMPLE_HELLFIRE_TYPE = createType(
            ShaolibMunitions.id("simple_hellfire_missile"),
            CommandGuidedMissileProperties::hellfireFallback
    );

    /**
     * Shares every codec with SIMPLE_HELLFIRE_TYPE; only the default supplier differs.
     */
    public static final MunitionPropertyType<CommandGuidedMissileProperties> SIMPLE_TAU_TYPE = createType(
            ShaolibMunitions.id("simple_tau_missile"),
            CommandGuidedMissileProperties::tauFallback
    );

    /**
     * Resource ids used as the effects id in the two fallbacks; both belong to a namespace other
     * than the one behind ShaolibMunitions.id.
     */
    private static final ResourceLocation TAOV_HELLFIRE_ENTITY =
            ResourceLocation.fromNamespaceAndPath("taov_core", "hellfire_missile");
    private static final ResourceLocation TAOV_TAU_ENTITY =
            ResourceLocation.fromNamespaceAndPath("taov_core", "tau_missile");

    /**
     * Each component is required; a null fails with a NullPointerException whose message names
     * that component.
     */
    public CommandGuidedMissileProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
        commandGuided = Objects.requireNonNull(commandGuided, "commandGuided");
    }

    /**
     * One-argument form that registers an id with hellfireFallback as its defaults.
     */
    public static MunitionPropertyType<CommandGuidedMissileProperties> createType(ResourceLocation id) {
        return createType(id, CommandGuidedMissileProperties::hellfireFallback);
    }

    /**
     * Each registered type keeps its own supplier, so defaults can differ per id while parsing and
     * serialization stay the same.
     */
    public static MunitionPropertyType<CommandGuidedMissileProperties> createType(
            ResourceLocation id,
            Supplier<CommandGuidedMissileProperties> fallback
    ) {
        return MunitionPropertyTypes.register(new MunitionPropertyType<>(
                id,
                CommandGuidedMissileProperties.class,
                fallback,
                CommandGuidedMissileProperties::fromJson,
                CommandGuidedMissileProperties::write,
                CommandGuidedMissileProperties::read
        ));
    }

    /**
     * Defaults for SIMPLE_HELLFIRE_TYPE. Both fallbacks use ExplosionKind.CBC_SHELL and the same
     * damage component, and they differ in their other numeric tuning and in the effects id.
     */
    public static CommandGuidedMissileProperties hellfireFallback() {
        return new CommandGuidedMissileProperties(
                new BallisticsProperties(-0.03, 0.0, false, 0.001, 1.0, 1.0, 0.5),
                new RuntimeProperties(2048, 800, 12),
                new ImpactProperties(0.25, 8, 1, true, true, 0.05, 5, 0.1, 0.55, 0.86, 0.25, 0.08, 0.32),
                new EffectProperties(true, true, true, TAOV_HELLFIRE_ENTITY, new ExplosionProperties(ExplosionKind.CBC_SHELL, 8.0F, false, false)),
                new EntityDamageProperties(10.0F, true, true, true, 1.0F),
                new CommandGuidedMotionProperties(2.0, 300, 0.05, 0.28, 0.08, 0.04, 1.0, 1.0, 1.2, 1.0, 20.0, 8.0, 16.0, 96.0, 1.0, 1.0, 1.2, 0.9, 4.0, 4, 1)
        );
    }

    /**
     * Defaults for SIMPLE_TAU_TYPE; a new instance is built on each call.
     */
    public static CommandGuidedMissileProperties tauFallback() {
        return new CommandGuidedMissileProperties(
                new BallisticsProperties(-0.03, 0.0, false, 8.0, 0.75, 1.0, 0.4),
                new RuntimeProperties(1024, 80, 12),
                new ImpactProperties(0.25, 4, 1, true, true, 0.05, 5, 0.1, 0.55, 0.82, 0.25, 0.08, 0.32),
                new EffectProperties(true, true, true, TAOV_TAU_ENTITY, new ExplosionProperties(ExplosionKind.CBC_SHELL, 1.0F, false, false)),
                new EntityDamageProperties(10.0F, true, true, true, 1.0F),
                new CommandGuidedMotionProperties(0.35, 150, 0.045, 0.32, 0.08, 0.03, 1.0, 1.0, 0.12, 0.0, 0.0, 8.0, 16.0, 96.0, 1.0, 1.0, 1.0, 0.9, 4.0, 4, 12)
        );
    }

    /**
     * Five sections go through component; only the guidance section goes through
     * commandGuidedJson, so it can be found under either nested name.
     */
    private static CommandGuidedMissileProperties fromJson(JsonObject json, CommandGuidedMissileProperties fallback) {
        return new CommandGuidedMissileProperties(
                BallisticsProperties.fromJson(component(json, "ballistics"), fallback.ballistics()),
                RuntimeProperties.fromJson(component(json, "runtime"), fallback.runtime()),
                ImpactProperties.fromJson(component(json, "impact"), fallback.impact()),
                EffectProperties.fromJson(component(json, "effects"), fallback.effects()),
                EntityDamageProperties.fromJson(component(json, "damage"), fallback.damage()),
                CommandGuidedMotionProperties.fromJson(commandGuidedJson(json), fallback.commandGuided())
        );
    }

    /**
     * A nested object with at least one entry is used as is; otherwise the whole document is
     * returned, so a flat file feeds every section from the same top-level keys.
     */
    private static JsonObject component(JsonObject json, String key) {
        JsonObject nested = MunitionPropertyComponents.optionalObject(json, key);
        return nested.size() > 0 ? nested : json;
    }

    /**
     * Search order: a non-empty command_guided object, then a non-empty guided object, then the
     * whole document. Example: if command_guided is empty and guided holds entries, guided is
     * used; if both hold entries, guided is ignored entirely rather than merged.
     */
    private static JsonObject commandGuidedJson(JsonObject json) {
        JsonObject nested = MunitionPropertyComponents.optionalObject(json, "command_guided");
        if (nested.size() > 0) {
            return nested;
        }
        nested = MunitionPropertyComponents.optionalObject(json, "guided");
        if (nested.size() > 0) {
            return nested;
        }
        // Unlike rocketJson in the APHE rocket record, the final fallthrough here is the full
        // document, not an empty object.
        return json;
    }

    /**
     * Writes in the order ballistics, runtime, impact, effects, damage, command guidance; read
     * must consume exactly this order.
     */
    private static void write(RegistryFriendlyByteBuf buffer, CommandGuidedMissileProperties properties) {
        MunitionPropertyComponents.writeBallistics(buffer, properties.ballistics());
        MunitionPropertyComponents.writeRuntime(buffer, properties.runtime());
        MunitionPropertyComponents.writeImpact(buffer, properties.impact());
        MunitionPropertyComponents.writeEffects(buffer, properties.effects());
        MunitionPropertyComponents.writeEntityDamage(buffer, properties.damage());
        MunitionPropertyComponents.writeCommandGuidedMotion(buffer, properties.commandGuided());
    }

    /**
     * Left-to-right evaluation of the constructor arguments keeps reading aligned with write.
     */
    private static CommandGuidedMissileProperties read(RegistryFriendlyByteBuf buffer) {
        return new CommandGuidedMissileProperties(
                MunitionPropertyComponents.readBallistics(buffer),
                MunitionPropertyComponents.readRuntime(buffer),
                MunitionPropertyComponents.readImpact(buffer),
                MunitionPropertyComponents.readEffects(buffer),
                MunitionPropertyComponents.readEntityDamage(buffer),
                MunitionPropertyComponents.readCommandGuidedMotion(buffer)
        );
    }

    /**
     * Returns the thrust tick count held in the commandGuided component; the three overrides hold
     * no state of their own, so these values change only through that component.
     */
    @Override
    public int guidedThrustTicks() {
        return commandGuided.thrustTicks();
    }

    /**
     * Length as stored in the commandGuided component.
     */
    @Override
    public double guidedLength() {
        return commandGuided.length();
    }

    /**
     * Explosion cooldown ticks as stored in the commandGuided component.
     */
    @Override
    public int guidedExplosionCooldownTicks() {
        return commandGuided.explosionCooldownTicks();
    }
}
