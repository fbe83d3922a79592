/*
 * Defines the shared synced data schema, the state and color codes stored in it, every test
 * projectile type, and the Mode enum that maps a name to a type and color. Static fields
 * initialize top to bottom: the accessors are defined on SCHEMA_BUILDER, then COMMON_SCHEMA is
 * built, then the type factories read COMMON_SCHEMA. That is why the type fields must stay below
 * it. Spawning code calls initializeProjectile or initializeCommon to fill every field in the
 * schema.
 */
package com.brabefen.shaolib.debug.projectile.test;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataAccessor;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSerializers;
import com.brabefen.shaolib.api.projectile.data.ProjectileSyncPolicy;

import net.minecraft.world.phys.Vec3;

public final class TestProjectiles {
    /**
     * State codes written to the STATE field; the helpers compare them as plain ints.
     */
    public static final int STATE_FLYING = 0;
    public static final int STATE_GROUNDED = 1;
    public static final int STATE_BOUNCED = 2;
    public static final int STATE_DETONATED = 3;
    public static final int STATE_UNCERTAIN = 4;
    public static final int STATE_HIT = 5;
    public static final int STATE_EMBEDDED = 6;
    public static final int STATE_RELEASED = 7;
    public static final int STATE_PENETRATED = 8;
    public static final int STATE_RICOCHET = 9;

    public static final int COLOR_KINETIC = 0xDDE8F3FF;
    public static final int COLOR_BOUNCE = 0xDD5DFF8F;
    public static final int COLOR_GROUNDED = 0xDDFFB02E;
    public static final int COLOR_FUZE = 0xDDFF5533;
    public static final int COLOR_GUIDED = 0xDD9C6BFF;
    public static final int COLOR_UNCERTAIN = 0xDDFFD166;
    public static final int COLOR_EMBED = 0xDD4DDCFF;
    public static final int COLOR_RELEASED = 0xDDFF7CE5;
    public static final int COLOR_AP = 0xDDE4F8FF;
    public static final int COLOR_PENETRATED = 0xDD9BE7FF;
    public static final int COLOR_RICOCHET = 0xDDFFDD55;
    public static final int COLOR_WATER = 0xDD55B7FF;
    public static final int COLOR_SHRAPNEL = 0xDDFF8A3D;
    public static final int COLOR_SHRAPNEL_PELLET = 0xDDFFD4A3;

    /**
     * Every accessor below must be defined before COMMON_SCHEMA is built from this builder.
     */
    private static final ProjectileDataSchema.Builder SCHEMA_BUILDER = ProjectileDataSchema.builder();
    /**
     * STATE and COLOR change mid-flight through hitAndLinger, so they use RELIABLE_DELTA rather
     * than SPAWN_ONLY.
     */
    public static final ProjectileDataAccessor<Integer> STATE = SCHEMA_BUILDER.define(
            "state",
            ProjectileDataSerializers.INT,
            STATE_FLYING,
            ProjectileSyncPolicy.RELIABLE_DELTA
    );
    public static final ProjectileDataAccessor<Integer> COLOR = SCHEMA_BUILDER.define(
            "color",
            ProjectileDataSerializers.INT,
            COLOR_KINETIC,
            ProjectileSyncPolicy.RELIABLE_DELTA
    );
    public static final ProjectileDataAccessor<Float> RADIUS = SCHEMA_BUILDER.define(
            "radius",
            ProjectileDataSerializers.FLOAT,
            0.14f,
            ProjectileSyncPolicy.SPAWN_ONLY
    );
    /**
     * Holds the policy's ordinal, which TestProjectileSupport.loadPolicy maps back to the enum.
     */
    public static final ProjectileDataAccessor<Integer> LOAD_POLICY = SCHEMA_BUILDER.define(
            "load_policy",
            ProjectileDataSerializers.INT,
            ProjectileChunkLoadPolicy.IF_ALREADY_LOADED.ordinal(),
            ProjectileSyncPolicy.SPAWN_ONLY
    );
    public static final ProjectileDataAccessor<Integer> FUZE_DELAY = SCHEMA_BUILDER.define(
            "fuze_delay",
            ProjectileDataSerializers.INT,
            40,
            ProjectileSyncPolicy.SPAWN_ONLY
    );
    public static final ProjectileDataAccessor<Float> GUIDED_TURN_DEGREES = SCHEMA_BUILDER.define(
            "guided_turn_degrees",
            ProjectileDataSerializers.FLOAT,
            8.0f,
            ProjectileSyncPolicy.SPAWN_ONLY
    );
    public static final ProjectileDataAccessor<Vec3> TARGET = SCHEMA_BUILDER.define(
            "target",
            ProjectileDataSerializers.VEC3,
            Vec3.ZERO,
            ProjectileSyncPolicy.SPAWN_ONLY
    );
    /**
     * Uses the MOVEMENT sync policy and is rewritten every tick by
     * TestProjectileSupport.integrate.
     */
    public static final ProjectileDataAccessor<Vec3> TRAIL_VELOCITY = SCHEMA_BUILDER.define(
            "trail_velocity",
            ProjectileDataSerializers.VEC3,
            Vec3.ZERO,
            ProjectileSyncPolicy.MOVEMENT
    );
    /**
     * The type fields below read this schema while this class is still initializing, so it has to
     * be assigned before them.
     */
    static final ProjectileDataSchema COMMON_SCHEMA = SCHEMA_BUILDER.build();

    public static final ProjectileType TEST_KINETIC = KineticTestProjectile.createType();
    public static final ProjectileType TEST_FUZE = FuzeTestProjectile.createType();
    public static final ProjectileType TEST_GUIDED = GuidedTestProjectile.createType();
    public static final ProjectileType TEST_EMBED = EmbedTestProjectile.createType();
    public static final ProjectileType TEST_AP = ApTestProjectile.createType();
    public static final ProjectileType TEST_WATER_BOUNCER = WaterBouncerTestProjectile.createType();
    public static final ProjectileType TEST_SHRAPNEL_BURST = ShrapnelTestProjectile.createBurstType();
    public static final ProjectileType TEST_SHRAPNEL_PELLET = ShrapnelTestProjectile.createPelletType();

    private TestProjectiles() {
    }

    /**
     * Calling this static method makes the JVM initialize the class, which creates and registers
     * every type above.
     */
    public static void register() {
    }

    /**
     * SHRAPNEL uses the burst type, not the pellet type.
     */
    public enum Mode {
        KINETIC("kinetic", TEST_KINETIC, COLOR_KINETIC),
        FUZE("fuze", TEST_FUZE, COLOR_FUZE),
        GUIDED("guided", TEST_GUIDED, COLOR_GUIDED),
        EMBED("embed", TEST_EMBED, COLOR_EMBED),
        AP("ap", TEST_AP, COLOR_AP),
        WATER_BOUNCER("water_bouncer", TEST_WATER_BOUNCER, COLOR_WATER),
        SHRAPNEL("shrapnel", TEST_SHRAPNEL_BURST, COLOR_SHRAPNEL);

        private final String serializedName;
        private final ProjectileType type;
        private final int color;

        Mode(final String serializedName, final ProjectileType type, final int color) {
            this.serializedName = serializedName;
            this.type = type;
            this.color = color;
        }

        public String serializedName() {
            return serializedName;
        }

        public ProjectileType type() {
            return type;
        }

        public int color() {
            return color;
        }

        public Mode next(final boolean reverse) {
            final Mode[] values = values();
            // Adding length - 1 steps back by one without a negative index; with seven modes,
            // KINETIC in reverse gives SHRAPNEL and SHRAPNEL forward gives KINETIC.
            final int offset = reverse ? values.length - 1 : 1;
            return values[(ordinal() + offset) % values.length];
        }

        /**
         * The match ignores case; an unknown or null name gives KINETIC, since equalsIgnoreCase
         * returns false for null.
         */
        public static Mode byName(final String name) {
            for (final Mode mode : values()) {
                if (mode.serializedName.equalsIgnoreCase(name)) {
                    return mode;
                }
            }
            return KINETIC;
        }
    }

    /**
     * Must be called after the velocity is set, because both the trail velocity and the EMBED
     * orientation are read from it.
     */
    public static void initializeProjectile(
            final ProjectileInstance projectile,
            final Mode mode,
            final ProjectileChunkLoadPolicy loadPolicy,
            final int fuzeDelay,
            final float guidedTurnDegrees,
            final Vec3 target
    ) {
        initializeCommon(
                projectile,
                STATE_FLYING,
                mode.color(),
                radius(mode),
                loadPolicy,
                fuzeDelay,
                guidedTurnDegrees,
                target
        );
        if (mode == Mode.EMBED) {
            projectile.setOrientation(TestProjectileSupport.orientationFromVelocity(projectile.velocity()));
        }
    }

    static void initializeCommon(
            final ProjectileInstance projectile,
            final int state,
            final int color,
            final float radius,
            final ProjectileChunkLoadPolicy loadPolicy,
            final int fuzeDelay,
            final float guidedTurnDegrees,
            final Vec3 target
    ) {
        projectile.set(STATE, state);
        projectile.set(COLOR, color);
        projectile.set(RADIUS, radius);
        // Stores the ordinal rather than the enum so the value fits the INT serializer.
        projectile.set(LOAD_POLICY, loadPolicy.ordinal());
        projectile.set(FUZE_DELAY, fuzeDelay);
        projectile.set(GUIDED_TURN_DEGREES, guidedTurnDegrees);
        projectile.set(TARGET, target);
        // Seeding the trail velocity gives the first tick a value before integrate overwrites it.
        projectile.set(TRAIL_VELOCITY, projectile.velocity());
    }

    private static float radius(final Mode mode) {
        // The switch expression has no default, so adding a Mode without a radius case fails to
        // compile.
        return switch (mode) {
            case KINETIC -> 0.16f;
            case FUZE -> 0.18f;
            case GUIDED -> 0.14f;
            case EMBED -> 0.12f;
            case AP -> 0.13f;
            case WATER_BOUNCER -> 0.15f;
            case SHRAPNEL -> 0.18f;
        };
    }
}
