/*
 * Holds the full settings of one rocket munition as six required components and ties them to a
 * registered property type. createType registers a type whose hooks are this class's fallback,
 * fromJson, write and read, and TYPE is one such registration made when the class initializes.
 * fromJson builds each component from its own JSON section, passing in the matching component of a
 * fallback instance. write and read move the six components through a network buffer in one fixed
 * order that both methods must share.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.BallisticsProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.EffectProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.EntityDamageProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ExplosionKind;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ExplosionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ImpactProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.RocketMotionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.RuntimeProperties;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record APHERocketProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        RocketMotionProperties rocket
) implements CbcLikeMunitionProperties, RocketMunitionProperties {
    /**
     * Registered as soon as this class initializes, under the id built by ShaolibMunitions.id,
     * with fallback() as its source of defaults.
     */
    public static final MunitionPropertyType<APHERocketProperties> TYPE = createType(ShaolibMunitions.id("aphe_rocket"));

    /**
     * Resource id handed to EffectProperties in fallback(); its namespace differs from the one
     * behind ShaolibMunitions.id.
     */
    private static final ResourceLocation CBCMS_APHE_ROCKET = ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "aphe_rocket");

    /**
     * Each component is required: a null argument fails with a NullPointerException whose message
     * names that component, so no instance can hold a missing section.
     */
    public APHERocketProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
        rocket = Objects.requireNonNull(rocket, "rocket");
    }

    /**
     * Public so further ids can reuse this record's JSON and buffer codecs; every type created
     * here takes its defaults from fallback(), whatever the id.
     */
    public static MunitionPropertyType<APHERocketProperties> createType(ResourceLocation id) {
        return MunitionPropertyTypes.register(new MunitionPropertyType<>(
                id,
                APHERocketProperties.class,
                APHERocketProperties::fallback,
                APHERocketProperties::fromJson,
                APHERocketProperties::write,
                APHERocketProperties::read
        ));
    }

    /**
     * Builds a new default instance on each call; its components are what fromJson passes to each
     * component parser as the fallback.
     */
    public static APHERocketProperties fallback() {
        return new APHERocketProperties(
                new BallisticsProperties(-0.03, 0.03, false, 14, 2.5, 1, 0.5),
                new RuntimeProperties(1024, 80, 12),
                new ImpactProperties(0.25, 16, 1, true, true, 0.05, 5, 0.1, 0.55, 0.88, 0.25, 0.08, 0.42),
                new EffectProperties(true, true, true, CBCMS_APHE_ROCKET, new ExplosionProperties(ExplosionKind.CBC_SHELL, 4.0F, false, false)),
                new EntityDamageProperties(10.0F, false, true, true, 2.0F),
                new RocketMotionProperties(8.0, 50, 0.5, 4.0, 0.08, 0.08, 1.0, 12)
        );
    }

    /**
     * Five sections (ballistics, runtime, impact, effects, damage) are read only from their nested
     * objects, and top-level keys are never consulted for them; only the rocket section goes
     * through rocketJson, which can also use a flat layout.
     */
    private static APHERocketProperties fromJson(JsonObject json, APHERocketProperties fallback) {
        return new APHERocketProperties(
                BallisticsProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "ballistics"), fallback.ballistics()),
                RuntimeProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "runtime"), fallback.runtime()),
                ImpactProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "impact"), fallback.impact()),
                EffectProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "effects"), fallback.effects()),
                EntityDamageProperties.fromJson(MunitionPropertyComponents.optionalObject(json, "damage"), fallback.damage()),
                RocketMotionProperties.fromJson(rocketJson(json), fallback.rocket())
        );
    }

    /**
     * Chooses the object the rocket motion parser reads. A non-empty rocket object wins.
     * Otherwise, if the top level carries steady_state_vel, thrust_time or explosion_cooldown, the
     * whole document is used as a flat layout. If neither holds, the empty nested object is
     * returned. Example: {"thrust_time": 40} has no rocket object, so the whole object goes to
     * RocketMotionProperties.fromJson.
     */
    private static JsonObject rocketJson(JsonObject json) {
        JsonObject nested = MunitionPropertyComponents.optionalObject(json, "rocket");
        if (nested.size() > 0) {
            return nested;
        }
        // Only these three keys switch on the flat layout; a top level that holds other rocket
        // keys but none of these still yields the empty object.
        if (json.has("steady_state_vel") || json.has("thrust_time") || json.has("explosion_cooldown")) {
            return json;
        }
        return nested;
    }

    /**
     * Writes the six components in a fixed order that read must mirror exactly; adding, removing
     * or reordering a step on one side shifts every later field on the receiving side.
     */
    private static void write(RegistryFriendlyByteBuf buffer, APHERocketProperties properties) {
        MunitionPropertyComponents.writeBallistics(buffer, properties.ballistics());
        MunitionPropertyComponents.writeRuntime(buffer, properties.runtime());
        MunitionPropertyComponents.writeImpact(buffer, properties.impact());
        MunitionPropertyComponents.writeEffects(buffer, properties.effects());
        MunitionPropertyComponents.writeEntityDamage(buffer, properties.damage());
        MunitionPropertyComponents.writeRocketMotion(buffer, properties.rocket());
    }

    /**
     * Java evaluates constructor arguments left to right, so the buffer is consumed in the order
     * listed, matching write; the constructor's null checks then apply to whatever each reader
     * returns.
     */
    private static APHERocketProperties read(RegistryFriendlyByteBuf buffer) {
        return new APHERocketProperties(
                MunitionPropertyComponents.readBallistics(buffer),
                MunitionPropertyComponents.readRuntime(buffer),
                MunitionPropertyComponents.readImpact(buffer),
                MunitionPropertyComponents.readEffects(buffer),
                MunitionPropertyComponents.readEntityDamage(buffer),
                MunitionPropertyComponents.readRocketMotion(buffer)
        );
    }
}
