/*
 * Immutable record of one projectile impact that is posted on the NeoForge event bus. It carries
 * the server level, projectile id, impact velocity, the contact point in local and world space,
 * the world-space normal, an optional body id, an optional snapshot of a destroyed block, the
 * impact mass, the kind of target and the impact outcome. Every field is final and has only a
 * getter, so listeners can read the event but cannot change it.
 */
package com.brabefen.shaolib.api.projectile.event;

import com.brabefen.shaolib.api.block.BlockMassSnapshot;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

public final class ProjectileHitEvent extends Event {

    private final ServerLevel level;
    private final long projectileId;
    private final Vec3 impactVelocity;
    private final Vec3 localPoint;
    private final Vec3 worldPoint;
    private final Vec3 worldNormal;
    private final Optional<UUID> bodyId;
    private final Optional<BlockMassSnapshot> destroyedBlock;
    private final double impactMass;
    private final Kind kind;
    private final ImpactResult impactResult;

    public ProjectileHitEvent(
            ServerLevel level,
            long projectileId,
            Vec3 impactVelocity,
            Vec3 localPoint,
            Vec3 worldPoint,
            Vec3 worldNormal,
            Optional<UUID> bodyId,
            double impactMass,
            Kind kind,
            ImpactResult impactResult
    ) {
        // This shorter constructor delegates with Optional.empty() for the destroyed block.
        // Callers that have no destroyed block still pass the non-null check on that field.
        this(level, projectileId, impactVelocity, localPoint, worldPoint, worldNormal, bodyId, Optional.empty(), impactMass, kind, impactResult);
    }

    public ProjectileHitEvent(
            ServerLevel level,
            long projectileId,
            Vec3 impactVelocity,
            Vec3 localPoint,
            Vec3 worldPoint,
            Vec3 worldNormal,
            Optional<UUID> bodyId,
            Optional<BlockMassSnapshot> destroyedBlock,
            double impactMass,
            Kind kind,
            ImpactResult impactResult
    ) {
        // Every object argument is null-checked, including both Optionals: an absent value must be
        // Optional.empty(), never null. The primitives projectileId and impactMass are stored as
        // given, with no range check.
        this.level = Objects.requireNonNull(level, "level");
        this.projectileId = projectileId;
        this.impactVelocity = Objects.requireNonNull(impactVelocity, "impactVelocity");
        this.localPoint = Objects.requireNonNull(localPoint, "localPoint");
        this.worldPoint = Objects.requireNonNull(worldPoint, "worldPoint");
        this.worldNormal = Objects.requireNonNull(worldNormal, "worldNormal");
        this.bodyId = Objects.requireNonNull(bodyId, "bodyId");
        this.destroyedBlock = Objects.requireNonNull(destroyedBlock, "destroyedBlock");
        this.impactMass = impactMass;
        this.kind = Objects.requireNonNull(kind, "kind");
        this.impactResult = Objects.requireNonNull(impactResult, "impactResult");
    }

    public ServerLevel level() {
        return level;
    }

    public long projectileId() {
        return projectileId;
    }

    public Vec3 impactVelocity() {
        return impactVelocity;
    }

    public Vec3 localPoint() {
        return localPoint;
    }

    public Vec3 worldPoint() {
        return worldPoint;
    }

    public Vec3 worldNormal() {
        return worldNormal;
    }

    public Optional<UUID> bodyId() {
        return bodyId;
    }

    public Optional<BlockMassSnapshot> destroyedBlock() {
        return destroyedBlock;
    }

    public double impactMass() {
        return impactMass;
    }

    public Kind kind() {
        return kind;
    }

    public ImpactResult impactResult() {
        return impactResult;
    }

    /**
     * The target category of the hit, set once at construction and returned unchanged by kind().
     */
    public enum Kind {
        WORLD_BLOCK,
        BODY_BLOCK,
        ENTITY
    }

    /**
     * The outcome recorded for the impact. The constructor only checks it for null and does not
     * check that it fits the kind.
     */
    public enum ImpactResult {
        PENETRATE,
        BOUNCE,
        STOP,
        EMBED,
        UNCERTAIN,
        ENTITY_HIT
    }
}
