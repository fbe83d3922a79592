/*
 * Carries a finished explosion's summary to event-bus listeners: where it was, how big it was, how
 * blocks were handled, an optional projectile trace, the total destroyed block count and mass, and
 * a per-body breakdown. Every field is final and set once in the constructor, so listeners see a
 * fixed record. The per-body list is copied, so later changes to the caller's list do not show
 * through.
 */
package com.brabefen.shaolib.api.explosion;

import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

public final class ExplosionEvent extends Event {

    private final ServerLevel level;
    private final Vec3 center;
    private final float radius;
    private final Explosion.BlockInteraction blockInteraction;
    private final Optional<ProjectileTraceSnapshot> projectileTrace;
    private final int destroyedBlockCount;
    private final double destroyedBlockMass;
    private final List<ExplosionBodyDamage> bodyDamages;

    public ExplosionEvent(
            final ServerLevel level,
            final Vec3 center,
            final float radius,
            final Explosion.BlockInteraction blockInteraction,
            final Optional<ProjectileTraceSnapshot> projectileTrace,
            final int destroyedBlockCount,
            final double destroyedBlockMass
    ) {
        // Delegates with an empty per-body list for callers that have no body breakdown;
        // bodyDamage then returns empty for every id.
        this(level, center, radius, blockInteraction, projectileTrace, destroyedBlockCount, destroyedBlockMass, List.of());
    }

    public ExplosionEvent(
            final ServerLevel level,
            final Vec3 center,
            final float radius,
            final Explosion.BlockInteraction blockInteraction,
            final Optional<ProjectileTraceSnapshot> projectileTrace,
            final int destroyedBlockCount,
            final double destroyedBlockMass,
            final List<ExplosionBodyDamage> bodyDamages
    ) {
        this.level = Objects.requireNonNull(level, "level");
        this.center = Objects.requireNonNull(center, "center");
        // radius, count and mass are primitives stored as given, with no range checks.
        this.radius = radius;
        this.blockInteraction = Objects.requireNonNull(blockInteraction, "blockInteraction");
        this.projectileTrace = Objects.requireNonNull(projectileTrace, "projectileTrace");
        this.destroyedBlockCount = destroyedBlockCount;
        this.destroyedBlockMass = destroyedBlockMass;
        // List.copyOf also rejects null elements, so a list containing null throws
        // NullPointerException here.
        this.bodyDamages = List.copyOf(Objects.requireNonNull(bodyDamages, "bodyDamages"));
    }

    public ServerLevel level() {
        return this.level;
    }

    public Vec3 center() {
        return this.center;
    }

    public float radius() {
        return this.radius;
    }

    public Explosion.BlockInteraction blockInteraction() {
        return this.blockInteraction;
    }

    public Optional<ProjectileTraceSnapshot> projectileTrace() {
        return this.projectileTrace;
    }

    public int destroyedBlockCount() {
        return this.destroyedBlockCount;
    }

    public double destroyedBlockMass() {
        return this.destroyedBlockMass;
    }

    public List<ExplosionBodyDamage> bodyDamages() {
        return this.bodyDamages;
    }

    /**
     * Scans bodyDamages in order and returns the first entry whose bodyId matches. The constructor
     * does not reject duplicates, so later entries with the same id are never returned by this
     * method.
     */
    public Optional<ExplosionBodyDamage> bodyDamage(final UUID bodyId) {
        Objects.requireNonNull(bodyId, "bodyId");
        return this.bodyDamages.stream().filter(damage -> damage.bodyId().equals(bodyId)).findFirst();
    }
}
