/*
 * Defines the section records that munition property sets are assembled from, each with a static
 * fromJson(json, fallback) and a writeX/readX pair for RegistryFriendlyByteBuf. A property type
 * parses config with fromJson against a base set, sends the result with the write methods, and the
 * receiving side rebuilds it with the matching read methods. Because nothing on the wire names a
 * field, each record's component order, its write order and its read's argument order must stay in
 * step, and ExplosionKind travels as its ordinal. registerCbcLike wires the five common sections
 * into one registered type for records that hold nothing else.
 */
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

/**
 * The sections the munition property sets are built from, with their JSON parsers and buffer
 * codecs. Each fromJson keeps the fallback's value for a missing key and ignores unknown keys, so a
 * flat layout may hand every section the whole root object. The codecs are untagged: each read
 * mirrors its write. Speeds are in blocks per tick, lengths in blocks, rates per tick.
 */
public final class MunitionPropertyComponents {
    /**
     * Private and empty, so the class is only a holder of static members and nested types.
     */
    private MunitionPropertyComponents() {
    }

    /**
     * Never null: an absent key gives a new empty object. A value that is not an object throws.
     */
    public static JsonObject optionalObject(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // A missing section yields a new empty object, for which every section parser keeps all
        // its fallback values.
        if (element == null) {
            return new JsonObject();
        }
        // A present key that is not an object, such as "runtime": 5, fails instead of being
        // ignored; Gson stores an explicit null as JsonNull, which also lands here.
        if (!element.isJsonObject()) {
            throw new JsonSyntaxException("Expected " + key + " to be an object");
        }
        // Returns the nested object itself, so the section parser reads the caller's JSON
        // directly.
        return element.getAsJsonObject();
    }

    /**
     * Returns value when it is finite and above zero, and throws naming it otherwise.
     */
    public static double finitePositive(String name, double value) {
        // NaN fails isFinite, and both 0.0 and -0.0 satisfy value <= 0.0, so all three throw; 0.25
        // is returned unchanged.
        if (!Double.isFinite(value) || value <= 0.0D) {
            // The message carries the name and rejected value, for example "drag must be finite
            // and positive: -1.0".
            throw new IllegalArgumentException(name + " must be finite and positive: " + value);
        }
        return value;
    }

    /**
     * Builds a set of the five common sections; the canonical constructor of a plain CBC-like
     * property record.
     */
    @FunctionalInterface
    interface CbcLikeFactory<P extends CbcLikeMunitionProperties> {
        /**
         * The parameter order matches the component order of the CBC-like records, so their
         * constructor references fit directly.
         */
        P create(BallisticsProperties ballistics, RuntimeProperties runtime, ImpactProperties impact,
                EffectProperties effects, EntityDamageProperties damage);
    }

    /**
     * Registers a type whose record holds exactly the five common sections, each read from its own
     * nested JSON key ("ballistics", "runtime", "impact", "effects", "damage").
     */
    static <P extends CbcLikeMunitionProperties> MunitionPropertyType<P> registerCbcLike(
            ResourceLocation id, Class<P> valueClass, Supplier<P> fallback, CbcLikeFactory<P> factory) {
        // Arguments follow the same order as the registration in
        // DualCannonIncendiaryShellProperties: id, value class, fallback, JSON parser, buffer
        // writer, buffer reader. The parser reads each section from its own nested object against
        // the matching section of base; an absent object comes back from optionalObject empty, so
        // that whole section keeps the base values.
        return MunitionPropertyTypes.register(new MunitionPropertyType<>(
                id,
                valueClass,
                fallback,
                (json, base) -> factory.create(
                        BallisticsProperties.fromJson(optionalObject(json, "ballistics"), base.ballistics()),
                        RuntimeProperties.fromJson(optionalObject(json, "runtime"), base.runtime()),
                        ImpactProperties.fromJson(optionalObject(json, "impact"), base.impact()),
                        EffectProperties.fromJson(optionalObject(json, "effects"), base.effects()),
                        EntityDamageProperties.fromJson(optionalObject(json, "damage"), base.damage())),
                (buffer, properties) -> {
                    // The five sections go onto the buffer in this order, and the reader lambda
                    // below relies on it: Java evaluates the factory's arguments left to right, so
                    // each read call takes the next section. Moving a line here without the
                    // matching read shifts every later byte.
                    writeBallistics(buffer, properties.ballistics());
                    writeRuntime(buffer, properties.runtime());
                    writeImpact(buffer, properties.impact());
                    writeEffects(buffer, properties.effects());
                    writeEntityDamage(buffer, properties.damage());
                },
                buffer -> factory.create(readBallistics(buffer), readRuntime(buffer), readImpact(buffer),
                        readEffects(buffer), readEntityDamage(buffer))
        ));
    }

    /**
     * gravity is added to the vertical velocity each tick (negative falls). drag is linear, or
     * quadratic in speed with quadraticDrag; 0 or less disables it. durabilityMass is what impacts
     * spend. A block whose hardness exceeds penetration by more than toughness shatters the shell.
     * deflection is the largest impact cosine that can still ricochet.
     */
    public record BallisticsProperties(double gravity, double drag, boolean quadraticDrag, double durabilityMass,
                                       double penetration, double toughness, double deflection) {
        /**
         * Every key is optional, so {"drag": 0.02} changes drag and keeps the other six values of
         * fallback. A present key whose value is not a number, or for quadratic_drag a boolean,
         * makes GsonHelper throw instead of falling back.
         */
        public static BallisticsProperties fromJson(JsonObject json, BallisticsProperties fallback) {
            return new BallisticsProperties(
                    GsonHelper.getAsDouble(json, "gravity", fallback.gravity()),
                    GsonHelper.getAsDouble(json, "drag", fallback.drag()),
                    GsonHelper.getAsBoolean(json, "quadratic_drag", fallback.quadraticDrag()),
                    GsonHelper.getAsDouble(json, "durability_mass", fallback.durabilityMass()),
                    GsonHelper.getAsDouble(json, "penetration", fallback.penetration()),
                    GsonHelper.getAsDouble(json, "toughness", fallback.toughness()),
                    GsonHelper.getAsDouble(json, "deflection", fallback.deflection()));
        }
    }

    /**
     * Six doubles of 8 bytes and one boolean byte, 49 bytes in all, in component order.
     */
    public static void writeBallistics(RegistryFriendlyByteBuf buffer, BallisticsProperties value) {
        buffer.writeDouble(value.gravity());
        buffer.writeDouble(value.drag());
        buffer.writeBoolean(value.quadraticDrag());
        buffer.writeDouble(value.durabilityMass());
        buffer.writeDouble(value.penetration());
        buffer.writeDouble(value.toughness());
        buffer.writeDouble(value.deflection());
    }

    /**
     * Arguments are evaluated left to right, so fields come off the buffer in the order
     * writeBallistics put them on.
     */
    public static BallisticsProperties readBallistics(RegistryFriendlyByteBuf buffer) {
        return new BallisticsProperties(buffer.readDouble(), buffer.readDouble(), buffer.readBoolean(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * maxDistance is the flight length after which a shell is discarded. A shell that has stopped
     * lingers terminalTtlTicks, or detonationTtlTicks once detonated.
     */
    public record RuntimeProperties(double maxDistance, int terminalTtlTicks, int detonationTtlTicks) {
        /**
         * The tick counts use the shorter keys terminal_ttl and detonation_ttl rather than their
         * component names.
         */
        public static RuntimeProperties fromJson(JsonObject json, RuntimeProperties fallback) {
            return new RuntimeProperties(
                    GsonHelper.getAsDouble(json, "max_distance", fallback.maxDistance()),
                    GsonHelper.getAsInt(json, "terminal_ttl", fallback.terminalTtlTicks()),
                    GsonHelper.getAsInt(json, "detonation_ttl", fallback.detonationTtlTicks()));
        }
    }

    /**
     * The tick counts go as VarInts, which take one byte for 0 to 127, so values like 160.0, 80
     * and 12 make this section 10 bytes; a negative count takes five bytes.
     */
    public static void writeRuntime(RegistryFriendlyByteBuf buffer, RuntimeProperties value) {
        buffer.writeDouble(value.maxDistance());
        buffer.writeVarInt(value.terminalTtlTicks());
        buffer.writeVarInt(value.detonationTtlTicks());
    }

    /**
     * A double, then two VarInts, matching writeRuntime.
     */
    public static RuntimeProperties readRuntime(RegistryFriendlyByteBuf buffer) {
        return new RuntimeProperties(buffer.readDouble(), buffer.readVarInt(), buffer.readVarInt());
    }

    /**
     * Block impact rules. Below stopSpeed a shell stops. Speed above minVelocityForPenetrationBonus
     * adds penetrationBonusScale to the momentum factor per unit. The *VelocityRetained values are
     * fractions of speed kept (a penetration keeps the mass ratio, capped by
     * penetrationVelocityRetained and floored by minimumVelocityRetained). bounceExitDistance pushes
     * a ricochet off the surface; a block with toughness below smashToughness breaks at any speed.
     */
    public record ImpactProperties(double stopSpeed, int maxPenetrations, int maxRicochets, boolean canBounce,
                                   boolean breakBlocks, double baseBounceChance, double minVelocityForPenetrationBonus,
                                   double penetrationBonusScale, double bounceVelocityRetained,
                                   double penetrationVelocityRetained, double minimumVelocityRetained,
                                   double bounceExitDistance, double smashToughness) {
        /**
         * Each of the thirteen keys is its component name in snake_case, and any of them may be
         * left out.
         */
        public static ImpactProperties fromJson(JsonObject json, ImpactProperties fallback) {
            return new ImpactProperties(
                    GsonHelper.getAsDouble(json, "stop_speed", fallback.stopSpeed()),
                    GsonHelper.getAsInt(json, "max_penetrations", fallback.maxPenetrations()),
                    GsonHelper.getAsInt(json, "max_ricochets", fallback.maxRicochets()),
                    GsonHelper.getAsBoolean(json, "can_bounce", fallback.canBounce()),
                    GsonHelper.getAsBoolean(json, "break_blocks", fallback.breakBlocks()),
                    GsonHelper.getAsDouble(json, "base_bounce_chance", fallback.baseBounceChance()),
                    GsonHelper.getAsDouble(json, "min_velocity_for_penetration_bonus", fallback.minVelocityForPenetrationBonus()),
                    GsonHelper.getAsDouble(json, "penetration_bonus_scale", fallback.penetrationBonusScale()),
                    GsonHelper.getAsDouble(json, "bounce_velocity_retained", fallback.bounceVelocityRetained()),
                    GsonHelper.getAsDouble(json, "penetration_velocity_retained", fallback.penetrationVelocityRetained()),
                    GsonHelper.getAsDouble(json, "minimum_velocity_retained", fallback.minimumVelocityRetained()),
                    GsonHelper.getAsDouble(json, "bounce_exit_distance", fallback.bounceExitDistance()),
                    GsonHelper.getAsDouble(json, "smash_toughness", fallback.smashToughness()));
        }
    }

    /**
     * Nine doubles, two VarInts and two booleans; with 8 penetrations and 1 ricochet that is 72 +
     * 2 + 2 = 76 bytes.
     */
    public static void writeImpact(RegistryFriendlyByteBuf buffer, ImpactProperties value) {
        buffer.writeDouble(value.stopSpeed());
        buffer.writeVarInt(value.maxPenetrations());
        buffer.writeVarInt(value.maxRicochets());
        buffer.writeBoolean(value.canBounce());
        buffer.writeBoolean(value.breakBlocks());
        buffer.writeDouble(value.baseBounceChance());
        buffer.writeDouble(value.minVelocityForPenetrationBonus());
        buffer.writeDouble(value.penetrationBonusScale());
        buffer.writeDouble(value.bounceVelocityRetained());
        buffer.writeDouble(value.penetrationVelocityRetained());
        buffer.writeDouble(value.minimumVelocityRetained());
        buffer.writeDouble(value.bounceExitDistance());
        buffer.writeDouble(value.smashToughness());
    }

    /**
     * The two VarInts and two booleans come second to fifth, exactly as written; reading them in
     * any other place would decode later doubles from the wrong bytes.
     */
    public static ImpactProperties readImpact(RegistryFriendlyByteBuf buffer) {
        return new ImpactProperties(buffer.readDouble(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble());
    }

    /**
     * What a detonation does. NONE, or a power of 0 or less, makes no explosion.
     */
    public enum ExplosionKind {
        /**
         * writeEffects sends the ordinal and readEffects indexes values() with it, so both sides
         * need the same constant order; JSON matches constant names instead, so renaming a
         * constant changes which config text is accepted.
         */
        NONE,
        CBC_SHELL,
        CBC_SHRAPNEL,
        CBC_FLAK
    }

    /**
     * fire and noEffects only apply to CBC_SHELL explosions.
     */
    public record ExplosionProperties(ExplosionKind kind, float power, boolean fire, boolean noEffects) {
        /**
         * Only kind is checked for null; power is not range-checked here.
         */
        public ExplosionProperties {
            Objects.requireNonNull(kind, "kind");
        }

        /**
         * "kind" takes a constant name in any case, for example "cbc_shell".
         */
        public static ExplosionProperties fromJson(JsonObject json, ExplosionProperties fallback) {
            // A missing kind keeps the fallback's. Upper-casing uses Locale.ROOT so the result
            // does not depend on the default locale, and a name matching no constant makes valueOf
            // throw IllegalArgumentException. The power is read from "explosive_power", not
            // "power".
            return new ExplosionProperties(
                    json.has("kind") ? ExplosionKind.valueOf(json.get("kind").getAsString().toUpperCase(Locale.ROOT)) : fallback.kind(),
                    GsonHelper.getAsFloat(json, "explosive_power", fallback.power()),
                    GsonHelper.getAsBoolean(json, "fire", fallback.fire()),
                    GsonHelper.getAsBoolean(json, "no_effects", fallback.noEffects()));
        }
    }

    /**
     * Hit, trail and flyby effects. cbcProjectileEffectEntity names the entity type whose effects
     * are borrowed.
     */
    public record EffectProperties(boolean blockHitEffects, boolean trailSmoke, boolean flybySound,
                                   ResourceLocation cbcProjectileEffectEntity, ExplosionProperties explosion) {
        /**
         * The two reference components are checked; the three flags are primitives and cannot be
         * null.
         */
        public EffectProperties {
            Objects.requireNonNull(cbcProjectileEffectEntity, "cbcProjectileEffectEntity");
            Objects.requireNonNull(explosion, "explosion");
        }

        /**
         * The explosion is read from a non-empty "explosion" object, otherwise from these same keys.
         */
        public static EffectProperties fromJson(JsonObject json, EffectProperties fallback) {
            // optionalObject makes a non-object "explosion" value throw and gives an empty object
            // when the key is absent.
            JsonObject explosion = optionalObject(json, "explosion");
            // An explosion object with at least one key is used alone and flat explosion keys are
            // then ignored; an absent or empty one sends ExplosionProperties.fromJson to the
            // effects object itself, so {"explosive_power": 3} there sets power 3.
            // ResourceLocation.parse takes effect_entity as namespace:path, gives a bare path the
            // minecraft namespace, and throws on characters an id does not allow.
            return new EffectProperties(
                    GsonHelper.getAsBoolean(json, "block_hit_effects", fallback.blockHitEffects()),
                    GsonHelper.getAsBoolean(json, "trail_smoke", fallback.trailSmoke()),
                    GsonHelper.getAsBoolean(json, "flyby_sound", fallback.flybySound()),
                    json.has("effect_entity") ? ResourceLocation.parse(json.get("effect_entity").getAsString())
                            : fallback.cbcProjectileEffectEntity(),
                    ExplosionProperties.fromJson(explosion.size() > 0 ? explosion : json, fallback.explosion()));
        }
    }

    /**
     * The nested explosion is flattened onto the buffer after the effect entity id, its kind as a
     * VarInt ordinal.
     */
    public static void writeEffects(RegistryFriendlyByteBuf buffer, EffectProperties value) {
        buffer.writeBoolean(value.blockHitEffects());
        buffer.writeBoolean(value.trailSmoke());
        buffer.writeBoolean(value.flybySound());
        // The id is sent as text, so any namespace and path round-trip.
        buffer.writeResourceLocation(value.cbcProjectileEffectEntity());
        buffer.writeVarInt(value.explosion().kind().ordinal());
        buffer.writeFloat(value.explosion().power());
        buffer.writeBoolean(value.explosion().fire());
        buffer.writeBoolean(value.explosion().noEffects());
    }

    /**
     * An ordinal outside 0 to 3 makes the values() lookup throw ArrayIndexOutOfBoundsException;
     * the explosion is rebuilt inline from the remaining fields in write order.
     */
    public static EffectProperties readEffects(RegistryFriendlyByteBuf buffer) {
        return new EffectProperties(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readResourceLocation(), new ExplosionProperties(ExplosionKind.values()[buffer.readVarInt()],
                buffer.readFloat(), buffer.readBoolean(), buffer.readBoolean()));
    }

    /**
     * Direct-hit damage. rendersInvulnerable keeps the target's damage immunity after the hit;
     * knockback scales the shell velocity given to the target.
     */
    public record EntityDamageProperties(float entityDamage, boolean rendersInvulnerable, boolean ignoresInvulnerability,
                                         boolean ignoresEntityArmor, float knockback) {
        /**
         * Every key is optional and is its component name in snake_case.
         */
        public static EntityDamageProperties fromJson(JsonObject json, EntityDamageProperties fallback) {
            return new EntityDamageProperties(
                    GsonHelper.getAsFloat(json, "entity_damage", fallback.entityDamage()),
                    GsonHelper.getAsBoolean(json, "renders_invulnerable", fallback.rendersInvulnerable()),
                    GsonHelper.getAsBoolean(json, "ignores_invulnerability", fallback.ignoresInvulnerability()),
                    GsonHelper.getAsBoolean(json, "ignores_entity_armor", fallback.ignoresEntityArmor()),
                    GsonHelper.getAsFloat(json, "knockback", fallback.knockback()));
        }
    }

    /**
     * Two 4-byte floats around three boolean bytes, 11 bytes in all.
     */
    public static void writeEntityDamage(RegistryFriendlyByteBuf buffer, EntityDamageProperties value) {
        buffer.writeFloat(value.entityDamage());
        buffer.writeBoolean(value.rendersInvulnerable());
        buffer.writeBoolean(value.ignoresInvulnerability());
        buffer.writeBoolean(value.ignoresEntityArmor());
        buffer.writeFloat(value.knockback());
    }

    /**
     * Float, three booleans, float, matching writeEntityDamage.
     */
    public static EntityDamageProperties readEntityDamage(RegistryFriendlyByteBuf buffer) {
        return new EntityDamageProperties(buffer.readFloat(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readFloat());
    }

    /**
     * Fragments thrown forward in a cone: each speed is the parent speed times velocityScaleBase
     * plus up to velocityScaleRandom; spread is the largest sideways-to-forward ratio per axis and
     * spawnOffset the largest position jitter per axis.
     */
    public record FragmentationProperties(int projectileCount, double spread, double velocityScaleBase,
                                          double velocityScaleRandom, double spawnOffset) {
        /**
         * Every key is optional, so {"projectile_count": 12} changes only the count and keeps the
         * other four values of fallback.
         */
        public static FragmentationProperties fromJson(JsonObject json, FragmentationProperties fallback) {
            return new FragmentationProperties(
                    GsonHelper.getAsInt(json, "projectile_count", fallback.projectileCount()),
                    GsonHelper.getAsDouble(json, "spread", fallback.spread()),
                    GsonHelper.getAsDouble(json, "velocity_scale_base", fallback.velocityScaleBase()),
                    GsonHelper.getAsDouble(json, "velocity_scale_random", fallback.velocityScaleRandom()),
                    GsonHelper.getAsDouble(json, "spawn_offset", fallback.spawnOffset()));
        }
    }

    /**
     * The count goes as a VarInt ahead of the four doubles.
     */
    public static void writeFragmentation(RegistryFriendlyByteBuf buffer, FragmentationProperties value) {
        buffer.writeVarInt(value.projectileCount());
        buffer.writeDouble(value.spread());
        buffer.writeDouble(value.velocityScaleBase());
        buffer.writeDouble(value.velocityScaleRandom());
        buffer.writeDouble(value.spawnOffset());
    }

    /**
     * A VarInt, then four doubles, mirroring writeFragmentation.
     */
    public static FragmentationProperties readFragmentation(RegistryFriendlyByteBuf buffer) {
        return new FragmentationProperties(buffer.readVarInt(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Autocannon round settings. defaultTracer draws a tracer even when the round was not marked
     * as one. recoil and canSquib are carried for the firing side; nothing here reads them.
     */
    public record AutocannonProperties(double recoil, boolean defaultTracer, boolean canSquib) {
        /**
         * The three keys are the component names in snake_case; absent ones keep fallback's
         * values.
         */
        public static AutocannonProperties fromJson(JsonObject json, AutocannonProperties fallback) {
            return new AutocannonProperties(
                    GsonHelper.getAsDouble(json, "recoil", fallback.recoil()),
                    GsonHelper.getAsBoolean(json, "default_tracer", fallback.defaultTracer()),
                    GsonHelper.getAsBoolean(json, "can_squib", fallback.canSquib()));
        }
    }

    /**
     * One double and two booleans, 10 bytes.
     */
    public static void writeAutocannon(RegistryFriendlyByteBuf buffer, AutocannonProperties value) {
        buffer.writeDouble(value.recoil());
        buffer.writeBoolean(value.defaultTracer());
        buffer.writeBoolean(value.canSquib());
    }

    /**
     * Same order as writeAutocannon.
     */
    public static AutocannonProperties readAutocannon(RegistryFriendlyByteBuf buffer) {
        return new AutocannonProperties(buffer.readDouble(), buffer.readBoolean(), buffer.readBoolean());
    }

    /**
     * Unguided rocket motion. Thrust acts along the nose for thrustTicks, and forward damping is
     * derived so that thrust alone holds steadyStateVelocity. The JSON keys "steady_state_vel",
     * "thrust_time" and "explosion_cooldown" may also sit flat at the top level.
     */
    public record RocketMotionProperties(double steadyStateVelocity, int thrustTicks, double thrustAccelerationPerTick,
                                         double length, double lateralDampingPerTick, double tailDamping,
                                         double angularDamping, int explosionCooldownTicks) {
        /**
         * thrustAccelerationPerTick / steadyStateVelocity, or 0 without a positive steady speed.
         */
        public double forwardDampingPerTick() {
            // For example thrust 0.1 and steady speed 2.0 give 0.05, and 0.05 × 2.0 = 0.1 balances
            // the thrust; a steady speed of 0 or below gives 0 instead of dividing by it.
            return steadyStateVelocity > 0.0D ? thrustAccelerationPerTick / steadyStateVelocity : 0.0D;
        }

        /**
         * Reads every key from whatever object it is given, nested section or root;
         * forwardDampingPerTick has no key because it is derived.
         */
        public static RocketMotionProperties fromJson(JsonObject json, RocketMotionProperties fallback) {
            return new RocketMotionProperties(
                    GsonHelper.getAsDouble(json, "steady_state_vel", fallback.steadyStateVelocity()),
                    GsonHelper.getAsInt(json, "thrust_time", fallback.thrustTicks()),
                    GsonHelper.getAsDouble(json, "thrust_acceleration", fallback.thrustAccelerationPerTick()),
                    GsonHelper.getAsDouble(json, "length", fallback.length()),
                    GsonHelper.getAsDouble(json, "lateral_damping", fallback.lateralDampingPerTick()),
                    GsonHelper.getAsDouble(json, "tail_damping", fallback.tailDamping()),
                    GsonHelper.getAsDouble(json, "angular_damping", fallback.angularDamping()),
                    GsonHelper.getAsInt(json, "explosion_cooldown", fallback.explosionCooldownTicks()));
        }
    }

    /**
     * The derived forward damping is not sent; the receiving side recomputes it from the steady
     * speed and thrust it reads.
     */
    public static void writeRocketMotion(RegistryFriendlyByteBuf buffer, RocketMotionProperties value) {
        buffer.writeDouble(value.steadyStateVelocity());
        buffer.writeVarInt(value.thrustTicks());
        buffer.writeDouble(value.thrustAccelerationPerTick());
        buffer.writeDouble(value.length());
        buffer.writeDouble(value.lateralDampingPerTick());
        buffer.writeDouble(value.tailDamping());
        buffer.writeDouble(value.angularDamping());
        buffer.writeVarInt(value.explosionCooldownTicks());
    }

    /**
     * Double, VarInt, five doubles, VarInt, mirroring writeRocketMotion.
     */
    public static RocketMotionProperties readRocketMotion(RegistryFriendlyByteBuf buffer) {
        return new RocketMotionProperties(buffer.readDouble(), buffer.readVarInt(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readVarInt());
    }

    /**
     * Fin-stabilised motion: thrust for thrustTicks, damping of forward and sideways body speed,
     * tail damping that turns the nose into the flow, exponential spin damping. A detonation is
     * refused for explosionCooldownTicks after launch.
     */
    public record AerodynamicMotionProperties(double thrustAccelerationPerTick, int thrustTicks,
                                              double forwardDampingPerTick, double lateralDampingPerTick,
                                              double tailDamping, double angularDamping, double length,
                                              int explosionCooldownTicks) {
        /**
         * Unlike RocketMotionProperties, forward damping here is a configured value under
         * forward_damping rather than derived from a steady speed.
         */
        public static AerodynamicMotionProperties fromJson(JsonObject json, AerodynamicMotionProperties fallback) {
            return new AerodynamicMotionProperties(
                    GsonHelper.getAsDouble(json, "thrust_acceleration", fallback.thrustAccelerationPerTick()),
                    GsonHelper.getAsInt(json, "thrust_time", fallback.thrustTicks()),
                    GsonHelper.getAsDouble(json, "forward_damping", fallback.forwardDampingPerTick()),
                    GsonHelper.getAsDouble(json, "lateral_damping", fallback.lateralDampingPerTick()),
                    GsonHelper.getAsDouble(json, "tail_damping", fallback.tailDamping()),
                    GsonHelper.getAsDouble(json, "angular_damping", fallback.angularDamping()),
                    GsonHelper.getAsDouble(json, "length", fallback.length()),
                    GsonHelper.getAsInt(json, "explosion_cooldown", fallback.explosionCooldownTicks()));
        }
    }

    /**
     * Six doubles and two VarInts, in component order.
     */
    public static void writeAerodynamicMotion(RegistryFriendlyByteBuf buffer, AerodynamicMotionProperties value) {
        buffer.writeDouble(value.thrustAccelerationPerTick());
        buffer.writeVarInt(value.thrustTicks());
        buffer.writeDouble(value.forwardDampingPerTick());
        buffer.writeDouble(value.lateralDampingPerTick());
        buffer.writeDouble(value.tailDamping());
        buffer.writeDouble(value.angularDamping());
        buffer.writeDouble(value.length());
        buffer.writeVarInt(value.explosionCooldownTicks());
    }

    /**
     * Mirrors writeAerodynamicMotion argument by argument.
     */
    public static AerodynamicMotionProperties readAerodynamicMotion(RegistryFriendlyByteBuf buffer) {
        return new AerodynamicMotionProperties(buffer.readDouble(), buffer.readVarInt(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readVarInt());
    }

    /**
     * Guided rocket steered by four flaps. guidanceGain and proportionalNavigationGain turn the
     * guidance error into a wanted turn rate; attitudeGain and rateGain turn that into flap angles
     * up to maxFlapAngleDegrees. The ray-line aim point lies speed * lineLookaheadTicks ahead,
     * clamped to minLineLookahead..maxLineLookahead. Each tick is split into substeps.
     */
    public record GuidedRocketMotionProperties(double thrustAccelerationPerTick, int thrustTicks,
                                               double forwardDampingPerTick, double rollDampingPerTick,
                                               double flapLift, double flapDrag, double length,
                                               double maxFlapAngleDegrees, double guidanceGain,
                                               double lineLookaheadTicks, double minLineLookahead,
                                               double maxLineLookahead, double proportionalNavigationGain,
                                               double attitudeGain, double rateGain, int substeps,
                                               int explosionCooldownTicks) {
        /**
         * Solid-sphere inertia 0.4 * mass * (length / 2)², with the mass floored just above 0.
         */
        public double sphereInertia(double mass) {
            // For example length 2 and mass 5 give radius 1 and inertia 0.4 * 5 * 1 * 1 = 2.0. A
            // mass of 0 or below is replaced by 1.0E-8, so length 0.5 with mass 0 gives 0.4 *
            // 1.0E-8 * 0.0625 = 2.5E-10, positive whenever length is not 0.
            double radius = length * 0.5D;
            return 0.4D * Math.max(1.0E-8D, mass) * radius * radius;
        }

        /**
         * Seventeen optional keys; the flap limit is read in degrees from max_flap_angle, and the
         * integer fields are thrust_time, substeps and explosion_cooldown.
         */
        public static GuidedRocketMotionProperties fromJson(JsonObject json, GuidedRocketMotionProperties fallback) {
            return new GuidedRocketMotionProperties(
                    GsonHelper.getAsDouble(json, "thrust_acceleration", fallback.thrustAccelerationPerTick()),
                    GsonHelper.getAsInt(json, "thrust_time", fallback.thrustTicks()),
                    GsonHelper.getAsDouble(json, "forward_damping", fallback.forwardDampingPerTick()),
                    GsonHelper.getAsDouble(json, "roll_damping", fallback.rollDampingPerTick()),
                    GsonHelper.getAsDouble(json, "flap_lift", fallback.flapLift()),
                    GsonHelper.getAsDouble(json, "flap_drag", fallback.flapDrag()),
                    GsonHelper.getAsDouble(json, "length", fallback.length()),
                    GsonHelper.getAsDouble(json, "max_flap_angle", fallback.maxFlapAngleDegrees()),
                    GsonHelper.getAsDouble(json, "guidance_gain", fallback.guidanceGain()),
                    GsonHelper.getAsDouble(json, "line_lookahead_ticks", fallback.lineLookaheadTicks()),
                    GsonHelper.getAsDouble(json, "min_line_lookahead", fallback.minLineLookahead()),
                    GsonHelper.getAsDouble(json, "max_line_lookahead", fallback.maxLineLookahead()),
                    GsonHelper.getAsDouble(json, "proportional_navigation_gain", fallback.proportionalNavigationGain()),
                    GsonHelper.getAsDouble(json, "attitude_gain", fallback.attitudeGain()),
                    GsonHelper.getAsDouble(json, "rate_gain", fallback.rateGain()),
                    GsonHelper.getAsInt(json, "substeps", fallback.substeps()),
                    GsonHelper.getAsInt(json, "explosion_cooldown", fallback.explosionCooldownTicks()));
        }
    }

    /**
     * Fourteen doubles and three VarInts; the VarInts are thrustTicks second and substeps and
     * explosionCooldownTicks last, which readGuidedRocketMotion must match.
     */
    public static void writeGuidedRocketMotion(RegistryFriendlyByteBuf buffer, GuidedRocketMotionProperties value) {
        buffer.writeDouble(value.thrustAccelerationPerTick());
        buffer.writeVarInt(value.thrustTicks());
        buffer.writeDouble(value.forwardDampingPerTick());
        buffer.writeDouble(value.rollDampingPerTick());
        buffer.writeDouble(value.flapLift());
        buffer.writeDouble(value.flapDrag());
        buffer.writeDouble(value.length());
        buffer.writeDouble(value.maxFlapAngleDegrees());
        buffer.writeDouble(value.guidanceGain());
        buffer.writeDouble(value.lineLookaheadTicks());
        buffer.writeDouble(value.minLineLookahead());
        buffer.writeDouble(value.maxLineLookahead());
        buffer.writeDouble(value.proportionalNavigationGain());
        buffer.writeDouble(value.attitudeGain());
        buffer.writeDouble(value.rateGain());
        buffer.writeVarInt(value.substeps());
        buffer.writeVarInt(value.explosionCooldownTicks());
    }

    /**
     * Left-to-right evaluation maps each read to the component in the same position as its write.
     */
    public static GuidedRocketMotionProperties readGuidedRocketMotion(RegistryFriendlyByteBuf buffer) {
        return new GuidedRocketMotionProperties(buffer.readDouble(), buffer.readVarInt(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readVarInt(), buffer.readVarInt());
    }

    /**
     * Command-guided motion: thrust, damping of forward, sideways (drift) and roll speed, and
     * centripetalGain bending the path with the nose. guidanceGain turns the aim error into a
     * wanted turn rate and rateGain drives the turn rate toward it, limited to
     * maxAngularAccelerationPerTick, scaled by (forward speed / controlReferenceSpeed) to the
     * controlSpeedPower below that speed. Pursuit leads the target by the intercept time times
     * leadTimeScale, at most maxLeadTimeTicks.
     */
    public record CommandGuidedMotionProperties(double thrustAccelerationPerTick, int thrustTicks,
                                                double forwardDampingPerTick, double driftDampingPerTick,
                                                double rollDampingPerTick, double centripetalGain, double length,
                                                double rateGain, double guidanceGain, double leadTimeScale,
                                                double maxLeadTimeTicks, double lineLookaheadTicks,
                                                double minLineLookahead, double maxLineLookahead,
                                                double minClosingSpeed, double minEffectiveSpeed,
                                                double controlReferenceSpeed, double controlSpeedPower,
                                                double maxAngularAccelerationPerTick, int substeps,
                                                int explosionCooldownTicks) {
        /**
         * Some keys drop a suffix, such as max_lead_time for maxLeadTimeTicks and
         * max_angular_acceleration for maxAngularAccelerationPerTick, while line_lookahead_ticks
         * keeps it; thrustTicks is read from thrust_time.
         */
        public static CommandGuidedMotionProperties fromJson(JsonObject json, CommandGuidedMotionProperties fallback) {
            return new CommandGuidedMotionProperties(
                    GsonHelper.getAsDouble(json, "thrust_acceleration", fallback.thrustAccelerationPerTick()),
                    GsonHelper.getAsInt(json, "thrust_time", fallback.thrustTicks()),
                    GsonHelper.getAsDouble(json, "forward_damping", fallback.forwardDampingPerTick()),
                    GsonHelper.getAsDouble(json, "drift_damping", fallback.driftDampingPerTick()),
                    GsonHelper.getAsDouble(json, "roll_damping", fallback.rollDampingPerTick()),
                    GsonHelper.getAsDouble(json, "centripetal_gain", fallback.centripetalGain()),
                    GsonHelper.getAsDouble(json, "length", fallback.length()),
                    GsonHelper.getAsDouble(json, "rate_gain", fallback.rateGain()),
                    GsonHelper.getAsDouble(json, "guidance_gain", fallback.guidanceGain()),
                    GsonHelper.getAsDouble(json, "lead_time_scale", fallback.leadTimeScale()),
                    GsonHelper.getAsDouble(json, "max_lead_time", fallback.maxLeadTimeTicks()),
                    GsonHelper.getAsDouble(json, "line_lookahead_ticks", fallback.lineLookaheadTicks()),
                    GsonHelper.getAsDouble(json, "min_line_lookahead", fallback.minLineLookahead()),
                    GsonHelper.getAsDouble(json, "max_line_lookahead", fallback.maxLineLookahead()),
                    GsonHelper.getAsDouble(json, "min_closing_speed", fallback.minClosingSpeed()),
                    GsonHelper.getAsDouble(json, "min_effective_speed", fallback.minEffectiveSpeed()),
                    GsonHelper.getAsDouble(json, "control_reference_speed", fallback.controlReferenceSpeed()),
                    GsonHelper.getAsDouble(json, "control_speed_power", fallback.controlSpeedPower()),
                    GsonHelper.getAsDouble(json, "max_angular_acceleration", fallback.maxAngularAccelerationPerTick()),
                    GsonHelper.getAsInt(json, "substeps", fallback.substeps()),
                    GsonHelper.getAsInt(json, "explosion_cooldown", fallback.explosionCooldownTicks()));
        }
    }

    /**
     * Eighteen doubles and three VarInts; at 8 bytes a double that is 144 bytes before the
     * VarInts.
     */
    public static void writeCommandGuidedMotion(RegistryFriendlyByteBuf buffer, CommandGuidedMotionProperties value) {
        buffer.writeDouble(value.thrustAccelerationPerTick());
        buffer.writeVarInt(value.thrustTicks());
        buffer.writeDouble(value.forwardDampingPerTick());
        buffer.writeDouble(value.driftDampingPerTick());
        buffer.writeDouble(value.rollDampingPerTick());
        buffer.writeDouble(value.centripetalGain());
        buffer.writeDouble(value.length());
        buffer.writeDouble(value.rateGain());
        buffer.writeDouble(value.guidanceGain());
        buffer.writeDouble(value.leadTimeScale());
        buffer.writeDouble(value.maxLeadTimeTicks());
        buffer.writeDouble(value.lineLookaheadTicks());
        buffer.writeDouble(value.minLineLookahead());
        buffer.writeDouble(value.maxLineLookahead());
        buffer.writeDouble(value.minClosingSpeed());
        buffer.writeDouble(value.minEffectiveSpeed());
        buffer.writeDouble(value.controlReferenceSpeed());
        buffer.writeDouble(value.controlSpeedPower());
        buffer.writeDouble(value.maxAngularAccelerationPerTick());
        buffer.writeVarInt(value.substeps());
        buffer.writeVarInt(value.explosionCooldownTicks());
    }

    /**
     * Mirrors writeCommandGuidedMotion: a VarInt second and two at the end, doubles everywhere
     * else.
     */
    public static CommandGuidedMotionProperties readCommandGuidedMotion(RegistryFriendlyByteBuf buffer) {
        return new CommandGuidedMotionProperties(buffer.readDouble(), buffer.readVarInt(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readVarInt(), buffer.readVarInt());
    }

    /**
     * How a bomb leaves its rack. Parsed and synced only; no behaviour in this mod reads it.
     */
    public record RackedLaunchProperties(double launchVelocityScale, double inheritedVelocityScale,
                                         boolean inheritOrientation, double ejectionSpeed, double spread,
                                         double angularJitter, int reloadTicks) {
        /**
         * spread is read from launch_spread, unlike DualCannonLaunchProperties which uses spread;
         * the other keys are the component names in snake_case.
         */
        public static RackedLaunchProperties fromJson(JsonObject json, RackedLaunchProperties fallback) {
            return new RackedLaunchProperties(
                    GsonHelper.getAsDouble(json, "launch_velocity_scale", fallback.launchVelocityScale()),
                    GsonHelper.getAsDouble(json, "inherited_velocity_scale", fallback.inheritedVelocityScale()),
                    GsonHelper.getAsBoolean(json, "inherit_orientation", fallback.inheritOrientation()),
                    GsonHelper.getAsDouble(json, "ejection_speed", fallback.ejectionSpeed()),
                    GsonHelper.getAsDouble(json, "launch_spread", fallback.spread()),
                    GsonHelper.getAsDouble(json, "angular_jitter", fallback.angularJitter()),
                    GsonHelper.getAsInt(json, "reload_ticks", fallback.reloadTicks()));
        }
    }

    /**
     * Five doubles, one boolean and a VarInt reload count, in component order.
     */
    public static void writeRackedLaunch(RegistryFriendlyByteBuf buffer, RackedLaunchProperties value) {
        buffer.writeDouble(value.launchVelocityScale());
        buffer.writeDouble(value.inheritedVelocityScale());
        buffer.writeBoolean(value.inheritOrientation());
        buffer.writeDouble(value.ejectionSpeed());
        buffer.writeDouble(value.spread());
        buffer.writeDouble(value.angularJitter());
        buffer.writeVarInt(value.reloadTicks());
    }

    /**
     * Mirrors writeRackedLaunch, with the boolean third and the VarInt last.
     */
    public static RackedLaunchProperties readRackedLaunch(RegistryFriendlyByteBuf buffer) {
        return new RackedLaunchProperties(buffer.readDouble(), buffer.readDouble(), buffer.readBoolean(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readVarInt());
    }

    /**
     * How a dual cannon fires the shell. Parsed and synced only; no behaviour in this mod reads it.
     */
    public record DualCannonLaunchProperties(double spread, double recoil, boolean alternateBarrels,
                                             double barrelOffset, double muzzleVelocity, double velocityJitter,
                                             double angularJitter, double velocityScale,
                                             double inheritedVelocityScale) {
        /**
         * Each of the nine keys is its component name in snake_case, and any may be left out.
         */
        public static DualCannonLaunchProperties fromJson(JsonObject json, DualCannonLaunchProperties fallback) {
            return new DualCannonLaunchProperties(
                    GsonHelper.getAsDouble(json, "spread", fallback.spread()),
                    GsonHelper.getAsDouble(json, "recoil", fallback.recoil()),
                    GsonHelper.getAsBoolean(json, "alternate_barrels", fallback.alternateBarrels()),
                    GsonHelper.getAsDouble(json, "barrel_offset", fallback.barrelOffset()),
                    GsonHelper.getAsDouble(json, "muzzle_velocity", fallback.muzzleVelocity()),
                    GsonHelper.getAsDouble(json, "velocity_jitter", fallback.velocityJitter()),
                    GsonHelper.getAsDouble(json, "angular_jitter", fallback.angularJitter()),
                    GsonHelper.getAsDouble(json, "velocity_scale", fallback.velocityScale()),
                    GsonHelper.getAsDouble(json, "inherited_velocity_scale", fallback.inheritedVelocityScale()));
        }
    }

    /**
     * Eight doubles and one boolean, 65 bytes, in component order.
     */
    public static void writeDualCannonLaunch(RegistryFriendlyByteBuf buffer, DualCannonLaunchProperties value) {
        buffer.writeDouble(value.spread());
        buffer.writeDouble(value.recoil());
        buffer.writeBoolean(value.alternateBarrels());
        buffer.writeDouble(value.barrelOffset());
        buffer.writeDouble(value.muzzleVelocity());
        buffer.writeDouble(value.velocityJitter());
        buffer.writeDouble(value.angularJitter());
        buffer.writeDouble(value.velocityScale());
        buffer.writeDouble(value.inheritedVelocityScale());
    }

    /**
     * The boolean is third, as written.
     */
    public static DualCannonLaunchProperties readDualCannonLaunch(RegistryFriendlyByteBuf buffer) {
        return new DualCannonLaunchProperties(buffer.readDouble(), buffer.readDouble(), buffer.readBoolean(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Dual-cannon impact scales. Parsed and synced only; no behaviour in this mod reads it.
     */
    public record DualCannonImpactProperties(double damageScale, double maxImpulse, double blockDamageScale,
                                             double armorPiercingScale, double cappedPenetrationScale,
                                             double semiArmorPiercingScale) {
        /**
         * All six keys are optional and are the component names in snake_case.
         */
        public static DualCannonImpactProperties fromJson(JsonObject json, DualCannonImpactProperties fallback) {
            return new DualCannonImpactProperties(
                    GsonHelper.getAsDouble(json, "damage_scale", fallback.damageScale()),
                    GsonHelper.getAsDouble(json, "max_impulse", fallback.maxImpulse()),
                    GsonHelper.getAsDouble(json, "block_damage_scale", fallback.blockDamageScale()),
                    GsonHelper.getAsDouble(json, "armor_piercing_scale", fallback.armorPiercingScale()),
                    GsonHelper.getAsDouble(json, "capped_penetration_scale", fallback.cappedPenetrationScale()),
                    GsonHelper.getAsDouble(json, "semi_armor_piercing_scale", fallback.semiArmorPiercingScale()));
        }
    }

    /**
     * Six doubles, 48 bytes.
     */
    public static void writeDualCannonImpact(RegistryFriendlyByteBuf buffer, DualCannonImpactProperties value) {
        buffer.writeDouble(value.damageScale());
        buffer.writeDouble(value.maxImpulse());
        buffer.writeDouble(value.blockDamageScale());
        buffer.writeDouble(value.armorPiercingScale());
        buffer.writeDouble(value.cappedPenetrationScale());
        buffer.writeDouble(value.semiArmorPiercingScale());
    }

    /**
     * Mirrors writeDualCannonImpact.
     */
    public static DualCannonImpactProperties readDualCannonImpact(RegistryFriendlyByteBuf buffer) {
        return new DualCannonImpactProperties(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }
}
