/*
 * Holds the settings for autocannon projectiles as six required components. It registers two
 * property types that share one codec but differ in defaults: MACHINE_GUN_TYPE uses
 * machineGunFallback, and AP_TYPE uses apFallback. createType binds an id, a default supplier and
 * this class's fromJson, write and read through MunitionPropertyTypes.register. fromJson lets each
 * section come either from a nested object or from the top level through component, and write and
 * read move the components through a network buffer in one shared order.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;
import com.brabefen.shaolib.munitions.ShaolibMunitions;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.AutocannonProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.BallisticsProperties;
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

public record AutocannonProjectileProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        AutocannonProperties autocannon
) implements AutocannonMunitionProperties {
    /**
     * Registered during class initialization; this type and AP_TYPE differ only in their default
     * supplier, so JSON for either is parsed the same way.
     */
    public static final MunitionPropertyType<AutocannonProjectileProperties> MACHINE_GUN_TYPE = createType(
            ShaolibMunitions.id("machine_gun_bullet"),
            AutocannonProjectileProperties::machineGunFallback
    );
    public static final MunitionPropertyType<AutocannonProjectileProperties> AP_TYPE = createType(
            ShaolibMunitions.id("ap_autocannon"),
            AutocannonProjectileProperties::apFallback
    );

    /**
     * Resource ids passed to EffectProperties by the two fallbacks; both sit in a namespace other
     * than the one behind ShaolibMunitions.id.
     */
    private static final ResourceLocation CBC_MACHINE_GUN_BULLET = ResourceLocation.fromNamespaceAndPath("createbigcannons", "machine_gun_bullet");
    private static final ResourceLocation CBC_AP_AUTOCANNON = ResourceLocation.fromNamespaceAndPath("createbigcannons", "ap_autocannon");

    /**
     * Rejects a null component with a NullPointerException that names it, so every accessor
     * returns a non-null section.
     */
    public AutocannonProjectileProperties {
        ballistics = Objects.requireNonNull(ballistics, "ballistics");
        runtime = Objects.requireNonNull(runtime, "runtime");
        impact = Objects.requireNonNull(impact, "impact");
        effects = Objects.requireNonNull(effects, "effects");
        damage = Objects.requireNonNull(damage, "damage");
        autocannon = Objects.requireNonNull(autocannon, "autocannon");
    }

    /**
     * Shorthand that registers an extra id with apFallback as its defaults.
     */
    public static MunitionPropertyType<AutocannonProjectileProperties> createType(ResourceLocation id) {
        return createType(id, AutocannonProjectileProperties::apFallback);
    }

    /**
     * Lets the caller choose the default set; both registrations in this class pass one of the two
     * static fallback builders, and parsing and serialization stay identical across ids.
     */
    public static MunitionPropertyType<AutocannonProjectileProperties> createType(
            ResourceLocation id,
            Supplier<AutocannonProjectileProperties> fallback
    ) {
        return MunitionPropertyTypes.register(new MunitionPropertyType<>(
                id,
                AutocannonProjectileProperties.class,
                fallback,
                AutocannonProjectileProperties::fromJson,
                AutocannonProjectileProperties::write,
                AutocannonProjectileProperties::read
        ));
    }

    /**
     * Defaults for MACHINE_GUN_TYPE. Like apFallback it uses ExplosionKind.NONE, and the two sets
     * differ in their numeric tuning, their effects id and one effects flag.
     */
    public static AutocannonProjectileProperties machineGunFallback() {
        return new AutocannonProjectileProperties(
                new BallisticsProperties(-0.025, 0.01, false, 0.5, 1.0, 1.0, 0.7),
                new RuntimeProperties(180, 12, 4),
                new ImpactProperties(0.25, 2, 1, true, true, 0.05, 5, 0.1, 0.55, 0.75, 0.20, 0.05, 0.18),
                new EffectProperties(true, false, true, CBC_MACHINE_GUN_BULLET, new ExplosionProperties(ExplosionKind.NONE, 0.0F, false, false)),
                new EntityDamageProperties(8.0F, false, true, false, 0.025F),
                new AutocannonProperties(0.5, true, true)
        );
    }

    /**
     * Defaults for AP_TYPE and for any type made with the one-argument createType; a new instance
     * is built on each call.
     */
    public static AutocannonProjectileProperties apFallback() {
        return new AutocannonProjectileProperties(
                new BallisticsProperties(-0.025, 0.01, false, 2.0, 2.0, 1.0, 0.7),
                new RuntimeProperties(240, 20, 6),
                new ImpactProperties(0.25, 6, 1, true, true, 0.05, 5, 0.1, 0.58, 0.82, 0.22, 0.06, 0.24),
                new EffectProperties(true, true, true, CBC_AP_AUTOCANNON, new ExplosionProperties(ExplosionKind.NONE, 0.0F, false, false)),
                new EntityDamageProperties(14.0F, false, true, false, 0.5F),
                new AutocannonProperties(1.0, true, true)
        );
    }

    /**
     * Builds every section through component, so each one may come from its own nested object or
     * from the top level, and the fallback's matching component is passed alongside.
     */
    private static AutocannonProjectileProperties fromJson(JsonObject json, AutocannonProjectileProperties fallback) {
        return new AutocannonProjectileProperties(
                BallisticsProperties.fromJson(component(json, "ballistics"), fallback.ballistics()),
                RuntimeProperties.fromJson(component(json, "runtime"), fallback.runtime()),
                ImpactProperties.fromJson(component(json, "impact"), fallback.impact()),
                EffectProperties.fromJson(component(json, "effects"), fallback.effects()),
                EntityDamageProperties.fromJson(component(json, "damage"), fallback.damage()),
                AutocannonProperties.fromJson(component(json, "autocannon"), fallback.autocannon())
        );
    }

    /**
     * Returns the nested object for key when it has at least one entry, and the whole JSON object
     * otherwise, so an absent or empty section falls back to a flat layout. Example: if damage is
     * the only nested section, the damage parser gets that object, while the other five parsers
     * each get the whole document, damage entry included.
     */
    private static JsonObject component(JsonObject json, String key) {
        JsonObject nested = MunitionPropertyComponents.optionalObject(json, key);
        return nested.size() > 0 ? nested : json;
    }

    /**
     * Writes in the order ballistics, runtime, impact, effects, damage, autocannon; read consumes
     * the same order, so both must change together.
     */
    private static void write(RegistryFriendlyByteBuf buffer, AutocannonProjectileProperties properties) {
        MunitionPropertyComponents.writeBallistics(buffer, properties.ballistics());
        MunitionPropertyComponents.writeRuntime(buffer, properties.runtime());
        MunitionPropertyComponents.writeImpact(buffer, properties.impact());
        MunitionPropertyComponents.writeEffects(buffer, properties.effects());
        MunitionPropertyComponents.writeEntityDamage(buffer, properties.damage());
        MunitionPropertyComponents.writeAutocannon(buffer, properties.autocannon());
    }

    /**
     * Constructor arguments are evaluated left to right, which keeps reading in step with write's
     * order.
     */
    private static AutocannonProjectileProperties read(RegistryFriendlyByteBuf buffer) {
        return new AutocannonProjectileProperties(
                MunitionPropertyComponents.readBallistics(buffer),
                MunitionPropertyComponents.readRuntime(buffer),
                MunitionPropertyComponents.readImpact(buffer),
                MunitionPropertyComponents.readEffects(buffer),
                MunitionPropertyComponents.readEntityDamage(buffer),
                MunitionPropertyComponents.readAutocannon(buffer)
        );
    }
}
