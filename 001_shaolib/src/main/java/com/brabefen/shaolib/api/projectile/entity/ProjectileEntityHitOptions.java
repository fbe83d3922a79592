/*
 * Immutable settings that decide which entities a projectile sweep may hit, how much each hit box
 * grows, and how many candidates are examined. The record constructor validates every field:
 * inflation must be finite and at least zero, the check limit must be positive, and the predicate
 * and ignore set must be non-null, with the set copied into an unmodifiable one. The Builder holds
 * mutable state and is not validated until build(), which passes through that same constructor.
 * ignoring() returns new instances and leaves the original unchanged. matches() combines the
 * ignore set with the predicate, and the queries use it as their entity filter.
 */
package com.brabefen.shaolib.api.projectile.entity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;

public record ProjectileEntityHitOptions(
    double hitboxInflation,
    Set<UUID> ignoredEntityIds,
    Predicate<Entity> predicate,
    int maxEntityChecks
) {

    public static final double DEFAULT_HITBOX_INFLATION = 0.3D;

    public static final int DEFAULT_MAX_ENTITY_CHECKS = 128;

    /**
     * Accepts only entities that are pickable, are not spectators and have not been removed.
     */
    public static final Predicate<Entity> DEFAULT_PREDICATE =
        entity -> entity.isPickable() && !entity.isSpectator() && !entity.isRemoved();

    /**
     * Shared instance returned by defaults(), which is possible because the record is immutable.
     * It must stay below DEFAULT_PREDICATE: the builder's field initializer reads that constant,
     * which is not a compile-time constant, so moving this line above it would pass null and the
     * constructor would throw during class initialization.
     */
    private static final ProjectileEntityHitOptions DEFAULT =
        builder().build();

    /**
     * The predicate rejects every entity, so nothing matches. maxEntityChecks is 1 rather than 0
     * because the constructor rejects any value of zero or less.
     */
    private static final ProjectileEntityHitOptions DISABLED =
        builder()
            .predicate(entity -> false)
            .maxEntityChecks(1)
            .build();

    public ProjectileEntityHitOptions(
        double hitboxInflation,
        Set<UUID> ignoredEntityIds,
        Predicate<Entity> predicate,
        int maxEntityChecks
    ) {
        // The isFinite test also rejects NaN and both infinities, which a plain `< 0` comparison
        // would let through.
        if (!Double.isFinite(hitboxInflation) || hitboxInflation < 0.0D) {
            throw new IllegalArgumentException("hitboxInflation must be finite and >= 0");
        }

        // Set.copyOf throws on null elements, collapses duplicates and returns an unmodifiable set
        // whose iteration order is unspecified, so a builder's insertion order is not kept.
        ignoredEntityIds = Set.copyOf(Objects.requireNonNull(ignoredEntityIds, "ignoredEntityIds"));
        predicate = Objects.requireNonNull(predicate, "predicate");

        if (maxEntityChecks <= 0) {
            throw new IllegalArgumentException("maxEntityChecks must be > 0");
        }

        this.hitboxInflation = hitboxInflation;
        this.ignoredEntityIds = ignoredEntityIds;
        this.predicate = predicate;
        this.maxEntityChecks = maxEntityChecks;
    }

    public static ProjectileEntityHitOptions defaults() {
        return DEFAULT;
    }

    public static ProjectileEntityHitOptions disabled() {
        return DISABLED;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ProjectileEntityHitOptions options) {
        return new Builder(options);
    }

    /**
     * Returns this unchanged when the id is already present, which avoids a copy. Otherwise it
     * builds a new instance with the id added and every other field the same.
     */
    public ProjectileEntityHitOptions ignoring(UUID entityId) {
        Objects.requireNonNull(entityId, "entityId");
        if (ignoredEntityIds.contains(entityId)) {
            return this;
        }

        // The constructor copies this set again into an unmodifiable one.
        Set<UUID> ignored = new LinkedHashSet<>(ignoredEntityIds);
        ignored.add(entityId);

        return new ProjectileEntityHitOptions(
            hitboxInflation,
            ignored,
            predicate,
            maxEntityChecks
        );
    }

    public ProjectileEntityHitOptions ignoring(Entity entity) {
        return ignoring(Objects.requireNonNull(entity, "entity").getUUID());
    }

    public boolean ignores(UUID entityId) {
        return ignoredEntityIds.contains(Objects.requireNonNull(entityId, "entityId"));
    }

    /**
     * The ignore set is checked first, so the predicate never runs for an ignored entity.
     */
    public boolean matches(Entity entity) {
        Objects.requireNonNull(entity, "entity");
        return !ignores(entity.getUUID()) && predicate.test(entity);
    }

    /**
     * Starts from the DEFAULT_* values. hitboxInflation and maxEntityChecks accept any value here,
     * and bad ones only fail with IllegalArgumentException when build() is called.
     */
    public static final class Builder {

        private double hitboxInflation = DEFAULT_HITBOX_INFLATION;
        private final Set<UUID> ignoredEntityIds = new LinkedHashSet<>();
        private Predicate<Entity> predicate = DEFAULT_PREDICATE;
        private int maxEntityChecks = DEFAULT_MAX_ENTITY_CHECKS;

        private Builder() {
        }

        /**
         * Copies every field from existing options, so later builder changes never affect the
         * source instance.
         */
        private Builder(ProjectileEntityHitOptions options) {
            Objects.requireNonNull(options, "options");
            this.hitboxInflation = options.hitboxInflation();
            this.ignoredEntityIds.addAll(options.ignoredEntityIds());
            this.predicate = options.predicate();
            this.maxEntityChecks = options.maxEntityChecks();
        }

        public Builder hitboxInflation(double hitboxInflation) {
            this.hitboxInflation = hitboxInflation;
            return this;
        }

        public Builder ignoreEntity(UUID entityId) {
            ignoredEntityIds.add(Objects.requireNonNull(entityId, "entityId"));
            return this;
        }

        public Builder ignoreEntity(Entity entity) {
            return ignoreEntity(Objects.requireNonNull(entity, "entity").getUUID());
        }

        public Builder ignoreEntities(Collection<UUID> entityIds) {
            Objects.requireNonNull(entityIds, "entityIds").forEach(this::ignoreEntity);
            return this;
        }

        /**
         * Also removes ids that were copied from the options passed to builder(options).
         */
        public Builder clearIgnoredEntities() {
            ignoredEntityIds.clear();
            return this;
        }

        public Builder predicate(Predicate<Entity> predicate) {
            this.predicate = Objects.requireNonNull(predicate, "predicate");
            return this;
        }

        public Builder maxEntityChecks(int maxEntityChecks) {
            this.maxEntityChecks = maxEntityChecks;
            return this;
        }

        /**
         * The constructor copies the ignore set, so the builder can keep being changed and built
         * again without altering instances it already produced.
         */
        public ProjectileEntityHitOptions build() {
            return new ProjectileEntityHitOptions(
                hitboxInflation,
                ignoredEntityIds,
                predicate,
                maxEntityChecks
            );
        }
    }
}
