/*
 * Describes one kind of projectile: its id, data schema, motion model, server state factory,
 * behavior, serializer, orientation sync and timing limits. It is assembled through a builder that
 * starts with defaults: empty schema, linear motion, the shared default behavior and serializer,
 * no orientation sync, a sync every 10 ticks and a 1200-tick lifetime. The private constructor
 * validates all values when build is called. At run time the type forwards spawn, tick and remove
 * to its behavior, wrapping each call in a freshly created server context, and forwards save and
 * load to its serializer.
 */
package com.brabefen.shaolib.api.projectile;

import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;
import com.brabefen.shaolib.api.projectile.data.ProjectileSerializationContext;
import com.brabefen.shaolib.api.projectile.data.ProjectileSerializer;
import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModel;
import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModels;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Immutable once built; the type parameter ties the state factory, behavior and serializer to one
 * server state class.
 */
public final class ProjectileType<S extends ProjectileServerState> {
    private final ResourceLocation id;
    private final ProjectileDataSchema schema;
    private final ProjectileMotionModel motionModel;
    private final ProjectileServerStateFactory<S> serverStateFactory;
    private final ProjectileBehavior<S> behavior;
    private final ProjectileSerializer<S> serializer;
    private final ProjectileOrientationSync orientationSync;
    private final int syncIntervalTicks;
    private final int maxLifetimeTicks;

    /**
     * Validation happens here rather than in the builder setters, so an invalid value fails only
     * at build. Example: syncIntervalTicks(0) is accepted by the builder, but build throws
     * IllegalArgumentException. 1 is the smallest accepted value for both tick fields.
     */
    private ProjectileType(Builder<S> builder) {
        this.id = Objects.requireNonNull(builder.id, "id");
        this.schema = Objects.requireNonNull(builder.schema, "schema");
        this.motionModel = Objects.requireNonNull(builder.motionModel, "motionModel");
        this.serverStateFactory = Objects.requireNonNull(builder.serverStateFactory, "serverStateFactory");
        this.behavior = Objects.requireNonNull(builder.behavior, "behavior");
        this.serializer = Objects.requireNonNull(builder.serializer, "serializer");
        this.orientationSync = Objects.requireNonNull(builder.orientationSync, "orientationSync");
        if (builder.syncIntervalTicks <= 0) {
            throw new IllegalArgumentException("syncIntervalTicks must be > 0");
        }
        if (builder.maxLifetimeTicks <= 0) {
            throw new IllegalArgumentException("maxLifetimeTicks must be > 0");
        }
        this.syncIntervalTicks = builder.syncIntervalTicks;
        this.maxLifetimeTicks = builder.maxLifetimeTicks;
    }

    /**
     * Stateless variant: the factory is ProjectileServerStateFactory.none(), so every projectile
     * of this type shares the None instance.
     */
    public static Builder<ProjectileServerState.None> builder(ResourceLocation id) {
        return new Builder<>(id, ProjectileServerStateFactory.none());
    }

    /**
     * For projectiles that need their own state; the factory is called per projectile through
     * createServerState.
     */
    public static <S extends ProjectileServerState> Builder<S> builder(
            ResourceLocation id,
            ProjectileServerStateFactory<S> serverStateFactory
    ) {
        return new Builder<>(id, serverStateFactory);
    }

    public ResourceLocation id() {
        return this.id;
    }

    public ProjectileDataSchema schema() {
        return this.schema;
    }

    public ProjectileMotionModel motionModel() {
        return this.motionModel;
    }

    public ProjectileBehavior<S> behavior() {
        return this.behavior;
    }

    public ProjectileSerializer<S> serializer() {
        return this.serializer;
    }

    public ProjectileOrientationSync orientationSync() {
        return this.orientationSync;
    }

    public int syncIntervalTicks() {
        return this.syncIntervalTicks;
    }

    public int maxLifetimeTicks() {
        return this.maxLifetimeTicks;
    }

    /**
     * Passes straight to the factory; the type keeps no reference to the state it returns.
     */
    public S createServerState(ProjectileInstance projectile, ServerLevel level) {
        return this.serverStateFactory.create(projectile, level);
    }

    /**
     * Each lifecycle call builds a new context from the level, projectile and state, so no context
     * object is reused between calls.
     */
    public void onSpawn(ServerLevel level, ProjectileInstance projectile, S state) {
        this.behavior.onSpawn(ProjectileServerContexts.create(level, projectile, state));
    }

    public void tickServer(ServerLevel level, ProjectileInstance projectile, S state) {
        this.behavior.tickServer(ProjectileServerContexts.create(level, projectile, state));
    }

    /**
     * The removal reason is passed to the behavior alongside the context, not inside it.
     */
    public void onRemove(ServerLevel level, ProjectileInstance projectile, S state, String reason) {
        this.behavior.onRemove(ProjectileServerContexts.create(level, projectile, state), reason);
    }

    /**
     * Both save and load pass the same four arguments straight to the serializer, which decides
     * what the tag holds.
     */
    public void save(ProjectileSerializationContext context, ProjectileInstance projectile, S state, CompoundTag tag) {
        this.serializer.save(context, projectile, state, tag);
    }

    public void load(ProjectileSerializationContext context, ProjectileInstance projectile, S state, CompoundTag tag) {
        this.serializer.load(context, projectile, state, tag);
    }

    /**
     * Casts the single shared DEFAULT to the requested state type; the cast is unchecked because
     * one instance serves every S.
     */
    @SuppressWarnings("unchecked")
    private static <S extends ProjectileServerState> ProjectileBehavior<S> defaultBehavior() {
        return (ProjectileBehavior<S>) ProjectileBehavior.DEFAULT;
    }

    @SuppressWarnings("unchecked")
    private static <S extends ProjectileServerState> ProjectileSerializer<S> defaultSerializer() {
        return (ProjectileSerializer<S>) ProjectileSerializer.DEFAULT;
    }

    /**
     * Mutable and unsynchronized. The id and state factory are fixed at creation. Every other
     * field has a default and can be replaced through a setter; the object setters reject null.
     */
    public static final class Builder<S extends ProjectileServerState> {
        private final ResourceLocation id;
        private final ProjectileServerStateFactory<S> serverStateFactory;
        private ProjectileDataSchema schema = ProjectileDataSchema.builder().build();
        private ProjectileMotionModel motionModel = ProjectileMotionModels.linear();
        private ProjectileBehavior<S> behavior = ProjectileType.defaultBehavior();
        private ProjectileSerializer<S> serializer = ProjectileType.defaultSerializer();
        private ProjectileOrientationSync orientationSync = ProjectileOrientationSync.NONE;
        private int syncIntervalTicks = 10;
        private int maxLifetimeTicks = 1200;

        private Builder(ResourceLocation id, ProjectileServerStateFactory<S> serverStateFactory) {
            this.id = Objects.requireNonNull(id, "id");
            this.serverStateFactory = Objects.requireNonNull(serverStateFactory, "serverStateFactory");
        }

        public Builder<S> schema(ProjectileDataSchema schema) {
            this.schema = Objects.requireNonNull(schema, "schema");
            return this;
        }

        public Builder<S> motionModel(ProjectileMotionModel motionModel) {
            this.motionModel = Objects.requireNonNull(motionModel, "motionModel");
            return this;
        }

        public Builder<S> behavior(ProjectileBehavior<S> behavior) {
            this.behavior = Objects.requireNonNull(behavior, "behavior");
            return this;
        }

        public Builder<S> serializer(ProjectileSerializer<S> serializer) {
            this.serializer = Objects.requireNonNull(serializer, "serializer");
            return this;
        }

        public Builder<S> orientationSync(ProjectileOrientationSync orientationSync) {
            this.orientationSync = Objects.requireNonNull(orientationSync, "orientationSync");
            return this;
        }

        /**
         * No range check here; values of 0 or below are rejected by build.
         */
        public Builder<S> syncIntervalTicks(int syncIntervalTicks) {
            this.syncIntervalTicks = syncIntervalTicks;
            return this;
        }

        public Builder<S> maxLifetimeTicks(int maxLifetimeTicks) {
            this.maxLifetimeTicks = maxLifetimeTicks;
            return this;
        }

        /**
         * Each call builds a new type from the current field values, so one builder can produce
         * several types with the same id.
         */
        public ProjectileType<S> build() {
            return new ProjectileType<>(this);
        }
    }
}
