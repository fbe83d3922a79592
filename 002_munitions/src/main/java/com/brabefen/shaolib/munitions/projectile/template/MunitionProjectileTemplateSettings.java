/*
 * Holds the per-projectile template settings used by the munition builders: id, property type,
 * orientation sync mode, sync interval and maximum lifetime in ticks. Instances come from the
 * canonical constructor, from of(), or from the nested Builder, and each path goes through the
 * compact constructor, which enforces non-null references and positive tick counts. The record
 * also produces spawn and instance initializers that run FuzedShellData.initialize with a given
 * chunk-load policy.
 */
package com.brabefen.shaolib.munitions.projectile.template;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileOrientationSync;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileSpawnInitializer;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

public record MunitionProjectileTemplateSettings<P extends MunitionProperties>(
    ResourceLocation projectileId,
    MunitionPropertyType<P> propertyType,
    ProjectileOrientationSync orientationSync,
    int syncIntervalTicks,
    int maxLifetimeTicks
) {
    /**
     * Starting sync interval of every Builder until from() or syncIntervalTicks() replaces it.
     */
    public static final int DEFAULT_SYNC_INTERVAL_TICKS = 10;

    /**
     * Zero and negative tick values throw IllegalArgumentException. For example, a Builder given
     * syncIntervalTicks(0) fails here during build(), not in the setter.
     */
    public MunitionProjectileTemplateSettings {
        projectileId = Objects.requireNonNull(projectileId, "projectileId");
        propertyType = Objects.requireNonNull(propertyType, "propertyType");
        orientationSync = Objects.requireNonNull(orientationSync, "orientationSync");
        if (syncIntervalTicks <= 0) {
            throw new IllegalArgumentException("syncIntervalTicks must be > 0");
        }
        if (maxLifetimeTicks <= 0) {
            throw new IllegalArgumentException("maxLifetimeTicks must be > 0");
        }
    }

    /**
     * Shortcut that fixes orientation sync to NONE; the tick arguments are still validated by the
     * compact constructor.
     */
    public static <P extends MunitionProperties> MunitionProjectileTemplateSettings<P> of(
        ResourceLocation projectileId,
        MunitionPropertyType<P> propertyType,
        int syncIntervalTicks,
        int maxLifetimeTicks
    ) {
        return new MunitionProjectileTemplateSettings<>(
            projectileId,
            propertyType,
            ProjectileOrientationSync.NONE,
            syncIntervalTicks,
            maxLifetimeTicks
        );
    }

    public static <P extends MunitionProperties> Builder<P> builder(
        ResourceLocation projectileId,
        MunitionPropertyType<P> propertyType
    ) {
        return new Builder<>(projectileId, propertyType);
    }

    /**
     * Wraps the consumer from instanceInitializer, so the same null check on loadPolicy applies
     * when this is called.
     */
    public <S extends ProjectileServerState> ProjectileSpawnInitializer<S> spawnInitializer(
        ProjectileChunkLoadPolicy loadPolicy
    ) {
        return ProjectileSpawnInitializer.instance(instanceInitializer(loadPolicy));
    }

    public Consumer<ProjectileInstance> instanceInitializer(ProjectileChunkLoadPolicy loadPolicy) {
        // Checked once here, so a null policy fails when the initializer is created rather than
        // when a projectile is initialized; the lambda captures the checked value.
        ProjectileChunkLoadPolicy checkedLoadPolicy = Objects.requireNonNull(loadPolicy, "loadPolicy");
        return projectile -> FuzedShellData.initialize(projectile, checkedLoadPolicy);
    }

    /**
     * Mutable builder whose id and property type are fixed at construction; the other fields start
     * at the defaults below and can be replaced.
     */
    public static final class Builder<P extends MunitionProperties> {
        private final ResourceLocation projectileId;
        private final MunitionPropertyType<P> propertyType;
        private ProjectileOrientationSync orientationSync = ProjectileOrientationSync.NONE;
        private int syncIntervalTicks = DEFAULT_SYNC_INTERVAL_TICKS;
        /**
         * Default lifetime is 20 * 60 = 1200 ticks.
         */
        private int maxLifetimeTicks = 20 * 60;

        private Builder(ResourceLocation projectileId, MunitionPropertyType<P> propertyType) {
            this.projectileId = Objects.requireNonNull(projectileId, "projectileId");
            this.propertyType = Objects.requireNonNull(propertyType, "propertyType");
        }

        /**
         * Copies orientation sync, sync interval and lifetime through the setters, so a null
         * orientation sync is rejected the same way. The id and property type of this builder are
         * kept even if settings carries different ones.
         */
        public Builder<P> from(MunitionProjectileTemplateSettings<P> settings) {
            Objects.requireNonNull(settings, "settings");
            return orientationSync(settings.orientationSync())
                .syncIntervalTicks(settings.syncIntervalTicks())
                .maxLifetimeTicks(settings.maxLifetimeTicks());
        }

        public Builder<P> orientationSync(ProjectileOrientationSync orientationSync) {
            this.orientationSync = Objects.requireNonNull(orientationSync, "orientationSync");
            return this;
        }

        /**
         * No range check happens here; a value of zero or below is rejected only by build().
         */
        public Builder<P> syncIntervalTicks(int syncIntervalTicks) {
            this.syncIntervalTicks = syncIntervalTicks;
            return this;
        }

        public Builder<P> maxLifetimeTicks(int maxLifetimeTicks) {
            this.maxLifetimeTicks = maxLifetimeTicks;
            return this;
        }

        /**
         * Can be called repeatedly, and each call returns a new record validated by the compact
         * constructor.
         */
        public MunitionProjectileTemplateSettings<P> build() {
            return new MunitionProjectileTemplateSettings<>(
                projectileId,
                propertyType,
                orientationSync,
                syncIntervalTicks,
                maxLifetimeTicks
            );
        }
    }
}
